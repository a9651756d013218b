// Stand-in for Google Mobile Vision's MultiProcessor: gives each detected item id its own Tracker
// (made by the Factory), tells it of updates and of frames that miss it, and ends it (onDone) after
// more than maxGapFrames missing frames.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiProcessor<T> implements Detector.Processor<T> {

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private final Factory<T> factory;
    /**
     * This is fixed at 3. Mobile Vision's MultiProcessor also defaults to 3, but there
     * Builder.setMaxGapFrames can change it.
     */
    private final int maxGapFrames = 3;
    private final Map<Integer, Tracked<T>> trackers = new HashMap<>();

    private static final class Tracked<T> {
        final Tracker<T> tracker;
        int missed;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            seen.add(id);
            Tracked<T> t = trackers.get(id);
            if (t == null) {
                Tracker<T> tracker = factory.create(item);
                if (tracker == null) {
                    continue;
                }
                t = new Tracked<>(tracker);
                trackers.put(id, t);
                tracker.onNewItem(id, item);
            }
            t.missed = 0;
            t.tracker.onUpdate(detections, item);
        }
        for (Iterator<Map.Entry<Integer, Tracked<T>>> it = trackers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Tracked<T>> e = it.next();
            if (seen.contains(e.getKey())) {
                continue;
            }
            Tracked<T> t = e.getValue();
            if (++t.missed > maxGapFrames) {
                it.remove();
                t.tracker.onDone();
            } else {
                t.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (Tracked<T> t : trackers.values()) {
            t.tracker.onDone();
        }
        trackers.clear();
    }

    public static class Builder<T> {
        private final MultiProcessor<T> processor;

        public Builder(Factory<T> factory) {
            if (factory == null) {
                throw new IllegalArgumentException("No factory supplied.");
            }
            processor = new MultiProcessor<>(factory);
        }

        public MultiProcessor<T> build() {
            return processor;
        }
    }
}
