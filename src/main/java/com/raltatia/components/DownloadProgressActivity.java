package com.raltatia.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

/* Purpose: Updates a progress text depending on NetworkUtils broadcast messages:
 *   "networkutils_download_completed"
 * A message carrying the extra "networkutils_download_count" tells about the files
 * that need to be downloaded, any other message tells about one completed download.
 */
public abstract class DownloadProgressActivity extends Activity {
    private int completedDownloadCount = 0;
    private int totalDownloadCount = 0;
    private float progress = -1;
    private BroadcastReceiver downloadCompletedReceiver;

    protected abstract int getLayoutId();

    /**
     * At most one receiver is registered; a second call does nothing until
     * unregisterProgressReceiver. textViewId must name a TextView in the current layout.
     */
    protected void registerProgressReceiver(final int textViewId) {
        if (downloadCompletedReceiver != null) {
            return;
        }
        downloadCompletedReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Log.d(getClass().getSimpleName(), "DownloadActivity - onReceive");
                if (context == null || intent == null) {
                    return;
                }
                int newTotalDownloadCount = intent.getIntExtra("networkutils_download_count", -1);
                if (newTotalDownloadCount != -1) {
                    // Counts accumulate, so several announcements of pending files add up to the
                    // total.
                    totalDownloadCount += newTotalDownloadCount;
                }
                // No count given: one download has completed
                else {
                    completedDownloadCount += 1;
                }

                // Just in case we get the broadcast messages out of synch with the download events.
                // Best effort approach.
                if (totalDownloadCount == 0) {
                    totalDownloadCount = 1;
                }

                // Now that we have totalDownloadCount and completedDownloadCount, set the progress:
                float downloadProgress = (float) completedDownloadCount / totalDownloadCount;

                // Update progress text!
                if (progress <= downloadProgress) {
                    TextView tv = findViewById(textViewId);
                    tv.setText(CardHelper.formatPercent(completedDownloadCount, totalDownloadCount));
                    progress = downloadProgress;
                }
            }
        };
        registerReceiver(downloadCompletedReceiver, new IntentFilter("networkutils_download_completed"));
    }

    /**
     * Later calls do nothing once the receiver is cleared.
     */
    protected void unregisterProgressReceiver() {
        if (downloadCompletedReceiver != null) {
            unregisterReceiver(downloadCompletedReceiver);
        }
        downloadCompletedReceiver = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
    }
}
