/*
 * Starts BLEIntentService only when Bluetooth notifications and BLE scanning are both enabled in
 * preferences, the device runs API 18 (Jelly Bean MR2) or later, and the device reports the
 * Bluetooth LE feature. Otherwise it returns without doing anything.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class BLEBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String TAG = BLEBroadcastReceiver.class.getSimpleName();
        Log.d(TAG, "onReceive");

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences default to false, so scanning stays off until the user turns both on.
        final boolean areNotificationsEnabled = sp.getBoolean("notifications_bluetooth", false);
        final boolean scanEnabled = sp.getBoolean("scan_for_ble", false);

        if(!areNotificationsEnabled || !scanEnabled)
            return;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        final PackageManager packageManager = context.getPackageManager();
        final boolean hasBle = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(hasBle == false) {
            return;
        }

        final Intent serviceIntent = new Intent(context, BLEIntentService.class);
        context.startService(serviceIntent);
    }
}
