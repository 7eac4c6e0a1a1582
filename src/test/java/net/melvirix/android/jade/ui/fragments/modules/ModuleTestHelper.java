/*
 * Sets up Robolectric for scenario tests. start registers a back camera with flash modes, an
 * accelerometer and, optionally, the camera permission, then launches ScenarioActivity and records
 * it so finish can tear it down after each test. Most helpers idle the main looper after acting,
 * so posted work and fragment transactions have run before a test checks. The camera and sound
 * checks reach private fields by reflection, so they depend on the names mCameraSource, mCamera,
 * mBusy, soundPlayer and mSoundPool.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.ScenarioActivity;

/** Starts scenarios under Robolectric with a back camera, and shows QR codes to it. */
public class ModuleTestHelper {

   private static final List<ActivityController<ScenarioActivity>> sStarted = new ArrayList<>();

   public static ActivityController<ScenarioActivity> start(String scenario, int players, boolean cameraGranted) {
      Application app = RuntimeEnvironment.getApplication();
      // Without cameraGranted, the permission stays denied.
      if(cameraGranted) {
         shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      }
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      ShadowCamera.addCameraInfo(0, info);
      // The camera is opened only to set its supported flash modes, and is released again before
      // the activity starts.
      Camera camera = Camera.open(0);
      shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
      camera.release();
      shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
      Intent intent = new Intent(app, ScenarioActivity.class).putExtra(ScenarioActivity.EXTRA_SCENARIO, scenario).putExtra(ScenarioActivity.EXTRA_PLAYERS, players);
      // setup creates, starts, resumes and shows the activity.
      ActivityController<ScenarioActivity> controller = Robolectric.buildActivity(ScenarioActivity.class, intent).setup();
      sStarted.add(controller);
      // Runs work posted during start-up, such as the first fragment transaction.
      idle();
      return controller;
   }

   /** Ends the started activities, so that no animation or timer of theirs runs on into the next test. */
   public static void finish() {
      for(ActivityController<ScenarioActivity> controller : sStarted) {
         // Each controller goes through pause, stop and destroy, so the fragments' own onDestroy
         // cleanup runs.
         controller.pause().stop().destroy();
      }
      sStarted.clear();
      idle();
   }

   public static Fragment current(ActivityController<ScenarioActivity> controller) {
      // Idling first applies pending transactions, so a module that was just committed is found.
      idle();
      return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   static void idleFor(long ms) {
      // Advances the main looper's clock by ms, running delayed tasks as they fall due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   /** Waits for the game's loading, which runs on its own thread. */
   static void awaitLoaded(Fragment fragment) throws InterruptedException {
      // Polls every 5 ms while the progress view is visible, for at most 12000 polls, about 60 s;
      // idling each time lets the final load pass posted to the main looper run. On timeout it
      // simply returns.
      for(int i = 0; fragment.getView().findViewById(android.R.id.progress).getVisibility() == android.view.View.VISIBLE && i < 12000; i++) {
         Thread.sleep(5);
         idle();
      }
   }

   static String text(Fragment fragment, int id) {
      return ((TextView) fragment.getView().findViewById(id)).getText().toString();
   }

   static void click(Fragment fragment, int id) {
      fragment.getView().findViewById(id).performClick();
      idle();
   }

   /** The surface of the camera preview becomes available, which opens the camera. */
   static Camera openPreview(Fragment fragment) {
      // The preview container's first child must be the SurfaceView; calling surfaceCreated on
      // each registered callback reports the surface as created.
      SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) fragment.getView().findViewById(R.id.camera_preview)).getChildAt(0);
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
      for(SurfaceHolder.Callback callback : holder.getCallbacks()) {
         callback.surfaceCreated(holder);
      }
      return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "mCameraSource"), "mCamera");
   }

   /** Shows a QR code to the camera and waits until the detector and the fragment have handled it. */
   static void scan(Fragment fragment, String text) throws Exception {
      Object source = ReflectionHelpers.getField(fragment, "mCameraSource");
      Camera camera = ReflectionHelpers.getField(source, "mCamera");
      // Feeds the frame to the camera's preview callback as if the camera had delivered it.
      shadowOf(camera).invokePreviewCallback(frame(text));
      AtomicBoolean busy = ReflectionHelpers.getField(source, "mBusy");
      // Waits, at most about 60 s, while the source's busy flag is set; the final idle then
      // delivers results posted to the main thread.
      for(int i = 0; busy.get() && i < 12000; i++) {
         Thread.sleep(5);
      }
      idle();
   }

   /** A 640x480 NV21 frame, the preview size the camera gives, with the code in its middle. */
   private static byte[] frame(String text) throws Exception {
      BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
      // An NV21 frame is 640 × 480 luma bytes followed by half as many chroma bytes, 460800 in
      // all; filling with 128 leaves the chroma neutral.
      byte[] nv21 = new byte[640 * 480 * 3 / 2];
      Arrays.fill(nv21, (byte) 128);
      for(int y = 0; y < 480; y++) {
         for(int x = 0; x < 640; x++) {
            // The 300-pixel code starts at (170, 90), from (640 − 300) / 2 and (480 − 300) / 2;
            // dark cells become luma 0 and everything else 255.
            boolean black = x >= 170 && x < 470 && y >= 90 && y < 390 && code.get(x - 170, y - 90);
            nv21[y * 640 + x] = black ? 0 : (byte) 255;
         }
      }
      return nv21;
   }

   static boolean played(Fragment fragment, int resId) {
      // Reads the fragment's sound pool by reflection and asks its shadow whether the resource was
      // played.
      SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "soundPlayer"), "mSoundPool");
      ShadowSoundPool shadow = shadowOf(pool);
      return shadow.wasResourcePlayed(resId);
   }

   static ShadowVibrator vibrator() {
      // Shadow of the app's vibrator, used for checking vibrations.
      Context context = RuntimeEnvironment.getApplication();
      return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
   }
}
