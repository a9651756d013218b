/*
 * Handles GCM messages forwarded by GCMBroadcastReceiver. The "pt" extra is parsed into a web URL
 * and serial, which identify a stored card. When an "action" extra is present, it picks a per-card
 * notification preference and then forwards the payload as a local broadcast. Without an action,
 * the message triggers card downloads. onHandleIntent wraps all of this so the wake lock is
 * released however the handler exits.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.CardUserConfigStore;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.HexUtil;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;

import java.util.ArrayList;
import java.util.Properties;

public class GCMIntentService extends IntentService {
    public static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(TAG);
    }

    public GCMIntentService(String name) {
        super(name);
    }

    /**
     * One local action is used for every payload; the real target is carried in the
     * "receiver_intent_filter_action" extra for the receiver to dispatch on.
     */
    public static void broadcastGcmPayload(Context context, String receiverIntentFilterAction, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction("intent_filter_pcjsi");
        intent.putExtra("extra_gcm_bundle", bundle);
        intent.putExtra("receiver_intent_filter_action", receiverIntentFilterAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Expects "<hex web URL>_<serial>" with an optional ":<suffix>", so "<hex>_S1:x" and
     * "<hex>_S1" both yield the serial "S1". It returns null for a null payload or one without an
     * underscore.
     */
    public static String[] parseGcmPayload(String payload) {
        if (payload == null) {
            return null;
        }

        String[] parsedPayload = new String[] { "", "" };
        // The limit of 2 splits only at the first underscore, so "h_a_b" keeps "a_b" as the serial
        // part.
        String[] webUrlSerialParts = payload.split("_", 2);

        if (webUrlSerialParts.length < 2) {
            return null;
        }

        try {
            // On a decode failure, the web URL slot keeps its initial empty string instead of
            // making the parse fail.
            parsedPayload[0] = HexUtil.fromHex(webUrlSerialParts[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (webUrlSerialParts[1].contains(":")) {
            webUrlSerialParts = webUrlSerialParts[1].split(":", 2);

            if (webUrlSerialParts.length < 2) {
                return null;
            }
        } else {
            // Copies the whole remainder into slot 0 so the serial is read from the same slot in
            // both branches.
            webUrlSerialParts[0] = webUrlSerialParts[1];
        }

        parsedPayload[1] = webUrlSerialParts[0];

        return parsedPayload;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            handleGcmIntent(intent);
        } finally {
            // Releases the wake lock taken by startWakefulService, on every path.
            if (intent != null) {
                // A null intent has no wake lock to release, which can happen after a sticky
                // restart.
                GCMBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    private void handleGcmIntent(Intent intent) {
        // Permissions are checked before the null-intent check, but both exits still pass through
        // the finally block in onHandleIntent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (intent == null) {
            return;
        }

        Log.d(getClass().getSimpleName(), "onHandleIntent - GCM PAYLOAD BEGIN");
        CardHelper.logIntentExtras(this, intent);
        Log.d(getClass().getSimpleName(), "onHandleIntent - GCM PAYLOAD END");

        final Bundle bundle = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        // "gcm" is the type of an ordinary data message, so other message types and empty bundles
        // are ignored.
        if (bundle != null && !bundle.isEmpty()
                && "gcm".equals(messageType)) {

            String action = bundle.getString("action");
            String cardInfo = bundle.getString("pt");

            if (cardInfo == null) {
                return;
            }

            String[] cardParts = parseGcmPayload(cardInfo);

            if (cardParts == null) {
                return;
            }

            String webUrl = cardParts[0];
            String serial = cardParts[1];

            BaseCard triggerCard = ((PurpleApp) getApplication())
                    .getCardBySerialAndWebUrl(serial, webUrl);

            // An unknown card only logs; it gets no notification, broadcast or download.
            if (triggerCard == null) {
                Log.e(TAG, "performGcmAction - triggerCard is null");
            } else if (action != null) {
                final String title = intent.getStringExtra("title");
                final String message = intent.getStringExtra("message");
                final Bundle extras = intent.getExtras();

                CardHelper.logBundle(TAG, extras);

                final PassDatabase db = PassDatabase.getInstance();
                final Properties preferences = db.getCardProperties(triggerCard.uniqueId);

                // Each action is gated by its own card property, which falls back to the flavor
                // default when unset; unrecognised actions use the updates preference.
                switch (action) {
                    case "message":
                        final boolean notifyOfMessages = Boolean.parseBoolean(preferences
                                .getProperty("notification_messages",
                                      Boolean.toString(FlavoredProperties.NotificationDefaults.notifyMessages)));

                        if (notifyOfMessages) {
                            CardNotifications.showCardNotification(this, triggerCard, title, message, extras);
                        }

                        break;
                    case "loyalty":
                        if (extras != null) {
                            // The whole extras bundle is stored as JSON under "loyalty",
                            // overwriting any earlier value, even when the rewards notification is
                            // turned off.
                            String loyalty = CardHelper.bundleToJson(extras).toString();
                            PreferenceManager.getDefaultSharedPreferences(this).edit()
                                    .putString("loyalty", loyalty)
                                    .commit();
                        }

                        final boolean notifyOfRewards = Boolean.parseBoolean(preferences
                                .getProperty("notification_rewards",
                                      Boolean.toString(FlavoredProperties.NotificationDefaults.notifyRewards)));

                        if (notifyOfRewards) {
                            CardNotifications.showBasicNotification(this, title, message, triggerCard);
                        }

                        break;
                    case "exclusive_offer":
                        final boolean notifyExclusiveOffer = Boolean.parseBoolean(preferences
                                .getProperty("notification_exclusive_offer",
                                        Boolean.toString(FlavoredProperties.NotificationDefaults.notifyExclusiveOffers)));

                        if (notifyExclusiveOffer) {
                            CardNotifications.showBasicNotification(this, title, message, triggerCard);
                        }

                        break;
                    case "announcement":
                        final boolean notifyAnnouncements = Boolean.parseBoolean(preferences
                                .getProperty("notification_announcement",
                                        Boolean.toString(FlavoredProperties.NotificationDefaults.notifyAnnouncements)));

                        if (notifyAnnouncements) {
                            CardNotifications.showBasicNotification(this, title, message, triggerCard);
                        }

                        break;
                    default:
                        final boolean notifyOfUpdates = Boolean.parseBoolean(preferences
                                .getProperty("notification_updates",
                                        Boolean.toString(FlavoredProperties.NotificationDefaults.notifyUpdates)));

                        if (notifyOfUpdates) {
                            CardNotifications.showBasicNotification(this, title, message, triggerCard);
                        }

                        break;
                }

                //Forward the payload to local receivers
                broadcastGcmPayload(this, "action_pcjsi_gcm", extras);
            } else {
                // Away from the home activity, stale cards for the trigger card's first bundle tag
                // are refreshed together with the trigger card, which is added only if it is not
                // already in the list. On the home activity, only the trigger card is downloaded.
                if (CardHelper.isNotHomeActivity(this)) {
                    ArrayList<BaseCard> card2Download = new ArrayList<>();
                    ArrayList<BaseCard> noTagCards = ApiRequests.getStaleCards(this,
                            (triggerCard != null && triggerCard.bundleTags != null && triggerCard.bundleTags.size() > 0
                                    ? triggerCard.bundleTags.get(0)
                                    : null));
                    card2Download.addAll(noTagCards);

                    if (triggerCard != null && !card2Download.contains(triggerCard)) {
                        card2Download.add(triggerCard);
                    }

                    CardUserConfigStore userConfigStore = new CardUserConfigStore(this);

                    for (BaseCard card : card2Download) {
                        // Cards without a stored config are downloaded; only cards whose config
                        // restricts the network are skipped.
                        if (!userConfigStore.containsConfig(card.uniqueId)
                                || !userConfigStore.getConfig(card.uniqueId).restrictNetwork) {
                            CardHelper.downloadPass(this, card, false);
                        }
                    }
                } else if (triggerCard != null) {
                    CardHelper.downloadPass(this, triggerCard,false);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The return value of super is discarded; START_STICKY_COMPATIBILITY asks the system to
        // recreate the service after it is killed, possibly without an intent.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY_COMPATIBILITY;
    }
}
