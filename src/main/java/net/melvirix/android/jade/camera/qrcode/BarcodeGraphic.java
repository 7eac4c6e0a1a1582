/*
 * One graphic per tracked barcode. The tracker stores the latest detection, and the overlay's draw
 * pass strokes its box, scaled from preview to view coordinates, with an 8 px line in this
 * graphic's colour.
 */
package net.melvirix.android.jade.camera.qrcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/** Draws the bounding box of a tracked barcode in its colour. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

   private final Paint mPaint = new Paint();
   /**
    * Written on the detection worker and read by draw on the UI thread; volatile makes each draw
    * see the latest reference.
    */
   private volatile Barcode mBarcode;

   public BarcodeGraphic(GraphicOverlay overlay, int color) {
      super(overlay);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeWidth(8f);
      mPaint.setColor(color);
   }

   public int getColor() {
      return mPaint.getColor();
   }

   public void setColor(int color) {
      mPaint.setColor(color);
      // Redraws, so a colour change shows without waiting for a new detection.
      postInvalidate();
   }

   void updateItem(Barcode barcode) {
      mBarcode = barcode;
      postInvalidate();
   }

   @Override
   public void draw(Canvas canvas) {
      // Read once, so the null check and the box use the same detection. Nothing is drawn before
      // the first update.
      Barcode barcode = mBarcode;
      if(barcode == null) return;
      Rect box = barcode.getBoundingBox();
      canvas.drawRect(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom), mPaint);
   }
}
