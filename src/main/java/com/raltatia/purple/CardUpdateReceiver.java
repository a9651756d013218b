/*
 * Refreshes the home card list when a card update broadcast arrives. CardsNewHomeActivity
 * registers it for "action_card_update" from onStart to onStop. The first broadcast creates the
 * list's adapter from the app's visible cards, and later ones only hand that adapter the current
 * visible cards. A broadcast that carries the banner card also makes the activity reload its
 * banner.
 */
package com.raltatia.purple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ListView;

import com.raltatia.components.BaseCard;
import com.raltatia.components.CardListAdapter;

final class CardUpdateReceiver extends BroadcastReceiver {

    final CardsNewHomeActivity activity;

    CardUpdateReceiver(CardsNewHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.e(CardsNewHomeActivity.TAG, "updateUiAfterBroadcast -" +
                    " invalid input parameters");
            return;
        }

        final ListView lv =
                (ListView)activity.findViewById(R.id.homeListView);
        if (lv != null) {
            // set the adapter once, afterwards only update its cards
            if (lv.getAdapter() == null) {
                lv.setAdapter(new CardListAdapter(activity,
                        ((PurpleApp) context.getApplicationContext())
                                .getVisibleCards()));
            } else {
                ((CardListAdapter) lv.getAdapter())
                        .setCards(((PurpleApp) context.getApplicationContext())
                                .getVisibleCards());
            }

            // The "card" extra is the card that changed. Only a change to the app's current banner
            // card reloads the banner web view. A missing extra reloads nothing.
            BaseCard banner =
                    intent.getParcelableExtra("card");
            if (banner != null &&
                    banner.equals(((PurpleApp) context.getApplicationContext())
                            .getBannerCard()))
                activity.loadBanner();
        }
    }
}
