/*
 * Relays local broadcasts to a WebCardFragment's JS bridge, choosing the case by an action string
 * carried as an extra rather than by the intent's own action. A download-completed action must
 * carry a card, which is announced to the web view as both completed and updated. The two message
 * actions pass their extras bundle on as is, even when it is missing. Any other action is ignored.
 */
package com.raltatia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raltatia.components.BaseCard;

final class CardDownloadReceiver extends BroadcastReceiver {

    final WebCardFragment fragment;

    CardDownloadReceiver(final WebCardFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (context == null) return;
        if (intent == null) return;

        final String action = intent.getStringExtra("receiver_intent_filter_action");
        if (action == null) return;

        if (action.equals("action_pcjsi_dl_completed")) {
            Log.d(WebCardFragment.TAG, "registerBroadcastReceivers - download completed broadcast received");

            final BaseCard card = intent.getParcelableExtra("extra_card");
            if (card == null) return;

            // jsBridge is null before the fragment's onCreateView has found a web view and again
            // after onDestroy, so broadcasts in those windows are dropped.
            if (fragment.jsBridge != null) {
                fragment.jsBridge.notifyDlCompleted(fragment.webView, card);
                fragment.jsBridge.notifyOfUpdate(fragment.webView, card);
            }
        } else if (action.equals("action_pcjsi_gcm") || action.equals("action_ix_message_received")) {
            Log.d(WebCardFragment.TAG, "registerBroadcastReceivers - gcm broadcast received");
            Bundle extrasBundle = intent.getBundleExtra("extra_gcm_bundle");
            if (fragment.jsBridge != null) {
                fragment.jsBridge.passGcmBundle(extrasBundle);
            }
        }
    }
}
