/*
 * Loads each raw resource into a SoundPool once, keyed by its resource id, then plays it on
 * demand. At most four streams sound at once.
 */
package net.melvirix.android.jade.audio;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds, loaded once from raw resources and played by resource id.
 */
public class SoundPlayer {

   private final Context mContext;
   private final SoundPool mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
   private final SparseIntArray mSounds = new SparseIntArray();

   public SoundPlayer(Context context) {
      mContext = context.getApplicationContext();
   }

   public void loadSound(int resId) {
      // Repeated loads of the same id are ignored.
      if(mSounds.indexOfKey(resId) < 0) {
         mSounds.put(resId, mSoundPool.load(mContext, resId, 1));
      }
   }

   public void play(int resId) {
      // Ids never loaded are ignored. The sound plays at full volume on both channels, priority 1,
      // without looping, at normal rate.
      if(mSounds.indexOfKey(resId) >= 0) {
         mSoundPool.play(mSounds.get(resId), 1, 1, 1, 0, 1);
      }
   }

   public void release() {
      mSoundPool.release();
   }
}
