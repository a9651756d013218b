/*
 * Registered by CardsNewHomeActivity for "if_downloading_from_referrer". Each broadcast asks the
 * activity to show its install download dialog, which appears only if the pending flag is set.
 */
package com.raltatia.purple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class InstallDownloadReceiver extends BroadcastReceiver {

    final CardsNewHomeActivity activity;

    InstallDownloadReceiver(CardsNewHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.showDownloadProgress();
    }
}
