/*
 * A connectivity receiver that is switched on only when there is queued HTTP work waiting. When a
 * connected network is seen, it disables itself and starts whole-queue processing in
 * HttpQueueIntentService.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    /**
     * Enables the component only when it is disabled or in its default state. DONT_KILL_APP keeps
     * the running app alive during the change.
     */
    public static void enableReceiver(Context context) {
        PackageManager p = context.getPackageManager();
        ComponentName cn = new ComponentName(context, NetworkBroadcastReceiver.class);
        if (p.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || p.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            p.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public static void disableReceiver(Context context) {
        PackageManager p = context.getPackageManager();
        ComponentName cn = new ComponentName(context, NetworkBroadcastReceiver.class);
        // Only an explicitly enabled component is disabled; the default state is left as it is.
        if (p.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            p.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            Log.d(getClass().getSimpleName(), "network is available");
            // Disabled before processing starts, so later network changes do not start processing
            // again until enableReceiver is called.
            disableReceiver(context);
            HttpQueueIntentService.startQueueProcessing(context);
        }
    }
}
