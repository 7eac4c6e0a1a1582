/*
 * Opens the first camera with the requested facing and configures it with the supported values
 * nearest to the builder's requests. It then shows the preview on the given surface. onFrame hands
 * at most one frame at a time to a single worker thread. The worker wraps it as an NV21 Frame,
 * tagged with the quarter-turn rotation computed in start, and gives it to the detector. start and
 * stop may alternate; release ends the source and its detector.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Camera preview feeding frames, one at a time on a worker thread, to the detector while detection is started (the default). */
@SuppressWarnings("deprecation")
public class CameraSource {

   private final Context mContext;
   private final Detector<?> mDetector;
   /**
    * A single thread keeps frames reaching the detector in order and means only this thread
    * touches mFrameId.
    */
   private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
   /**
    * True from a frame's acceptance until its task finishes; frames arriving meanwhile are
    * dropped, not queued.
    */
   private final AtomicBoolean mBusy = new AtomicBoolean();
   /**
    * Volatile because the caller's thread writes it while the camera callback and the worker read
    * it.
    */
   private volatile boolean mDetecting = true;

   private int mFacing, mPreviewWidth, mPreviewHeight, mPictureWidth, mPictureHeight;
   private float mFps = 30f;
   private String mFocusMode, mFlashMode;

   private Camera mCamera;
   private Camera.Size mPreviewSize;
   // Quarter turns (clockwise) bringing a frame upright
   private int mRotation;
   private int mFrameId;

   private CameraSource(Context context, Detector<?> detector) {
      mContext = context;
      mDetector = detector;
   }

   public void start(SurfaceHolder holder) throws IOException {
      // When already started, a second start keeps the open camera and ignores the new holder.
      if(mCamera != null) return;

      Camera.CameraInfo info = new Camera.CameraInfo();
      int id = 0, count = Camera.getNumberOfCameras();
      for(; id < count; id++) {
         Camera.getCameraInfo(id, info);
         if(info.facing == mFacing) break;
      }
      // id reaches count only when no camera matched; the facing is 0 if the builder never set it.
      if(id == count) throw new IOException("No camera facing " + mFacing);

      Camera camera = null;
      try {
         camera = Camera.open(id);
         Camera.Parameters params = camera.getParameters();
         // Unset requests are 0x0, so the size with the smallest width plus height is chosen.
         mPreviewSize = closest(params.getSupportedPreviewSizes(), mPreviewWidth, mPreviewHeight);
         params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
         Camera.Size picture = closest(params.getSupportedPictureSizes(), mPictureWidth, mPictureHeight);
         params.setPictureSize(picture.width, picture.height);
         // Camera fps ranges are scaled by 1000, and the range whose ends are nearest the target
         // wins. For 30 fps (30000), [30000,30000] beats [15000,30000].
         int fps = (int)(mFps * 1000);
         int[] range = null;
         for(int[] r : params.getSupportedPreviewFpsRange()) {
            if(range == null || Math.abs(r[0] - fps) + Math.abs(r[1] - fps) < Math.abs(range[0] - fps) + Math.abs(range[1] - fps)) range = r;
         }
         params.setPreviewFpsRange(range[0], range[1]);
         params.setPreviewFormat(ImageFormat.NV21);
         // Unset or unsupported focus and flash modes are left at the camera's default.
         if(supports(params.getSupportedFocusModes(), mFocusMode)) params.setFocusMode(mFocusMode);
         if(supports(params.getSupportedFlashModes(), mFlashMode)) params.setFlashMode(mFlashMode);
         camera.setParameters(params);

         boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
         int degrees = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
         // Front cameras add the display turn and back cameras subtract it. A back camera at 90 on
         // a display at rotation 0 gives angle 90, mRotation 1 and display orientation 90. A front
         // camera at 270 gives angle 270, mRotation 3 and display orientation 90, as its preview
         // is mirrored.
         int angle = (info.orientation + (front ? degrees : 360 - degrees)) % 360;
         mRotation = angle / 90;
         camera.setDisplayOrientation(front ? (360 - angle) % 360 : angle);

         camera.setPreviewDisplay(holder);
         camera.setPreviewCallback((data, c) -> onFrame(data));
         camera.startPreview();
      } catch(RuntimeException | IOException e) {
         // Any failure, including an empty size list in closest, releases the camera and leaves
         // mCamera null, so start can be tried again.
         if(camera != null) camera.release();
         throw new IOException("Could not start camera", e);
      }
      // Assigned only once the preview runs, so stop sees either no camera or a fully started one.
      mCamera = camera;
   }

   private void onFrame(byte[] data) {
      // Dropped while detection is stopped or the previous frame is still being processed
      if(!mDetecting || !mBusy.compareAndSet(false, true)) return;
      // Read before queuing, so the task uses the size this frame was captured with.
      Camera.Size size = mPreviewSize;
      mWorker.execute(() -> {
         try {
            // Checked again on the worker, because detection may have been stopped while the task
            // waited.
            if(mDetecting) {
               mDetector.receiveFrame(new Frame.Builder()
                     .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                     .setId(mFrameId++)
                     .setTimestampMillis(SystemClock.elapsedRealtime())
                     .setRotation(mRotation)
                     .build());
            }
         } catch(RuntimeException e) {
            Log.e("CameraSource", "Frame processing failed", e);
         } finally {
            // Always cleared, even after a detector error, or every later frame would be dropped.
            mBusy.set(false);
         }
      });
   }

   public void startDetector() {
      mDetecting = true;
   }

   public void stopDetector() {
      mDetecting = false;
   }

   public String getFlashMode() {
      return mFlashMode;
   }

   public void setFlashMode(String mode) {
      if(mCamera != null) {
         Camera.Parameters params = mCamera.getParameters();
         // While the camera runs, an unsupported mode is ignored and the stored mode kept. When
         // stopped, the mode is stored and applied on the next start if supported.
         if(!supports(params.getSupportedFlashModes(), mode)) return;
         params.setFlashMode(mode);
         mCamera.setParameters(params);
      }
      mFlashMode = mode;
   }

   /** Width and height of the preview as displayed (upright). */
   int[] getPreviewSize() {
      // Odd quarter turns swap the sides, so a 640x480 preview with mRotation 1 gives 480x640.
      // Needs a prior start, which sets mPreviewSize.
      return mRotation % 2 == 0 ? new int[]{mPreviewSize.width, mPreviewSize.height} : new int[]{mPreviewSize.height, mPreviewSize.width};
   }

   int getCameraFacing() {
      return mFacing;
   }

   public void stop() {
      if(mCamera != null) {
         mCamera.stopPreview();
         // The callback is cleared before release, so no frame arrives for a released camera.
         mCamera.setPreviewCallback(null);
         mCamera.release();
         mCamera = null;
      }
   }

   public void release() {
      // Stops the camera and makes frames still queued skip the detector. It then shuts the worker
      // down and releases the detector.
      stop();
      mDetecting = false;
      mWorker.shutdown();
      mDetector.release();
   }

   private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
      // Picks the nearest size by width plus height distance; on a tie the earlier entry stays.
      // For 1280x720, 1280x960 (distance 240) beats 1920x1080 (1000). Throws on an empty list.
      Camera.Size best = sizes.get(0);
      for(Camera.Size s : sizes) {
         if(Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) best = s;
      }
      return best;
   }

   private static boolean supports(List<String> modes, String mode) {
      // False for a null mode or a null list of supported modes.
      return mode != null && modes != null && modes.contains(mode);
   }

   /**
    * Sets fields directly on the instance that build() returns. fps defaults to 30, and unset
    * focus and flash modes stay null.
    */
   public static class Builder {

      private final CameraSource mSource;

      public Builder(Context context, Detector<?> detector) {
         mSource = new CameraSource(context, detector);
      }

      public Builder setFacing(int facing) {
         mSource.mFacing = facing;
         return this;
      }

      public Builder setRequestedPreviewSize(int width, int height) {
         mSource.mPreviewWidth = width;
         mSource.mPreviewHeight = height;
         return this;
      }

      public Builder setRequestedPictureSize(int width, int height) {
         mSource.mPictureWidth = width;
         mSource.mPictureHeight = height;
         return this;
      }

      public Builder setRequestedFps(float fps) {
         mSource.mFps = fps;
         return this;
      }

      public Builder setFocusMode(String mode) {
         mSource.mFocusMode = mode;
         return this;
      }

      public CameraSource build() {
         return mSource;
      }
   }
}
