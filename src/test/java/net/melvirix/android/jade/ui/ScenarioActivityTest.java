package net.melvirix.android.jade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntModuleFragment;

@RunWith(RobolectricTestRunner.class)
public class ScenarioActivityTest {

   private static Fragment current(ScenarioActivity activity) {
      shadowOf(Looper.getMainLooper()).idle();
      return activity.getSupportFragmentManager().findFragmentById(R.id.container);
   }

   private static void report(String id, int score) {
      Module module = new Module();
      module.id = id;
      module.score = score;
      SessionProvider.reportModuleScoreEvent(module);
   }

   @Test
   public void startShowsTheFirstModule() {
      ScenarioActivity activity = Robolectric.setupActivity(ScenarioActivity.class);

      Fragment fragment = current(activity);
      assertTrue(fragment instanceof QRCodeHuntModuleFragment);
      assertEquals("hunt", fragment.getArguments().getString("module"));
   }

   @Test
   public void nextModuleThenEndShowsTheSessionTotal() {
      ScenarioActivity activity = Robolectric.setupActivity(ScenarioActivity.class);
      report("hunt", 20);

      activity.loadNextModule();
      assertTrue(current(activity) instanceof QRCodeHuntLevelModuleFragment);
      report("level", 33);

      activity.loadNextModule();
      assertEquals(null, current(activity));
      assertEquals("The end! Total score: 53", ((TextView) activity.findViewById(R.id.scenario_end)).getText().toString());
   }

   @Test
   public void recreationKeepsTheSessionAndANewStartClearsIt() {
      Intent intent = new Intent().putExtra(ScenarioActivity.EXTRA_SCENARIO, "rehearsal");
      ActivityController<ScenarioActivity> controller = Robolectric.buildActivity(ScenarioActivity.class, intent).setup();
      report("rehearsal", 7);

      controller.recreate();
      controller.get().loadNextModule();
      assertEquals("The end! Total score: 7", ((TextView) controller.get().findViewById(R.id.scenario_end)).getText().toString());

      Robolectric.buildActivity(ScenarioActivity.class, intent).setup();
      assertEquals(0, SessionProvider.getTotalScore());
   }
}
