package com.raltatia.barcode;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.raltatia.barcode.ui.GraphicOverlay;

abstract class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
        mGraphicOverlay = barcodeGraphicOverlay;
    }

    /**
     * Called with each barcode for which a new tracker is created.
     *
     * @param barcode the detected barcode
     */
    public abstract void onBarcodeDetected(Barcode barcode);

    /**
     * Create a new Barcode tracker instance when a new barcode is detected in the scene.
     */
    @Override
    public final Tracker<Barcode> create(Barcode item) {
        // Runs once per created tracker, before its graphic or tracker exists.
        onBarcodeDetected(item);
        // Each tracker gets its own graphic; BarcodeTracker.onUpdate adds it to the overlay.
        final BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeTracker(mGraphicOverlay, graphic);
    }
}
