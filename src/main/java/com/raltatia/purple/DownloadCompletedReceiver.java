package com.raltatia.purple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the download completed broadcast by dismissing the install download dialog, which also
 * clears its pending flag.
 */
final class DownloadCompletedReceiver extends BroadcastReceiver {

    final CardsNewHomeActivity activity;

    DownloadCompletedReceiver(CardsNewHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getIntExtra("extra_response_code", 400);
        // A banner download is not the card being installed, so it leaves the dialog up.
        if (!intent.getBooleanExtra("extra_is_banner", false)) activity.dismissDownloadProgress();
    }
}
