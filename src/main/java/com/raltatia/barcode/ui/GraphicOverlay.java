package com.raltatia.barcode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a set of custom graphics overlaid on top of an associated camera preview.
 * Supports scaling and mirroring of the graphics relative to the camera's preview properties:
 * detection items are expressed in terms of the preview size, scaled up to the view size, and
 * mirrored in the case of the front-facing camera.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards graphics, firstGraphic, the preview size and facing; public so trackers can change
     * graphics under the same lock.
     */
    public final Object lock = new Object();
    public final Set<T> graphics = new HashSet<>();
    public T firstGraphic;
    /**
     * Stay 0 until setCameraInfo; while either is 0 the scales are not recomputed.
     */
    private int previewWidth, previewHeight;
    private float widthScale = 1.0f, heightScale = 1.0f;
    /**
     * translateX mirrors only when this is CAMERA_FACING_FRONT.
     */
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform image
     * coordinates later.
     */
    public final void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public final void removeGraphic(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
            if (firstGraphic != null) {
                if (firstGraphic.equals(graphic)) {
                    firstGraphic = null;
                }
            }
        }
        postInvalidate();
    }

    /**
     * Returns the first graphic added to the overlay, or null if there is none.
     */
    public T getFirstGraphic() {
        synchronized (lock) {
            return firstGraphic;
        }
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Example: preview 1280x720 on a 1920x1080 canvas gives widthScale 1.5 and heightScale
            // 1.5. Without a preview size the scales keep their last values, 1.0 at first.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScale = canvas.getWidth() / (float) previewWidth;
                heightScale = canvas.getHeight() / (float) previewHeight;
            }

            // Drawing under the lock keeps the set from changing mid-iteration; a HashSet gives no
            // fixed draw order.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element.
     */
    public abstract static class Graphic {
        public final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.  Drawing should use {@link #translateX(float)}
         * and {@link #translateY(float)} to convert from the preview's coordinate system to the
         * view coordinate system.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Called from draw(), which onDraw runs under lock, so the scale matches the one just
         * computed.
         */
        private float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }

        public final float translateX(float x) {
            // Front-facing camera: mirror horizontally
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // Example: view width 1080, widthScale 1.5, x 100 gives 1080 - 150 = 930.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Y is scaled only, never mirrored.
         */
        public final float translateY(float y) {
            return y * overlay.heightScale;
        }

    }
}
