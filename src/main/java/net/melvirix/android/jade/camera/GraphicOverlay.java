/*
 * Holds a set of graphics that detection callbacks add and remove, and draws them all on each draw
 * pass. One lock guards both the set and the preview size, so drawing never sees the set
 * mid-change. Changes request a redraw through postInvalidate, which works from any thread.
 * Graphics map preview coordinates to view pixels by scaling with the overlay's current size.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/** Draws graphics over the camera preview; they are added and removed from the detection worker thread. */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

   private final Object mLock = new Object();
   /**
    * A set, so adding a graphic already shown changes nothing and trackers may add on every
    * update.
    */
   private final Set<T> mGraphics = new HashSet<>();
   private int mPreviewWidth, mPreviewHeight;

   public GraphicOverlay(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public static abstract class Graphic {

      private final GraphicOverlay mOverlay;

      public Graphic(GraphicOverlay overlay) {
         mOverlay = overlay;
      }

      public abstract void draw(Canvas canvas);

      /** Preview x to view x. */
      public float translateX(float x) {
         // With preview width 480 and view width 1080, x 240 maps to 540. Before setCameraInfo the
         // width is 0 and x is returned unchanged.
         return mOverlay.mPreviewWidth > 0 ? x * mOverlay.getWidth() / mOverlay.mPreviewWidth : x;
      }

      public float translateY(float y) {
         return mOverlay.mPreviewHeight > 0 ? y * mOverlay.getHeight() / mOverlay.mPreviewHeight : y;
      }

      public void postInvalidate() {
         mOverlay.postInvalidate();
      }
   }

   public void add(T graphic) {
      synchronized(mLock) {
         mGraphics.add(graphic);
      }
      postInvalidate();
   }

   public void remove(T graphic) {
      synchronized(mLock) {
         mGraphics.remove(graphic);
      }
      postInvalidate();
   }

   public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
      synchronized(mLock) {
         mPreviewWidth = previewWidth;
         mPreviewHeight = previewHeight;
      }
      postInvalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Adds and removes from the worker wait while the set is being drawn.
      synchronized(mLock) {
         for(T graphic : mGraphics) {
            graphic.draw(canvas);
         }
      }
   }
}
