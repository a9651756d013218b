/*
 * Sends delayed HTTP requests kept in HttpDelayedQueue. It runs either for a single record when
 * its retry alarm fires or for the whole queue when the network comes back. In both paths a
 * response code from 500 to 505 keeps the record queued, and any other code removes it.
 * Whole-queue runs hold the application file write lock while sending and saving.
 */
package com.raltatia.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.raltatia.components.HttpDelayedQueue;
import com.raltatia.components.HttpQueueRecord;
import com.raltatia.purple.PurpleApp;

import java.util.LinkedList;

/**
 * Processes the queue of delayed HTTP requests
 */
public class HttpQueueIntentService extends IntentService {

    public HttpQueueIntentService() {
        super(HttpQueueIntentService.class.getSimpleName());
    }

    /**
     * NetworkBroadcastReceiver calls this once connectivity returns. The intent carries no record,
     * which selects the whole-queue path.
     */
    public static void startQueueProcessing(Context context) {
        if (context == null) {
            Log.e(HttpQueueIntentService.class.getSimpleName(), "Invalid input parameters");
            return;
        }
        Intent intent = new Intent(context, HttpQueueIntentService.class);
        context.startService(intent);
    }

    /**
     * initialDelay is in milliseconds and must be at least 1. Using the record's pendingIntentId
     * as the request code gives each record its own alarm, and rescheduling the same record
     * replaces that record's alarm. ELAPSED_REALTIME is not affected by wall-clock changes and
     * does not wake the device.
     */
    public static void scheduleRetry(Context context, HttpQueueRecord request, long initialDelay) {
        if (context == null || request == null || initialDelay < 1) {
            Log.e(HttpQueueIntentService.class.getSimpleName(), "Invalid input parameters");
            return;
        }
        Intent intent = new Intent(context, HttpQueueIntentService.class);
        intent.putExtra("extra_http_queue_record", request);
        PendingIntent pi = PendingIntent.getService(context, request.pendingIntentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, pi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(HttpDelayedQueue.class.getSimpleName(), "onHandleIntent");
        HttpDelayedQueue httpQueue = new HttpDelayedQueue(this);
        if (httpQueue.isEmpty()) {
            return;
        }

        HttpQueueRecord record = (HttpQueueRecord) intent.getSerializableExtra("extra_http_queue_record");
        if (record != null) {
            // The alarm carries a copy: the stored entry is sent, and kept only for a server error
            record = httpQueue.findRecordById(record.id);
            if (record != null) {
                record.connect(this);
                // For example, a 503 keeps the record for a later retry, while a 200 or a 404
                // removes it.
                if (record.result.responseCode < 500 || record.result.responseCode > 505) {
                    httpQueue.queue.remove(record);
                }
                httpQueue.save(this, true);
            }
            return;
        }

        // only called after network is available

        if (httpQueue.isEmpty()) {
            Log.e(HttpDelayedQueue.class.getSimpleName(), "processQueue - invalid input or queue is empty");
            return;
        }
        ((PurpleApp) getApplicationContext()).getFileLock().writeLock().lock();
        LinkedList<HttpQueueRecord> mRecordsToRemove = new LinkedList<>();

        // Records never tried are sent now. Records that already have a result are kept only if
        // their code is from 500 to 505.
        for (HttpQueueRecord uploadRequest : httpQueue.queue) {
            if (uploadRequest.result == null) { // if not attempted try now
                uploadRequest.connect(this);
                if (uploadRequest.result.responseCode >= 500 && uploadRequest.result.responseCode <= 505) {
                    continue; // server error, so don't remove from queue; try later
                }
            } else if (uploadRequest.result == null || uploadRequest.result.responseCode >= 500 && uploadRequest.result.responseCode <= 505) {
                continue; // server error, so don't remove from queue; try later
            }
            // request is likely complete so remove from the queue
            mRecordsToRemove.add(uploadRequest);
        }
        Log.d(HttpQueueIntentService.class.getSimpleName(), "processQueue - queue.size before removal: " + httpQueue.size());
        Log.d(HttpQueueIntentService.class.getSimpleName(), "processQueue - mRecordsToRemove.size: " + mRecordsToRemove.size());
        // Removal happens after the loop because removing from the queue while iterating over it
        // would throw ConcurrentModificationException.
        httpQueue.queue.removeAll(mRecordsToRemove);
        httpQueue.save(this, false);
        Log.d(HttpQueueIntentService.class.getSimpleName(), "processQueue - queue.size before removal: " + httpQueue.size());
        ((PurpleApp) getApplicationContext()).getFileLock().writeLock().unlock();
    }
}
