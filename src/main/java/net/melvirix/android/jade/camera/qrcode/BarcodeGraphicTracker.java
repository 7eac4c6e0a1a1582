/*
 * Bound to one barcode id by the factory. It keeps that barcode's graphic on the overlay while the
 * detector reports it, and takes it off when the barcode is missing or done. Each callback first
 * changes the overlay and then tells the listener, passing the graphic so the listener can
 * recolour it.
 */
package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/** Follows one barcode, showing its graphic while seen and reporting it; runs on the detection worker thread. */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

   public interface DetectionListener {
      void onDetectNewItem(int id, Barcode barcode, BarcodeGraphic graphic);
      void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode barcode, BarcodeGraphic graphic);
      void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic);
   }

   private final DetectionListener mListener;
   private final GraphicOverlay<BarcodeGraphic> mOverlay;
   private final BarcodeGraphic mGraphic;

   BarcodeGraphicTracker(DetectionListener listener, GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
      mListener = listener;
      mOverlay = overlay;
      mGraphic = graphic;
   }

   @Override
   public void onNewItem(int id, Barcode item) {
      // Shown before the listener is told, so the listener finds the graphic already on the
      // overlay.
      show(item);
      mListener.onDetectNewItem(id, item, mGraphic);
   }

   @Override
   public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
      show(item);
      mListener.onDetectUpdate(detections, item, mGraphic);
   }

   @Override
   public void onMissing(Detector.Detections<Barcode> detections) {
      // Missing is not final: the tracker stays, and a later onUpdate adds the graphic again.
      mOverlay.remove(mGraphic);
      mListener.onDetectMissing(detections, mGraphic);
   }

   @Override
   public void onDone() {
      // The final callback for this id; the listener is not told.
      mOverlay.remove(mGraphic);
   }

   private void show(Barcode item) {
      // Updates first and adds second, so the first draw after adding already has a box.
      mGraphic.updateItem(item);
      mOverlay.add(mGraphic);
   }
}
