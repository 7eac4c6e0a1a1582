/*
 * Uses ZXing to decode at most one QR code per frame from the frame's grayscale data, and returns
 * it as a Barcode keyed by the hash of its text. Corner points are turned upright with the frame's
 * rotation, matching the upright preview size the overlay scales by. A frame without a readable
 * code yields an empty array.
 */
package net.melvirix.android.jade.camera.qrcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

/** QR code detector using ZXing; a code keeps one id (its text's hash) across frames so trackers follow it. */
public class SafeQRCodeDetector extends Detector<Barcode> {

   /**
    * TRY_HARDER makes ZXing search more thoroughly, at the cost of more time per frame.
    */
   private static final Map<DecodeHintType, ?> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

   private final QRCodeReader mReader = new QRCodeReader();

   public SafeQRCodeDetector(Context context) {
   }

   @Override
   public SparseArray<Barcode> detect(Frame frame) {
      SparseArray<Barcode> detections = new SparseArray<>();
      int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
      try {
         // Width and height are the camera frame's, unrotated, and the whole frame is the crop.
         Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
               frame.getGrayscaleImageData().array(), width, height, 0, 0, width, height, false))), HINTS);
         Barcode barcode = new Barcode();
         barcode.rawValue = barcode.displayValue = result.getText();
         barcode.format = Barcode.QR_CODE;
         ResultPoint[] points = result.getResultPoints();
         barcode.cornerPoints = new Point[points.length];
         for(int i = 0; i < points.length; i++) {
            // Turned upright with the frame (r quarter turns clockwise)
            int x = (int)points[i].getX(), y = (int)points[i].getY(), r = frame.getMetadata().getRotation();
            // With width 640, height 480 and r 1, the point (100, 50) becomes (430, 100).
            barcode.cornerPoints[i] = r == 1 ? new Point(height - y, x) : r == 2 ? new Point(width - x, height - y) : r == 3 ? new Point(y, width - x) : new Point(x, y);
         }
         // The same text gets the same id in every frame, so the same tracker follows it; two
         // codes with equal text share an id.
         detections.append(result.getText().hashCode(), barcode);
      } catch(ReaderException e) {
         // No code in this frame
      }
      // Empty when no code was read.
      return detections;
   }
}
