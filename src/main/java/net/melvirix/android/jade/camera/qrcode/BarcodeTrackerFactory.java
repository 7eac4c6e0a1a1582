/*
 * Called for each new barcode id, it builds a tracker with a fresh graphic, so every code on
 * screen has its own box and colour. The template itself is never shown. Only its colour at
 * creation time is copied, so recolouring the template affects only codes found later.
 */
package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/** Gives each tracked barcode its own tracker and graphic, coloured as the template. */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

   private final BarcodeGraphicTracker.DetectionListener mListener;
   private final GraphicOverlay<BarcodeGraphic> mOverlay;
   private final BarcodeGraphic mTemplate;

   public BarcodeTrackerFactory(BarcodeGraphicTracker.DetectionListener listener, GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic template) {
      mListener = listener;
      mOverlay = overlay;
      mTemplate = template;
   }

   @Override
   public Tracker<Barcode> create(Barcode barcode) {
      // Trackers share the listener and the overlay, but each owns its graphic.
      return new BarcodeGraphicTracker(mListener, mOverlay, new BarcodeGraphic(mOverlay, mTemplate.getColor()));
   }
}
