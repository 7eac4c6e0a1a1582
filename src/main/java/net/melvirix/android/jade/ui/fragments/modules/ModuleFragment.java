/*
 * Base of every module screen. onCreate reads the "scenario" and "module" arguments, fetches the
 * module from DataProvider, and creates a main-thread handler and the sound and audio players.
 * onDestroy marks the fragment destroyed, drops pending handler work and releases both players;
 * after that, playSound and the music callback do nothing. The host must be a ScenarioActivity,
 * which routes back and key events to the hooks here.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.audio.AudioPlayer;
import net.melvirix.android.jade.audio.SoundPlayer;
import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.ScenarioActivity;
import net.melvirix.android.jade.ui.Theme;

/**
 * A screen of the scenario, showing the module named by the "scenario" and "module" arguments.
 */
public abstract class ModuleFragment<T extends Module> extends Fragment {

   private static final String TAG = ModuleFragment.class.getSimpleName();

   protected T module;
   protected String scenarioId, moduleId;
   protected Handler handler;
   protected SoundPlayer soundPlayer;
   protected AudioPlayer audioPlayer;

   private boolean mDestroyed;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      scenarioId = getArguments().getString("scenario");
      moduleId = getArguments().getString("module");
      // The cast is unchecked, so the stored module's type must match T.
      module = (T) DataProvider.getModule(scenarioId, moduleId);

      handler = new Handler();
      audioPlayer = new AudioPlayer(getActivity());
      soundPlayer = new SoundPlayer(getActivity());
      // Every module may play these without loading them
      soundPlayer.loadSound(R.raw.buzzer);
      soundPlayer.loadSound(R.raw.timer_tick);
   }

   @Override
   public void onDestroy() {
      // Set first, so background work that checks getDestroyed sees it before the players are
      // released.
      mDestroyed = true;
      handler.removeCallbacksAndMessages(null);
      handler = null;
      releaseSoundPlayer();
      releaseAudioPlayer();
      super.onDestroy();
   }

   protected void applyTheme() {
      Theme.getInstance().applyBackground(getView());
   }

   protected void playSound(int resId) {
      if(soundPlayer != null) {
         soundPlayer.play(resId);
      }
   }

   protected void playMusic() {
      // Null or empty music plays nothing.
      if(Strings.isNullOrEmpty(module.music)) {
         return;
      }

      // Uses the cached file: URI when one exists, which downloadFile then returns at once;
      // otherwise it downloads the remote copy into the cache.
      String musicPath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
      ResourceLoader.downloadFile(getActivity(), musicPath).setCallback((e, file) -> {
         // The download may finish after onDestroy, when audioPlayer is already null, and the
         // track is then skipped.
         if(file != null && audioPlayer != null) {
            try {
               audioPlayer.playTrack("music", Uri.fromFile(file), true);
            } catch(Exception ex) {
               Log.e(TAG, "Error loading music", ex);
            }
         }
      });
   }

   protected void loadNextModule() {
      ((ScenarioActivity) getActivity()).loadNextModule();
   }

   /**
    * Returning false makes ScenarioActivity swallow the back press.
    */
   public boolean canGoBack() {
      return true;
   }

   /**
    * Returning true marks the key as handled, so the activity skips its default handling.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      return false;
   }

   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      return false;
   }

   protected void releaseSoundPlayer() {
      if(soundPlayer != null) {
         soundPlayer.release();
         soundPlayer = null;
      }
   }

   protected void releaseAudioPlayer() {
      if(audioPlayer != null) {
         audioPlayer.release();
         audioPlayer = null;
      }
   }

   protected boolean getDestroyed() {
      return mDestroyed;
   }
}
