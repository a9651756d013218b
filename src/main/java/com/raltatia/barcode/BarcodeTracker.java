package com.raltatia.barcode;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.raltatia.barcode.ui.GraphicOverlay;

final class BarcodeTracker extends Tracker<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic myGraphic) {
        overlay = graphicOverlay;
        graphic = myGraphic;
    }

    /**
     * Removes the graphic from the overlay.
     */
    @Override
    public final void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.removeGraphic(graphic);
    }

    /**
     * Stores the tracked item id on the graphic.
     */
    @Override
    public final void onNewItem(int id, Barcode item) {
        graphic.id = id;
    }

    /**
     * Removes the graphic from the overlay.
     */
    @Override
    public final void onDone() {
        overlay.removeGraphic(graphic);
    }

    /**
     * Adds the graphic to the overlay and shows the given barcode.
     */
    @Override
    public final void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // onDraw iterates graphics under this same lock, so adding outside it could break that
        // iteration.
        synchronized (overlay.lock) {
            // graphics is a set, so repeated calls keep a single entry for this graphic.
            overlay.graphics.add(graphic);
            if (overlay.firstGraphic == null) {
                overlay.firstGraphic = graphic;
            }
        }
        overlay.postInvalidate();
        // A redraw that runs before this assignment skips the graphic; the second postInvalidate
        // redraws it with the barcode.
        graphic.barcode = item;
        graphic.overlay.postInvalidate();
    }
}
