/*
 * Downloads a card from a URL on the IntentService worker thread and reports the outcome. The
 * static helpers pack the URL and flags into intent extras. onHandleIntent calls
 * ApiRequests.downloadCard, stores a banner's referral URL, may post an update notification, then
 * sends a global completion broadcast, a local "intent_filter_pcjsi" broadcast and, on success, a
 * local card-update broadcast. A failed new download can instead open its URL in
 * WebBrowserActivity.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.DownloadResult;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.PurpleNotification;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.purple.WebBrowserActivity;

import java.io.IOException;
import java.net.ConnectException;

public class DLIntentService extends IntentService {
    public static final String TAG = "DLIntentService";

    /**
     * Set from each intent in onHandleIntent and read later by openUrlInBrowser, so it describes
     * only the intent currently being handled.
     */
    private boolean isBanner;

    public DLIntentService() {
        super(DLIntentService.class.getSimpleName());
    }

    /**
     * Banner downloads are always silent, never redirect and carry no card to update.
     */
    public static void downloadBanner(Context context, String url) {
        Intent intent = new Intent(context, DLIntentService.class);
        intent.putExtra("extra_download_url", url);
        intent.putExtra("extra_silence_notifications", true);
        intent.putExtra("extra_redirect", false);
        intent.putExtra("extra_is_banner", true);
        context.startService(intent);
    }

    /**
     * Passes a null card to update, so the download is treated as a new card and is not silenced.
     */
    public static void downloadCardWithRedirect(final Context context, final String url,
                                                final boolean redirect) {
        Log.d(TAG, "downloadCard - 1 - url: " + url);
        downloadCard(context, url, null, redirect, false);
    }

    /**
     * A null cardToUpdate marks a new download; a non-null one is sent as a parcelable extra and
     * turns the download into an update.
     */
    public static void downloadCard(Context context, final String url, BaseCard cardToUpdate, boolean redirect, boolean silenceNotifications) {
        Log.d(TAG, "downloadCard - 2 - url: " + url);
        Intent intent = new Intent(context, DLIntentService.class);
        intent.putExtra("extra_download_url", url);
        intent.putExtra("extra_silence_notifications", silenceNotifications);
        intent.putExtra("extra_redirect", redirect);
        intent.putExtra("extra_card_to_update", cardToUpdate);
        context.startService(intent);
    }

    /**
     * Banner downloads never open the browser, even though onHandleIntent already skips the
     * browser for banners.
     */
    private void openUrlInBrowser(final String url) {
        Log.d(TAG, "openUrlInBrowser" + url);

        if (isBanner) {
            return;
        }

        if (url == null) {
            return;
        }

        if (url.isEmpty()) {
            return;
        }

        Log.d(TAG, "openUrlInBrowser - url: " + url);
        Intent intent = new Intent(this, WebBrowserActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // These early returns, like the missing-extras and missing-URL returns below, send no
        // completion broadcast at all.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) return;

        final String url = extras.getString("extra_download_url");

        if (url == null || url.isEmpty()) {
            Log.w(DLIntentService.class.getSimpleName(), "Url for card download not provided. Download canceled.");
            return;
        }

        DownloadResult downloadResult = null;
        final BaseCard cardToUpdate = extras.getParcelable("extra_card_to_update");
        // The defaults apply only to intents built elsewhere, since both static helpers always set
        // these extras.
        final boolean redirect = extras.getBoolean("extra_redirect", true);
        final boolean silenceNotifications
                = extras.getBoolean("extra_silence_notifications", false);
        this.isBanner = extras.getBoolean("extra_is_banner", false);

        //Download the pass
        try {
            // On a Gson parse error downloadResult stays null. No notification or browser follows, and
            // the broadcasts carry no result extras.
            downloadResult = ApiRequests.downloadCard(this, url, cardToUpdate);
        } catch (com.google.gson.JsonParseException exception) {
            exception.printStackTrace();
        } catch (ConnectException exception) {
            exception.printStackTrace();
            // ConnectException is an IOException, so both branches build the same fallback result
            // from the URL and the card to update.
            downloadResult = new DownloadResult(300, "",
                    cardToUpdate, url, cardToUpdate != null, false);
        } catch(IOException exception) {
            exception.printStackTrace();
            downloadResult = new DownloadResult(300, "",
                    cardToUpdate, url, cardToUpdate != null, false);
        }

        // commit writes synchronously, which is acceptable on the worker thread.
        if (isBanner && downloadResult != null && downloadResult.card != null) {
            PreferenceManager.getDefaultSharedPreferences(DLIntentService.this).edit()
                    .putString(getString(R.string.preference_key_banner_referral_url), downloadResult.card.buildReferralUrl()).commit();
        }

        //post notification
        if (cardToUpdate != null && downloadResult != null && downloadResult.card != null
                && !silenceNotifications && downloadResult.responseCode < 400) {

            final PassDatabase db = PassDatabase.getInstance();
            final boolean notifyOfUpdates = Boolean.parseBoolean(db.getCardProperties(cardToUpdate.uniqueId)
                    .getProperty("notification_updates", Boolean.toString(FlavoredProperties.NotificationDefaults.notifyUpdates)));

            if (notifyOfUpdates) {
                CardNotifications cardNotifications = new CardNotifications(this);

                final String title = CardNotifications.getCardNotificationTitle(this, downloadResult.card);
                String message = "";

                if (downloadResult == null) {
                    message = "";
                } else {
                    final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

                    // 304 uses the remote-config text from the "configns:firebase" namespace, and
                    // 200 to 202 use the card's change message. Any other code, for example 204,
                    // leaves the message empty, so nothing is posted.
                    switch (downloadResult.responseCode) {
                        case 304:
                            message = remoteConfig.getString("notification_is_up_to_date", "configns:firebase");
                            break;
                        case 202:
                        case 201:
                        case 200:
                            message = (downloadResult.card == null ? "" : downloadResult.card.changeMessage);
                            break;
                    }
                }

                if (message != null && !message.isEmpty()) {
                    final UniqueCardId cardId = downloadResult.card.uniqueId;

                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(DLIntentService.this);
                    boolean enableBannerNotification = preferences.getBoolean(getString(
                            R.string.preference_key_banner_notification), false);

                    // The notification is suppressed only when the home activity is showing, the
                    // banner preference is off and this card is the current banner card.
                    if (enableBannerNotification || CardHelper.isNotHomeActivity(this)
                            || ((((PurpleApp) getApplicationContext()).getBannerCard() == null)
                            || !((PurpleApp) getApplicationContext()).getBannerCard()
                               .uniqueId.equals(cardId))) {
                        cardNotifications.postNotification(DLIntentService.this, title, message, 99,
                                cardId, PurpleNotification.Category.GENERAL, null,
                                true, true, true);
                    }
                }
            }
        }

        // This global broadcast goes out even when the download failed; its result extras are
        // added only when a result exists.
        Intent newIntent = new Intent();
        newIntent.setAction("intent_filter_dl_completed");
        newIntent.putExtra("extra_is_banner", isBanner);

        if (downloadResult != null) {
            newIntent.putExtra("extra_response_code", downloadResult.responseCode);
            newIntent.putExtra("extra_successful", downloadResult.successful);

            if (downloadResult.card != null) {
                newIntent.putExtra("extra_last_downloaded_card", downloadResult.card);
            }

            if (downloadResult.url != null) {
                newIntent.putExtra("extra_download_url", downloadResult.url);
            }
        }

        sendBroadcast(newIntent);

        // Local in-process broadcast routed by its "receiver_intent_filter_action" extra, the same
        // pattern GCMIntentService.broadcastGcmPayload uses.
        Intent pcjsiIntent = new Intent();
        pcjsiIntent.setAction("intent_filter_pcjsi");
        pcjsiIntent.putExtra("receiver_intent_filter_action", "action_pcjsi_dl_completed");

        if (downloadResult != null && downloadResult.card != null) {
            pcjsiIntent.putExtra("extra_card", downloadResult.card);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(pcjsiIntent);

        // Notify local receivers of the download result
        if (downloadResult != null) {
            if (downloadResult.successful) {
                Intent intentToMain = new Intent();
                intentToMain.setAction("action_card_update");

                // A successful result with code 300 or above, such as 304, still sends the update
                // broadcast, but without a card.
                if (downloadResult.responseCode < 300
                        && downloadResult.card != null)
                    intentToMain.putExtra("card", downloadResult.card);

                LocalBroadcastManager.getInstance(DLIntentService.this).sendBroadcast(intentToMain);
            } else if (!isBanner) {
                // A failed new download opens its URL in the browser once, when redirect is asked for.
                if (redirect && cardToUpdate == null) {
                    openUrlInBrowser(downloadResult.url);
                }
            }
        }
    }
}
