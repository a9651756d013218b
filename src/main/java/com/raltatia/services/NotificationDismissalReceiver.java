/*
 * Removes one card notification when the system reports that the user dismissed it, identified by
 * the "id" extra.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltatia.components.CardNotifications;

public class NotificationDismissalReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.d(NotificationDismissalReceiver.class.getSimpleName(), "onReceive");
        // -1 marks a missing id, and in that case nothing is dismissed.
        int id = intent.getIntExtra("id", -1);
        if (id == -1) return;
        CardNotifications notifications = new CardNotifications(context);
        notifications.dismissNotification(context, id);
    }
}
