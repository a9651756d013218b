// Stand-in for Google Mobile Vision's CameraSource: runs the device camera (android.hardware.Camera)
// with a preview, and hands every NV21 preview frame to its Detector (receiveFrame). Frames are
// processed on the camera's callback thread, one at a time.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final String TAG = "CameraSource";

    private final Object cameraLock = new Object();
    private Context context;
    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private boolean autoFocus;
    private Camera camera;
    private Size previewSize;
    private int frameId;

    private CameraSource() {
    }

    public int getCameraFacing() {
        return facing;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int id = cameraId(facing);
            if (id == -1) {
                throw new IOException("Could not find requested camera.");
            }
            Camera cam = Camera.open(id);
            try {
                Camera.Parameters params = cam.getParameters();
                // Picks by size distance alone; Mobile Vision also pairs each preview size with a
                // picture size of the same aspect ratio.
                Camera.Size size = closestSize(params.getSupportedPreviewSizes(), params.getPreviewSize());
                params.setPreviewSize(size.width, size.height);
                params.setPreviewFormat(ImageFormat.NV21);
                int[] fps = closestFpsRange(params.getSupportedPreviewFpsRange());
                if (fps != null) {
                    params.setPreviewFpsRange(fps[0], fps[1]);
                }
                List<String> focusModes = params.getSupportedFocusModes();
                if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                cam.setParameters(params);
                previewSize = new Size(size.width, size.height);
                cam.setPreviewDisplay(holder);
                // Each frame arrives in a fresh array and is detected on the camera's callback
                // thread. Mobile Vision instead uses setPreviewCallbackWithBuffer buffers and its
                // own processing thread, skipping frames that arrive while one is being detected.
                cam.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera c) {
                        processFrame(data);
                    }
                });
                cam.startPreview();
            } catch (IOException | RuntimeException e) {
                cam.release();
                throw e;
            }
            camera = cam;
            return this;
        }
    }

    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        synchronized (cameraLock) {
            stop();
            detector.release();
        }
    }

    private void processFrame(byte[] data) {
        Size size = previewSize;
        if (data == null || size == null || data.length < size.getWidth() * size.getHeight()) {
            return;
        }
        // No rotation is set on the frame, unlike Mobile Vision, which derives it from the display
        // rotation and camera orientation.
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                .setId(frameId++)
                .setTimestampMillis(SystemClock.elapsedRealtime())
                .build();
        try {
            detector.receiveFrame(frame);
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception thrown from receiver.", e);
        }
    }

    private static int cameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes, Camera.Size fallback) {
        Camera.Size best = fallback;
        if (sizes != null) {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size s : sizes) {
                int diff = Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        int[] best = null;
        if (ranges != null) {
            int wanted = (int) (requestedFps * 1000.0f);
            int bestDiff = Integer.MAX_VALUE;
            for (int[] r : ranges) {
                int diff = Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = r;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            source.context = context;
            source.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            source.requestedFps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
