/*
 * Runs one sync with the server on each start and then schedules its own next run through
 * AlarmManager. The request body is a JSON object with the package name, the active ad brand and
 * its expiry, and every stored card. The reply can update the brand and its expiry, start
 * downloads for install URLs, and set app-upgrade flags in shared preferences. The next run is set
 * for the stored brand expiry, for one day ahead if that cannot be parsed, or for ten minutes
 * ahead after a network error. Every run ends by sending a refresh broadcast that carries the
 * scheduled PendingIntent.
 */
package com.raltatia.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.AppConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.UniqueCardId;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdIntentService extends IntentService
{
    public static final String TAG                 = AdIntentService.class.getSimpleName();


    public AdIntentService()
    {
        super(AdIntentService.class.getSimpleName());
    }


    /**
     * Request code 0 and FLAG_UPDATE_CURRENT return the same PendingIntent on every call, so a new
     * alarm replaces any earlier one instead of adding a second. RTC alarms do not wake a sleeping
     * device.
     */
    private static PendingIntent scheduleAlarm(Context context, long timeStamp)
    {
        final Intent intent = new Intent(context, AdIntentService.class);
        final PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, timeStamp, pIntent);
        return pIntent;
    }


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone into epoch milliseconds. It
     * returns -1 when parsing fails.
     */
    @SuppressLint("SimpleDateFormat")
    private static long parseExpiry(String expiry)
    {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = null;
        try {
            result =  format.parse(expiry);
        }
        catch (ParseException e) { e.printStackTrace(); }
        if(null != result)
            return result.getTime();
        return -1;
    }


    @SuppressLint("SimpleDateFormat")
    private static String formatTime(long timeStamp)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(timeStamp);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without both network permissions the service returns before syncing, scheduling another
        // alarm or sending the broadcast.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, which is one day.
        final long oneDayFromNow = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
        final String defaultExpiryDate = formatTime(oneDayFromNow);
        final String expiryDate = sharedPreferences.getString("active_brand_expiry", defaultExpiryDate);
        // The expiry is read before the request is sent, so an expiration saved from this response
        // first affects the alarm on the next run.
        final long expiryTimeStamp = parseExpiry(expiryDate);

        PendingIntent pendingIntent = null;
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final JsonObject root = new JsonObject();
            final JsonObject adBrand = new JsonObject();

            Log.d(AdIntentService.class.getSimpleName(), this.getApplicationInfo().packageName);
            root.addProperty("packageName", this.getApplicationInfo().packageName);
            // When no brand expiry is stored, the body uses the stored "adTimeStamp", or the
            // current time if there is none, in the same date format.
            String expiry = prefs.getString("active_brand_expiry", formatTime(prefs.getLong("adTimeStamp", System.currentTimeMillis())));
            adBrand.addProperty("expiredate", expiry);
            String brand = prefs.getString("active_brand", getString(R.string.app_brand));
            adBrand.addProperty("name", brand);
            root.add("adbrand", adBrand);
            final JsonArray jsonCards = new JsonArray();
            final ArrayList<BaseCard> cards = ((PurpleApp)this.getApplicationContext()).getAllCards();
            for(BaseCard card : cards)
                jsonCards.add(card.toJson());
            root.add("cards", jsonCards);
            String json = root.toString();

            String manifestJson = null;
            HttpURLConnection connection = null;
            if(json != null) {
                // The timeout preference is in seconds. The default of 45 becomes 45,000 ms for
                // both connect and read.
                int timeoutMillis = PreferenceManager.getDefaultSharedPreferences(this).getInt("network_timeout", 45) * 1000;
                manifestJson = "";
                URL url = new URL(ApiRequests.getSyncUrl(this));
                connection = (HttpURLConnection) url.openConnection();
                HttpURLConnection.setFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                OutputStream os = connection.getOutputStream();
                os.write(json.getBytes());
                os.flush();
                int responseCode = connection.getResponseCode();
                Log.d(AdIntentService.class.getSimpleName(), "Response code: " + responseCode);
                // Only status codes below 300 have their body read. Any other status leaves
                // manifestJson empty, and parsing it then fails and is caught below.
                if (responseCode < 300) {
                    InputStreamReader isr = new InputStreamReader((InputStream) connection.getContent());
                    BufferedReader rd = new BufferedReader(isr);
                    String line;
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    while ((line = rd.readLine()) != null)
                        manifestJson += line;
                }
                os.close();
                connection.disconnect();
            }

            // manifestJson stays null only when no request was made.
            if(null == sharedPreferences || manifestJson == null) {

                Log.e(TAG, "handleSyncResponse - Invalid input parameters");

            } else {

                Log.d(TAG, "handleSyncResponse - response JSON: " + manifestJson);

                try {
                    final JSONObject jsonObject = new JSONObject(manifestJson.trim());

                    // Each part of the reply is parsed in its own try block, so a missing
                    // "adbrand", install URLs or "app_upgrade" section does not stop the other
                    // parts from being handled.
                    try
                    {
                        final JSONObject adbrand = jsonObject.getJSONObject("adbrand");
                        String name = adbrand.getString("name");
                        if(null != name && !name.isEmpty())
                            sharedPreferences.edit().putString("active_brand", name).commit();
                        String expiration = adbrand.getString("expiration");
                        if(null != expiration) {
                            // An empty expiration is replaced by one day from now, so the next run
                            // computes a real alarm time.
                            if(expiration.isEmpty())
                                expiration = formatTime(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
                            sharedPreferences.edit().putString("active_brand_expiry", expiration).commit();
                        }
                    }
                    catch(JSONException e) { /* missing or invalid brand info is ignored */ }


                    try {
                        final HashMap<String, String> downloadUrls = ((PurpleApp) this.getApplicationContext()).getCardStore(this).syncQueryParameters;
                        final ArrayList<UniqueCardId> cardIds = ApiRequests.parseInstallUrls(this, manifestJson, downloadUrls);
                        // When the reply names cards to install, the downloading-on-install flag
                        // is set and the referrer receiver is notified before the downloads begin.
                        if(cardIds.size() > 0) {
                            sharedPreferences.edit().putBoolean("downloading_on_install", true).apply();
                            ReferralBroadcastReceiver.notifyDownloadingFromReferrer(this);
                            ApiRequests.downloadFromUrls(this, cardIds, null);
                        }
                    }
                    catch(IOException e) { e.printStackTrace(); }

                    try {
                        final JSONObject appUpgradeObj = jsonObject.getJSONObject("app_upgrade");
                        final boolean upgradeAvailable = appUpgradeObj.getBoolean("upgrade_available");
                        sharedPreferences.edit().putBoolean("upgrade_available", upgradeAvailable).commit();
                        final boolean mandatory = appUpgradeObj.getBoolean("mandatory");
                        sharedPreferences.edit().putBoolean("mandatory", mandatory).commit();
                    } catch(JSONException e)
                    { e.printStackTrace(); }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            // A stored expiry that cannot be parsed (-1) falls back to one day from now.
            pendingIntent = scheduleAlarm(this, (expiryTimeStamp == -1) ? oneDayFromNow : expiryTimeStamp);
        }
        catch(IOException e) {
            e.printStackTrace();
            // If the sync request failed retry in 10 minutes
            final long tenMinutesFromNow = System.currentTimeMillis() + 1000 * 60 * 10;
            pendingIntent = scheduleAlarm(this, tenMinutesFromNow);
        }

        // Marked after both a completed sync and a failed request. Only the permission check above
        // returns without it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(this.getString(R.string.preference_key_first_sync_complete), true).commit();

        final Intent refreshIntent = new Intent();
        refreshIntent.setAction(AppConfig.prefixWithPackage(this, "action_refresh_for_sync"));
        refreshIntent.putExtra("extra_was_sync_successful", true);
        // The broadcast carries the PendingIntent of the alarm just set, so receivers get a handle
        // to the next scheduled sync.
        refreshIntent.putExtra("extra_reschedule_pending_intent", pendingIntent);
        this.sendBroadcast(refreshIntent);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the install-download flag when the service ends, so it stays set only while a
        // sync run is active.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("downloading_on_install", false).apply();
    }
}
