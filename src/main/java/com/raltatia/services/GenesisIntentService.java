/*
 * On first run, reports a genesis call to each distinct server domain listed in resources and then
 * clears the first-run flag. Afterwards it starts DLIntentService with any download URL saved
 * under "pref_download_after_genesis", which ReferralBroadcastReceiver writes, and removes that
 * preference so the download is started once.
 */
package com.raltatia.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatia.components.ApiRequests;
import com.raltatia.purple.R;

import java.util.HashSet;

public class GenesisIntentService extends IntentService {

    public static final String TAG = GenesisIntentService.class.getSimpleName();

    public GenesisIntentService() {
        super(TAG);
    }

    /**
     * The genesis calls to the server is run if the app is run for the first time
     */
    public static void startIfFirstRun(Context context) {
        Log.d(TAG, "runIfNeeded");
        // The default of true means a fresh install, with no stored flag, starts the service.
        boolean firstRun = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstRun", true);
        if (firstRun) {
            Intent intent = new Intent(context, GenesisIntentService.class);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The set skips repeated entries. For the array [a, b, a], genesis is reported to a
            // and b once each.
            HashSet<String> serverDomains = new HashSet<>();
            String[] values = getResources().getStringArray(R.array.serverDomains);
            Log.d(TAG, "size: " + values.length);
            for (int i = 0; i < values.length; ++i) {
                String value = values[i];
                Log.d(TAG, "report genesis to..." + value);
                if (!serverDomains.contains(value)) {
                    ApiRequests.reportGenesis(this, value);
                    serverDomains.add(value);
                }
            }
            // Cleared only after every domain has been reported, so an exception in the loop
            // leaves firstRun true for the next launch.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firstRun", false).apply();
        }

        // Runs even for a null intent, so a pending referral download is still handed off.
        String downloadUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_download_after_genesis", null);
        if (downloadUrl != null) {
            Intent downloadIntent = new Intent(this, DLIntentService.class);
            downloadIntent.putExtra("extra_download_url", downloadUrl);
            startService(downloadIntent);
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("pref_download_after_genesis").apply();
        }
    }
}
