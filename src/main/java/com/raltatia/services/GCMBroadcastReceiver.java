/*
 * Forwards incoming GCM broadcasts to GCMIntentService under a wake lock, unless the
 * restrict-background-traffic preference is set or WAKE_LOCK is not granted. In both of those
 * cases the message is dropped.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.raltatia.components.CardHelper;
import com.raltatia.purple.R;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(GCMBroadcastReceiver.class.getSimpleName(), "GCM Received");
        CardHelper.logIntentExtras(context, intent);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean restrictDataUsage = preferences.getBoolean(context.getString(R.string.preference_network_restrict_background_traffic), false);

        if (restrictDataUsage) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The received intent, with all its extras, is retargeted at GCMIntentService; the wake
        // lock stays held until that service calls completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(comp)));
        // Sets the result code on the broadcast, which an ordered broadcast passes along to its
        // later receivers.
        setResultCode(Activity.RESULT_OK);
    }
}
