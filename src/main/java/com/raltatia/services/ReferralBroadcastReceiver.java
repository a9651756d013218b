/*
 * Handles the Play Store install-referrer broadcast. It URL-decodes the referrer, pulls out its
 * utm_source value and, if the value starts with "http", saves it under
 * "pref_download_after_genesis" for GenesisIntentService. It also announces locally that a
 * download on install is starting.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltatia.components.CardHelper;
import com.raltatia.components.LocationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferralBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = ReferralBroadcastReceiver.class.getSimpleName();

    private static String getUtmSource(@NonNull final String referrer) {
        if (!referrer.contains("utm_source")) {
            return "";
        } else {
            String refValue = "";
            int offset = referrer.indexOf("utm_source");
            while (offset < referrer.length() && referrer.charAt(offset) != '=') {
                offset++;
            }
            while (++offset < referrer.length() && referrer.charAt(offset) != '&') {
                refValue = refValue + referrer.charAt(offset);
            }
            Log.d(TAG, "onReceive - getValueByTag -value: " + refValue);
            return refValue;
        }
    }

    /**
     * Marks that a download is started on install and broadcasts this locally
     *
     * @param context context
     */
    public static void notifyDownloadingFromReferrer(Context context) {
        // commit writes the flag synchronously, before the local broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("downloading_on_install", true).commit();
        Intent in = new Intent();
        in.setAction("if_downloading_from_referrer");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive - called");
        if (context == null || intent == null || intent.getExtras() == null) {
            Log.e(TAG, "onReceive - Invalid input parameters");
            return;
        }
        CardHelper.logIntentExtras(context, intent);

        // Set for every broadcast that has extras, before the action is checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_time_and_cards_added", true).commit();

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                if (referrer.length() == 0) {
                    return;
                }
                Log.d(TAG, "onReceive - Referrer: " + referrer);
                String decodedReferrer;
                try {
                    decodedReferrer = URLDecoder.decode(referrer, "utf-8");
                } catch (UnsupportedEncodingException ex) {
                    return;
                }
                String downloadUrl = "";
                if (decodedReferrer.contains("utm_source")) {
                    downloadUrl = getUtmSource(decodedReferrer);
                    Log.d(TAG, "onReceive - utmSource: " + downloadUrl);
                }
                // If encoding throws, the decoded utm_source value is kept as it was.
                try {
                    downloadUrl = LocationUtils.encodeIfNeeded(downloadUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "onReceive - Download Url: " + downloadUrl);
                // Only values starting with "http" are stored. Any other referrer leaves the
                // genesis download unset.
                if (downloadUrl.startsWith("http")) {
                    notifyDownloadingFromReferrer(context);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_download_after_genesis", downloadUrl).commit();
                }
            }
        }
    }
}
