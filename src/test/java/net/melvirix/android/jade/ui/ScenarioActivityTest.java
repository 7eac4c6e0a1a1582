/*
 * Runs ScenarioActivity with no scenario extra and with "rehearsal", writing module scores into
 * the session by hand. It checks the module order, the end text with its total, and that
 * recreation keeps the session while a new start clears it.
 */
package net.melvirix.android.jade.ui;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleTestHelper.current;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleTestHelper.finish;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleTestHelper.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntModuleFragment;

@RunWith(RobolectricTestRunner.class)
public class ScenarioActivityTest {

   @After
   public void tearDown() {
      finish();
   }

   /**
    * Writes a score into the session under the given module id without playing the module.
    */
   private static void report(String id, int score) {
      Module module = new Module();
      module.id = id;
      module.score = score;
      SessionProvider.reportModuleScoreEvent(module);
   }

   private static String end(ActivityController<ScenarioActivity> controller) {
      return ((TextView) controller.get().findViewById(R.id.scenario_end)).getText().toString();
   }

   @Test
   public void startShowsTheFirstModule() {
      // With no scenario extra, the first module must be the hunt with id "hunt".
      Fragment fragment = current(start(null, 1, false));

      assertTrue(fragment instanceof QRCodeHuntModuleFragment);
      assertEquals("hunt", fragment.getArguments().getString("module"));
   }

   @Test
   public void nextModuleThenEndShowsTheSessionTotal() {
      ActivityController<ScenarioActivity> controller = start(null, 1, false);
      report("hunt", 20);

      controller.get().loadNextModule();
      assertTrue(current(controller) instanceof QRCodeHuntLevelModuleFragment);
      report("level", 33);

      controller.get().loadNextModule();
      // After the last module the container is empty, and the end text shows 20 + 33 = 53.
      assertEquals(null, current(controller));
      assertEquals("The end! Total score: 53", end(controller));
   }

   @Test
   public void recreationKeepsTheSessionAndANewStartClearsIt() {
      ActivityController<ScenarioActivity> controller = start("rehearsal", 1, false);
      report("rehearsal", 7);

      // Recreation passes saved state, so one loadNextModule afterwards must reach the end with
      // the score 7 still counted.
      controller.recreate();
      controller.get().loadNextModule();
      assertEquals("The end! Total score: 7", end(controller));

      // A second start without saved state clears the session, so the total drops to 0.
      start("rehearsal", 1, false);
      assertEquals(0, SessionProvider.getTotalScore());
   }
}
