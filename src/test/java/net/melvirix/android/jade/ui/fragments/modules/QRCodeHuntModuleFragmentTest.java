/*
 * Robolectric tests for the garden scenario's first module, in which the player scans a list of
 * codes with the camera. They cover counting listed codes, warning on others, the confirmation
 * overlay, the countdown timer across activity recreation, the torch, and the route to the app
 * settings when the camera permission is refused. JUnit makes a new instance for each test, so the
 * field initializers give every test a fresh activity and fragment, and tearDown finishes it.
 * Every way of ending the module leads to the level fragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleTestHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.R.id;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.ScenarioActivity;
import net.melvirix.android.jade.util.VibrationUtil;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHuntModuleFragmentTest {

   /**
    * Built when the test instance is created, before any test runs; the fragment is whatever the
    * controller shows right after start, the scenario's first module.
    */
   private final ActivityController<ScenarioActivity> mController = start("garden", 1, true);
   private final Fragment mFragment = current(mController);

   @After
   public void tearDown() {
      finish();
   }

   /**
    * Always reads from mFragment, so after recreation the test reads from the new fragment
    * instead.
    */
   private int visibility(int id) {
      return mFragment.getView().findViewById(id).getVisibility();
   }

   @Test
   public void aListedCodeCountsOnceThenDetectionPausesFor3Seconds() throws Exception {
      openPreview(mFragment);

      // A leading space and a missing accent are still accepted, giving 1 of 3 found.
      scan(mFragment, " erable");
      assertEquals("1 / 3", text(mFragment, R.id.instruction));
      assertEquals("Congratulations!", text(mFragment, R.id.big_score));
      assertTrue(played(mFragment, R.raw.score_ring));
      assertArrayEquals(VibrationUtil.PATTERN_GOOD, vibrator().getPattern());

      // Within 3000 ms of a hit even a listed code is ignored; after the pause its lowercase form
      // counts as the second.
      scan(mFragment, "Wapa");
      assertEquals("1 / 3", text(mFragment, R.id.instruction));
      idleFor(3000);
      scan(mFragment, "wapa");
      assertEquals("2 / 3", text(mFragment, R.id.instruction));
   }

   @Test
   public void aWrongCodeWarnsAndVibratesAtMostOnceIn3Seconds() throws Exception {
      openPreview(mFragment);

      scan(mFragment, "Mango");
      assertEquals(View.VISIBLE, visibility(R.id.message_card));
      assertEquals("This is not one of the codes you are looking for.", text(mFragment, R.id.message));
      assertArrayEquals(VibrationUtil.PATTERN_BAD, vibrator().getPattern());

      // reset clears the recorded pattern; a second wrong scan 2000 ms later leaves it null, so
      // there is no new vibration inside the 3 s window.
      ShadowVibrator.reset();
      idleFor(2000);
      scan(mFragment, "Mango");
      assertNull(vibrator().getPattern());
      // The card is still visible 2000 ms after the second wrong scan and gone after 3000 ms, so
      // each wrong scan keeps it up for 3 s from that scan.
      idleFor(2000);
      assertEquals(View.VISIBLE, visibility(R.id.message_card));
      idleFor(1000);
      assertEquals(View.GONE, visibility(R.id.message_card));

      // 5000 ms after the first warning a wrong scan vibrates again.
      scan(mFragment, "Mango");
      assertArrayEquals(VibrationUtil.PATTERN_BAD, vibrator().getPattern());
   }

   @Test
   public void findingEveryCodeScoresThemAndLoadsTheNextModule() throws Exception {
      openPreview(mFragment);

      // Three codes, with 3000 ms between them so detection is active again; 250 ms after the last
      // the result shows 30 points, which also go to the session total.
      scan(mFragment, "Érable");
      idleFor(3000);
      scan(mFragment, "Fromager");
      idleFor(3000);
      scan(mFragment, "Wapa");
      idleFor(250);
      assertEquals("30 points", text(mFragment, R.id.big_score));
      assertEquals(30, SessionProvider.getTotalScore());

      idleFor(1750);
      // 1750 ms after the score appears, the level fragment replaces this one.
      assertTrue(current(mController) instanceof QRCodeHuntLevelModuleFragment);
   }

   @Test
   public void theConfirmationIsDismissableAndConfirmingScoresWhatWasFound() {
      // The confirmation closes in three ways: the cancel button, a tap on the overlay itself and
      // the back key.
      click(mFragment, R.id.fab_continue);
      click(mFragment, R.id.fab_cancel);
      assertEquals(View.GONE, visibility(R.id.module_confirmation));
      click(mFragment, R.id.fab_continue);
      click(mFragment, R.id.module_confirmation);
      assertEquals(View.GONE, visibility(R.id.module_confirmation));
      click(mFragment, R.id.fab_continue);
      mController.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertEquals(View.GONE, visibility(R.id.module_confirmation));

      click(mFragment, R.id.fab_continue);
      // Confirming with nothing found scores 0 of the 30 possible points, shows the zero-score
      // text with the buzzer and moves on 250 + 1500 ms later.
      click(mFragment, R.id.fab_confirm);
      idleFor(250);
      assertEquals("Wasted!", text(mFragment, R.id.big_score));
      assertTrue(played(mFragment, R.raw.buzzer));
      Module module = ReflectionHelpers.getField(mFragment, "module");
      assertEquals(0, module.score);
      assertEquals(30, module.maxScore);
      idleFor(1500);
      assertTrue(current(mController) instanceof QRCodeHuntLevelModuleFragment);
   }

   @Test
   public void theTimeLimitCountsDownAcrossRecreationThenValidates() {
      idleFor(1000);
      assertEquals(View.VISIBLE, visibility(R.id.timer));
      // 1:29 after 1000 ms means the limit starts at 1:30, and each second plays a tick.
      assertEquals("1:29", text(mFragment, R.id.timer_text));
      assertTrue(played(mFragment, R.raw.timer_tick));
      // Back is ignored while the timer runs; the same fragment stays shown.
      mController.get().onBackPressed();
      assertSame(mFragment, current(mController));

      idleFor(29000);
      // After 30 s in total the activity is recreated; the new fragment shows 1:00, so the
      // remaining time survives recreation instead of starting again at 1:30.
      mController.recreate();
      Fragment fragment = current(mController);
      idleFor(100);
      assertEquals("1:00", text(fragment, R.id.timer_text));

      // After another 60000 ms the timer reaches 0:00, the buzzer plays and 2000 ms later the
      // module is validated and the level fragment is shown.
      idleFor(60000);
      assertEquals("0:00", text(fragment, R.id.timer_text));
      assertTrue(played(fragment, R.raw.buzzer));
      idleFor(2000);
      assertTrue(current(mController) instanceof QRCodeHuntLevelModuleFragment);
   }

   @Test
   public void theTorchButtonSwitchesTheFlashAndItsIcon() {
      Camera camera = openPreview(mFragment);
      ImageView torch = mFragment.getView().findViewById(R.id.fab_torch);

      click(mFragment, R.id.fab_torch);
      assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
      assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
      // A second click turns the torch back off and restores the off icon.
      click(mFragment, R.id.fab_torch);
      assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
      assertEquals(R.drawable.ic_flash_off, shadowOf(torch.getDrawable()).getCreatedFromResId());
   }

   @Test
   public void withoutTheCameraPermissionTheSnackbarOpensThisAppsSettingsWhereAGrantStartsTheCamera() {
      // A denied permission without a rationale gives the message that points to the app settings.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
      ActivityController<ScenarioActivity> controller = start("garden", 1, false);
      ScenarioActivity activity = controller.get();
      assertEquals("The camera permission was refused. Grant it in the app settings to scan the QR codes.", ((TextView) activity.findViewById(id.snackbar_text)).getText().toString());

      activity.findViewById(id.snackbar_action).performClick();
      // The action opens this package's application details settings rather than asking for the
      // permission again.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
      assertEquals("package:net.melvirix.android.jade", intent.getDataString());

      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      // Granting in the settings and then pausing and resuming is enough to open the preview.
      controller.pause().resume();
      assertNotNull(openPreview(current(controller)));
   }
}
