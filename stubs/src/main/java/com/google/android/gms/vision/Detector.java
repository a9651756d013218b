// Stand-in for Google Mobile Vision's Detector: finds items in a Frame (detect) and, for a stream
// of frames (receiveFrame, fed by a CameraSource), hands each frame's detections to its Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private final Object processorLock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        synchronized (processorLock) {
            if (processor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<>(items, frame.getMetadata(), isOperational()));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;
        private final Frame.Metadata metadata;
        private final boolean operational;

        public Detections(SparseArray<T> items, Frame.Metadata metadata, boolean operational) {
            this.items = items;
            this.metadata = metadata;
            this.operational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }

        public Frame.Metadata getFrameMetadata() {
            return metadata;
        }

        public boolean detectorIsOperational() {
            return operational;
        }
    }
}
