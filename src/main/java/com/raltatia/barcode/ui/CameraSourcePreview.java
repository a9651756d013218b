package com.raltatia.barcode.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource on a SurfaceView and tells the overlay the preview
 * size and facing. The camera starts once it is requested and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = CameraSourcePreview.class.getSimpleName();

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable;
    public boolean startRequested;
    public CameraSource cameraSource;
    public GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera when it was requested and the surface is there, then passes the preview
     * size (width and height swapped in portrait) and facing to the overlay.
     */
    public void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
            }
            startRequested = false;
        }
    }

    /**
     * Stops the camera; without a camera source (the external scanner is used) there is nothing to stop.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Lays every child out over the whole view, scaled to the preview's aspect ratio (320x240
     * until the camera has started).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = 320;
        int height = 240;
        if (cameraSource != null && cameraSource.getPreviewSize() != null) {
            width = cameraSource.getPreviewSize().getWidth();
            height = cameraSource.getPreviewSize().getHeight();
        }
        if (isPortraitMode()) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        int childWidth = layoutWidth;
        int childHeight = (int) (((float) layoutWidth / (float) width) * height);
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) height) * width);
        }
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
