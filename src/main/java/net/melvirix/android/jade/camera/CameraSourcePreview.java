/*
 * Starts the camera only once the caller has asked for it and the SurfaceView's surface exists,
 * whichever comes last. After a successful start, the overlay gets the upright preview size and
 * the facing, so it can scale its graphics. Every child is laid out over the full view, so the
 * overlay's size matches the preview surface.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/** Camera preview in its own SurfaceView (child 0); other children, e.g. a GraphicOverlay, are laid out over it full-size. */
public class CameraSourcePreview extends ViewGroup {

   private final SurfaceView mSurfaceView;
   /**
    * mStartRequested stays true until a start succeeds, so a failed start is retried on the next
    * surfaceCreated.
    */
   private boolean mSurfaceAvailable, mStartRequested;
   private CameraSource mCameraSource;
   private GraphicOverlay mOverlay;

   public CameraSourcePreview(Context context, AttributeSet attrs) {
      super(context, attrs);
      mSurfaceView = new SurfaceView(context);
      mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
         @Override
         public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
               startIfReady();
            } catch(IOException e) {
               // The callback cannot throw IOException, so a failed start is only logged.
               Log.e("CameraSourcePreview", "Could not start camera source", e);
            }
         }

         @Override
         public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         }

         @Override
         public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is not stopped here. A later surfaceCreated restarts it only if start is
            // called again.
            mSurfaceAvailable = false;
         }
      });
      addView(mSurfaceView);
   }

   public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
      mCameraSource = cameraSource;
      mOverlay = overlay;
      mStartRequested = true;
      startIfReady();
   }

   private void startIfReady() throws IOException {
      if(mStartRequested && mSurfaceAvailable) {
         mCameraSource.start(mSurfaceView.getHolder());
         int[] size = mCameraSource.getPreviewSize();
         mOverlay.setCameraInfo(size[0], size[1], mCameraSource.getCameraFacing());
         // Cleared only after both the camera and the overlay calls returned without an exception.
         mStartRequested = false;
      }
   }

   public void stop() {
      mStartRequested = false;
      // Also cancels a start still waiting for the surface; the source stays set and can be
      // started again.
      if(mCameraSource != null) mCameraSource.stop();
   }

   public void release() {
      if(mCameraSource != null) {
         // CameraSource.release also stops the camera; after this, start needs a new source.
         mCameraSource.release();
         mCameraSource = null;
      }
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      for(int i = 0; i < getChildCount(); i++) {
         // Uses the view's own size, not the children's measured sizes, so the overlay and the
         // preview coincide.
         getChildAt(i).layout(0, 0, right - left, bottom - top);
      }
   }
}
