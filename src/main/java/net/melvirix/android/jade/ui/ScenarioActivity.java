/*
 * Plays a scenario by loading its module list, showing the module at mModuleIndex in the container
 * and moving on each time a module fragment calls loadNextModule. After the last module it removes
 * the fragment and shows the session's total score. The index survives recreation through the
 * saved state, and session scores are cleared only on a fresh start. Back and key events go to the
 * current module fragment first.
 */
package net.melvirix.android.jade.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntModuleFragment;

/**
 * Plays a scenario's modules one after the other, then shows the session's total score.
 */
public class ScenarioActivity extends AppCompatActivity {

   public static final String EXTRA_SCENARIO = "scenario";
   public static final String EXTRA_PLAYERS = "players";
   private static final String STATE_MODULE_INDEX = "module_index";

   private String mScenarioId;
   private List<Module> mModules;
   private int mModuleIndex = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_scenario);

      DataProvider.load(this);
      // A null saved state means a fresh start, so scores from any earlier session are wiped; on
      // recreation they are kept.
      SessionProvider.open(this, savedInstanceState == null);
      mScenarioId = DataProvider.getScenarioId(getIntent().getStringExtra(EXTRA_SCENARIO));
      mModules = DataProvider.getModules(mScenarioId);

      // On recreation the fragment manager restores the module fragment itself, so only the end
      // view, which is filled in code, has to be redone.
      if(savedInstanceState == null) {
         showModule();
      } else {
         mModuleIndex = savedInstanceState.getInt(STATE_MODULE_INDEX);
         if(mModuleIndex >= mModules.size()) {
            showEnd();
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(STATE_MODULE_INDEX, mModuleIndex);
   }

   public void loadNextModule() {
      // Runs when a module finishes. With two modules, a call from index 0 shows module 1, and the
      // next call reaches index 2 and shows the end.
      mModuleIndex++;
      if(mModuleIndex < mModules.size()) {
         showModule();
      } else {
         showEnd();
      }
   }

   private void showModule() {
      Module module = mModules.get(mModuleIndex);
      Fragment fragment;
      // Level modules also get the player count, which is 1 when the intent gives none; every
      // other module type is shown as a plain hunt.
      if(module instanceof QRCodeHuntLevelModule) {
         fragment = QRCodeHuntLevelModuleFragment.newInstance(mScenarioId, module.id, getIntent().getIntExtra(EXTRA_PLAYERS, 1));
      } else {
         fragment = QRCodeHuntModuleFragment.newInstance(mScenarioId, module.id);
      }
      // Allowing state loss keeps the commit from throwing when it comes after the state was
      // saved, but that change may then be lost.
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
   }

   private void showEnd() {
      // Removing the fragment leaves the container empty, so getCurrentModule gives null
      // afterwards and keys fall back to the activity.
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
      if(fragment != null) {
         getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      }
      TextView end = findViewById(R.id.scenario_end);
      end.setText(getString(R.string.scenario_end_template, SessionProvider.getTotalScore()));
      end.setVisibility(View.VISIBLE);
   }

   private ModuleFragment getCurrentModule() {
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
      return fragment instanceof ModuleFragment ? (ModuleFragment) fragment : null;
   }

   @Override
   public void onBackPressed() {
      ModuleFragment fragment = getCurrentModule();
      // A module refuses back by returning false from canGoBack, and the press is then swallowed.
      if(fragment == null || fragment.canGoBack()) {
         super.onBackPressed();
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      ModuleFragment fragment = getCurrentModule();
      // The module sees the key first; only a key it leaves unhandled reaches the default
      // handling.
      return (fragment != null && fragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      ModuleFragment fragment = getCurrentModule();
      return (fragment != null && fragment.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event);
   }
}
