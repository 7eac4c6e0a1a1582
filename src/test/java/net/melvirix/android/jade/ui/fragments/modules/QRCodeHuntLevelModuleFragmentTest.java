/*
 * Robolectric tests that drive the tilt-controlled level fragment inside a scenario activity,
 * using the shared helper to start the scenario, load it and open the camera preview. Each test
 * then clicks, scans codes, sends accelerometer events or idles the clock, and checks the texts,
 * the sounds, the vibration, the session total and private state read by reflection. Fields such
 * as mGameModel, mTiltListener, mStartTime, module and audioPlayer are reached by name, so
 * renaming them in the fragment breaks these tests. tearDown runs the helper's finish after every
 * test.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleTestHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.R.id;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.ScenarioActivity;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHuntLevelModuleFragmentTest {

   @After
   public void tearDown() {
      finish();
   }

   /**
    * Reflection on the field name mGameModel; it returns whatever the fragment holds, so it is
    * null before loading completes.
    */
   private static QRCodeHuntLevelModel model(Fragment fragment) {
      return ReflectionHelpers.getField(fragment, "mGameModel");
   }

   /**
    * Returns the fragment the controller shows, after waiting for its load and opening the camera
    * preview, which is the state in which the start button is used.
    */
   private static Fragment loadedLevel(ActivityController<ScenarioActivity> controller) throws Exception {
      Fragment fragment = current(controller);
      awaitLoaded(fragment);
      openPreview(fragment);
      return fragment;
   }

   /** Start, then the 3 s countdown. */
   private static void startTurn(Fragment fragment) {
      // The 3000 ms idle covers the countdown, so afterwards the model is already in PLAYING, as
      // the solo test asserts after the same wait.
      click(fragment, R.id.fab_start);
      idleFor(3000);
   }

   @Test
   public void loadingDownloadsTheResourcesInTheBackgroundAndPreparesTheTurn() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      byte[] png;
      // The server returns the app's own bundled asset, so the download yields real PNG bytes that
      // the model can turn into its marble and background.
      try(InputStream in = app.getAssets().open("marble.png")) {
         png = in.readAllBytes();
      }
      // Every request blocks on this latch until the test counts it down, which keeps the fragment
      // in its loading state long enough to see the progress view.
      CountDownLatch release = new CountDownLatch(1);
      AtomicInteger requests = new AtomicInteger();
      // Port 0 lets the system choose a free port; the chosen value is read back through
      // getAddress when the URL is built.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/marble.png", exchange -> {
         requests.incrementAndGet();
         try {
            release.await();
         } catch(InterruptedException e) {
            throw new RuntimeException(e);
         }
         exchange.sendResponseHeaders(200, png.length);
         exchange.getResponseBody().write(png);
         exchange.close();
      });
      server.start();
      DataProvider.load(app);
      Resource marble = DataProvider.getResource("marble");
      String url = marble.url;
      // The resource URL is redirected only after DataProvider.load, and the finally block puts
      // the old URL back and stops the server even if an assertion fails.
      marble.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/marble.png";
      try {
         ActivityController<ScenarioActivity> controller = start("garden", 1, true);
         // loadNextModule moves the garden scenario past its first module to the level fragment
         // tested here.
         controller.get().loadNextModule();
         Fragment fragment = current(controller);
         assertEquals(View.VISIBLE, fragment.getView().findViewById(android.R.id.progress).getVisibility());

         // Releasing the latch lets the pending request answer; a count of 1 afterwards shows that
         // a single download served the whole load.
         release.countDown();
         awaitLoaded(fragment);
         assertEquals(1, requests.get());
         assertNotNull(model(fragment).marble);
         assertNotNull(model(fragment).levelBackground);
         // The tilt listener is registered with the sensor service only once loading has finished.
         assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(ReflectionHelpers.getField(fragment, "mTiltListener")));
         assertEquals("Prepare yourself!", text(fragment, R.id.score));
         assertTrue(fragment.getView().findViewById(R.id.fab_start).isShown());
         // Position drawing stays off here, while the rehearsal test below sees it switched on.
         assertFalse(Debug.DRAW_POSITIONS);
      } finally {
         marble.url = url;
         server.stop(0);
      }
   }

   @Test
   public void aSoloTurnScoresCodesWhileTheTiltRollsTheMarbleThenTheResultIsReported() throws Exception {
      // Every media file reports a 60000 ms duration, so the ambiance track is still playing when
      // it is checked after the countdown.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      ActivityController<ScenarioActivity> controller = start("garden", 1, true);
      controller.get().loadNextModule();
      Fragment fragment = loadedLevel(controller);
      // Going back is refused in this solo run even before the turn starts; the duel test shows it
      // allowed until the first turn.
      assertFalse(((ModuleFragment) fragment).canGoBack());

      click(fragment, R.id.fab_start);
      assertEquals("Keep the marble rolling and scan the codes!", text(fragment, R.id.score));
      // The countdown sound starts on the click itself, before the 3000 ms wait.
      assertTrue(played(fragment, R.raw.countdown));
      idleFor(3000);
      assertEquals(QRCodeHuntLevelModel.State.PLAYING, ReflectionHelpers.getField(model(fragment), "mState"));
      Map<String, MediaPlayer> tracks = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "audioPlayer"), "mTracks");
      assertTrue(tracks.get("ambiance_music").isPlaying());

      SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
      Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // One g of negative x acceleration rolls the marble toward positive x: past 0.5 after 300
      // ms, and 2000 ms later resting against the wall at 1 - MARBLE_RADIUS, where the penalty
      // buzzer sounds.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.81f, 0, 0}).build());
      idleFor(300);
      assertTrue(model(fragment).position.x > 0.5f);
      assertFalse(played(fragment, R.raw.penalty_buzzer));
      idleFor(2000);
      assertEquals(1 - QRCodeHuntLevelModel.MARBLE_RADIUS, model(fragment).position.x, 0.001f);
      assertTrue(played(fragment, R.raw.penalty_buzzer));

      // A lowercase scan is accepted and adds 10 points.
      scan(fragment, "wapa");
      assertEquals("Score: 10", text(fragment, R.id.score));
      assertTrue(played(fragment, R.raw.level_module_score_ring));

      // 300 + 2000 + 27750 = 30050 ms after play began, the turn is over, every track has been
      // released and the end buzzer plays with a 0/100 ms vibration.
      idleFor(27750);
      assertEquals("Not bad!", text(fragment, R.id.score));
      assertTrue(tracks.isEmpty());
      assertTrue(played(fragment, R.raw.buzzer));
      assertArrayEquals(new long[]{0, 100}, vibrator().getPattern());

      // 5250 ms later the result screen shows the points, and the same number has been added to
      // the session total.
      idleFor(5250);
      assertEquals("33 points", text(fragment, R.id.big_score));
      assertEquals(33, SessionProvider.getTotalScore());
      // After 1750 more ms no fragment is shown, since the scenario has no further module.
      idleFor(1750);
      assertNull(current(controller));
   }

   @Test
   public void findingEveryCodeEndsTheTurnTheSoloScoreIsCappedAndTestModeDrawsPositions() throws Exception {
      // The rehearsal scenario turns on both debug drawing flags.
      Fragment fragment = loadedLevel(start("rehearsal", 1, true));
      assertTrue(Debug.DRAW_POSITIONS);
      assertTrue(Debug.DRAW_COLLISION_BOXES);

      QRCodeHuntLevelModule module = ReflectionHelpers.getField(fragment, "module");
      // The module object is changed before the turn starts, so the end-of-turn scoring uses
      // reward 3.
      module.reward = 3;
      startTurn(fragment);
      scan(fragment, "Wapa");
      // The result appears right after the scan, without waiting for the timer to run out.
      assertEquals("Perfect!", text(fragment, R.id.score));
      idleFor(5250);
      // 3 / 1 x 10 points is capped at the module's 10
      assertEquals("10 points", text(fragment, R.id.big_score));
   }

   @Test
   public void aCodeCheckedJustAfterTheTimeRanOutCountsNoMore() throws Exception {
      Fragment fragment = loadedLevel(start("rehearsal", 1, true));
      startTurn(fragment);
      // The turn ends 10000 ms after mStartTime; idling until 10 ms before that keeps the turn
      // running.
      long end = ReflectionHelpers.<Long>getField(fragment, "mStartTime") + 10000;
      idleFor(end - 10 - SystemClock.uptimeMillis());
      // the timer's next pass is due before the code's check runs
      SystemClock.setCurrentTimeMillis(end + 100);
      // With the clock set 100 ms past the end, the scan is checked after the turn has expired, so
      // it earns nothing and the zero-score texts follow.
      scan(fragment, "Wapa");
      assertEquals("Too bad…", text(fragment, R.id.score));
      idleFor(5250);
      assertEquals("Wasted!", text(fragment, R.id.big_score));
   }

   @Test
   public void playersTakeTurnsThenTheScoreScreenShowsEachAndTheAverageIsReported() throws Exception {
      // The duel scenario with two players plays one turn per player on the same fragment.
      ActivityController<ScenarioActivity> controller = start("duel", 2, true);
      Fragment fragment = loadedLevel(controller);
      assertTrue(((ModuleFragment) fragment).canGoBack());

      startTurn(fragment);
      // Once a turn has started, going back is refused.
      assertFalse(((ModuleFragment) fragment).canGoBack());
      scan(fragment, "Wapa");
      // 20000 ms after the scan the first turn is over, and 5000 ms later the second player's
      // prompt replaces the result.
      idleFor(20000);
      assertEquals("Not bad!", text(fragment, R.id.score));
      idleFor(5000);
      assertEquals("Player 2, prepare yourself!", text(fragment, R.id.score));

      startTurn(fragment);
      scan(fragment, "Wapa");
      // Player 2 finds both codes, which ends the turn at once with the perfect result.
      scan(fragment, "Angelique");
      assertEquals("Perfect!", text(fragment, R.id.score));
      idleFor(5000);
      Fragment scores = current(controller);
      assertTrue(scores instanceof MultiplayerModuleScoreFragment);
      // Each player's score is listed on its own line, and the session total is already set when
      // the score screen appears.
      assertEquals("Player 1: 5\nPlayer 2: 10", text(scores, R.id.scores));
      assertEquals(75, SessionProvider.getTotalScore());

      click(scores, R.id.button_continue);
      // Continuing from the score screen ends the scenario, and the activity shows the final
      // total.
      assertEquals("The end! Total score: 75", ((TextView) controller.get().findViewById(R.id.scenario_end)).getText().toString());
   }

   @Test
   public void aGrantAfterTheRationaleStartsTheCameraWhoseTorchTheButtonSwitches() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // With the rationale flag set, the activity explains why the camera is needed instead of
      // asking directly.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
      ActivityController<ScenarioActivity> controller = start("rehearsal", 1, false);
      ScenarioActivity activity = controller.get();
      assertEquals("The camera is needed to scan the QR codes.", ((TextView) activity.findViewById(id.snackbar_text)).getText().toString());

      // The snackbar action requests only the camera permission; the test grants it and then
      // delivers the result by calling onRequestPermissionsResult itself.
      activity.findViewById(id.snackbar_action).performClick();
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
      Fragment fragment = current(controller);
      Camera camera = openPreview(fragment);
      assertNotNull(camera);

      // One click switches the torch on, with the lit icon.
      click(fragment, R.id.fab_torch);
      assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
      assertEquals(R.drawable.ic_flash_on, shadowOf(((android.widget.ImageView) fragment.getView().findViewById(R.id.fab_torch)).getDrawable()).getCreatedFromResId());
   }

   @Test
   public void aGrantInTheSettingsStartsTheCameraOnReturn() throws Exception {
      ActivityController<ScenarioActivity> controller = start("rehearsal", 1, false);
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      // Pausing and resuming makes the activity check the permission again, so a grant made
      // outside the app starts the camera without a new request.
      controller.pause().resume();
      Fragment fragment = current(controller);
      awaitLoaded(fragment);
      assertNotNull(openPreview(fragment));
   }
}
