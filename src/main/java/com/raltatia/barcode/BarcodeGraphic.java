package com.raltatia.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.raltatia.barcode.ui.GraphicOverlay;

/**
 * Overlay graphic for one tracked barcode; it draws nothing until a barcode has been set.
 */
public final class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int STROKE_COLOR = Color.parseColor("#AA00FF");
    private static final int FILL_COLOR = Color.parseColor("#22AA00FF");
    private final Paint mStrokePaint, mFillPaint;
    /**
     * Set by BarcodeTracker.onNewItem.
     */
    int id;
    /**
     * Written from the tracker and read in draw(); volatile makes each new value visible to the
     * drawing thread without overlay.lock.
     */
    volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mStrokePaint = new Paint();
        mStrokePaint.setColor(STROKE_COLOR);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(4.0f);

        mFillPaint = new Paint();
        mFillPaint.setColor(FILL_COLOR);
        mFillPaint.setStyle(Paint.Style.FILL);

        Paint textPaint = new Paint();
        textPaint.setColor(STROKE_COLOR);
        textPaint.setTextSize(30.0f);
    }

    /**
     * Draws the barcode's bounding box on the supplied canvas.
     */
    @Override
    public final void draw(Canvas canvas) {
        // Reads the field once so the null check and both rects use the same barcode, even if the
        // tracker replaces it during the draw.
        Barcode current = barcode;

        if (current == null) {
            return;
        }


        // Draws a fill rect for the barcode
        RectF fillRect = new RectF(current.getBoundingBox());
        // When facing is CAMERA_FACING_FRONT, translateX mirrors, so the mapped left can end up
        // greater than the mapped right.
        fillRect.left = translateX(fillRect.left);
        fillRect.top = translateY(fillRect.top);
        fillRect.right = translateX(fillRect.right);
        fillRect.bottom = translateY(fillRect.bottom);
        canvas.drawRect(fillRect, mFillPaint);

        // Draws an outline rect for the barcode
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mStrokePaint);
    }
}
