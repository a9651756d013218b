/*
 * Shows the back of a card as HTML in a web view, together with a switch that turns the card's
 * location alerts on or off. The back fields come from the card's parcel when present; otherwise a
 * background task reads them from PassDatabase. On either path backToHtml turns the label and
 * value pairs into markup, and bindCard then colours the layout and wires up the switch. The
 * switch mirrors whether the card has any active geofence. Clicking it inverts the Active flag of
 * each of the card's rows in the Geofences table and asks GEOIntentService to add or remove them.
 * Links tapped in the page open in WebBrowserActivity instead of inside the view.
 */
package com.raltatia.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raltatia.components.BaseCard;
import com.raltatia.components.CardFragmentCallbacks;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.PurpleWebView;
import com.raltatia.components.TriTag;
import com.raltatia.components.WebViewCallbacks;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.R;
import com.raltatia.purple.WebBrowserActivity;
import com.raltatia.services.GEOIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to display the back side of a card
 */

public class CardBackFragment extends android.app.Fragment implements CardFragmentCallbacks {

    public final static String TAG = "CardBackFragment";
    /**
     * webView, card and rootView are set in onCreateView and read later by LoadBackTagsTask and
     * bindCard(BaseCard), so those must run after onCreateView.
     */
    private PurpleWebView webView;
    private BaseCard card;
    private View rootView;

    /**
     * Create a new fragment using the passed card
     * @param card The card whose back side is shown
     */

    public static Fragment newInstance(BaseCard card) {

        Bundle args = new Bundle();
        args.putParcelable("card", card);

        Fragment fragment = new CardBackFragment();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Sets up the view
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is stored before the early returns, so bindCard(BaseCard) has a layout to
        // search even when no card was passed.
        rootView = inflater.inflate(R.layout.fragment_card_back, container, false);

        if (getArguments() == null) {
            Log.d(TAG, "onCreateView - test1");
            return rootView;
        }

        this.card = getArguments().getParcelable("card");

        if (card == null) {
            Log.d(TAG, "onCreateView - test2");
            return rootView;
        }

        webView = (PurpleWebView) rootView.findViewById(R.id.wvCardBack);
        if (webView == null) {
            Log.d(TAG, "onCreateView - test3");
            return rootView;
        }

        // The load callbacks do nothing. shouldOverrideUrl returns true so the web view never
        // navigates itself; each link goes to WebBrowserActivity instead.
        webView.setPurpleExt(new WebViewCallbacks() {
            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadFinished() {

            }

            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                WebBrowserActivity.open(view.getContext(), url);
                return true;
            }
        });

        webView.setHorizontalScrollBarEnabled(false);

        if(card.backFields != null) {

            // With a null base URL, relative links in the markup have nothing to resolve against;
            // the HTML is passed as a UTF-8 string.
            webView.loadDataWithBaseURL(null, backToHtml(card.backFields), "text/html", "utf-8", null);

            //disable scrolling..
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_MOVE events are consumed, so drags cannot scroll the view while
                    // down and up events still reach it and links stay tappable.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            // On this path the card is bound at once; on the database path it is bound only after
            // the task finishes.
            bindCard(rootView, card);

        } else {

            // The card goes to the task as param[0]; the lookup runs off the UI thread.
            LoadBackTagsTask backTagsLoader = new LoadBackTagsTask();
            backTagsLoader.execute(card);

        }

        return rootView;
    }


    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and returns an ArrayList of TriTag or
     * null, and onPostExecute runs on the UI thread. As an inner class it reaches the fragment's
     * webView, rootView and card fields directly.
     */
    final class LoadBackTagsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] param) {

            BaseCard card = null;
            if(param != null && param.length > 0) {
                card = (BaseCard) param[0];
            }

            ArrayList<TriTag> backFields = null;

            // With no card the result stays null, and onPostExecute then does nothing.
            if(card != null)
                backFields = PassDatabase.getInstance().getBackFields(card.uniqueId);

            return backFields;

        }

        @Override
        protected void onPostExecute(Object rawResult) {

            ArrayList<TriTag> result = (ArrayList<TriTag>) rawResult;

            super.onPostExecute(result);

            // A null result leaves the page blank and the location switch unwired.
            if (result != null) {
                webView.loadDataWithBaseURL(null, backToHtml(result), "text/html", "utf-8", null);

                //disable scrolling..
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        return event.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });

                // This card is the fragment's field, not the task's local variable.
                bindCard(rootView, card);
            }

        }
    }

    /**
     * Each tag becomes its upper-cased label in bold, a line break, its value, a line break and a
     * thin grey rule. Label and value are HTML-escaped first, so markup in pass data shows as
     * text, and newlines are then turned into <br>. For example, label "terms" with value "a<b\nc"
     * gives <b>TERMS</b><br>a&lt;b<br>c<br> followed by the rule. String.valueOf turns a null
     * value into "null". A null or empty list gives "".
     */
    private static String backToHtml(List<TriTag> tagList) {

        String backFields = "";

        if(tagList != null) {

            for (TriTag eachTag : tagList) {
                backFields += "<b>" + TextUtils.htmlEncode(eachTag.getLabel().toUpperCase()) + "</b>" + "<br>"
                        + TextUtils.htmlEncode(String.valueOf(eachTag.getValue())) + "<br><hr size='1' color='#cccccc'>";
            }
        }

        if(backFields != null && !backFields.isEmpty())
            backFields = backFields.replace("\n", "<br>");
        else
            backFields = "";

        Log.d(TAG, "backToHtml - html: " + backFields);

        return backFields;
    }

    /**
     * Arguments are read only in onCreateView, so this callback does nothing.
     */
    @Override
    public void applyBundle(Bundle args) {

    }

    /**
     * Binds against the view kept from onCreateView.
     */
    @Override
    public void bindCard(BaseCard card) {

        bindCard(rootView, card);
    }

    /**
     * Colours the back layout and the Locations label from the card, then shows the switch and
     * label only when the card has geofences, leaving their layout visibility alone otherwise. The
     * database lookups here run on the calling thread, which is the UI thread in both callers.
     */
    public final void bindCard(View rootView, final BaseCard card) {

        RelativeLayout backLayout = (RelativeLayout) rootView.findViewById(R.id.cardBackLayout);
        if(backLayout != null) {
            backLayout.setBackgroundColor(BaseCard.parseColor(card.backgroundColor));
        }

        TextView tvLocations = (TextView) rootView.findViewById(R.id.tvLocations);

        if (tvLocations != null) {
            tvLocations.setTextColor(BaseCard.parseColor(card.labelColor));
        }

        final Switch locationToggle = (Switch) rootView.findViewById(R.id.toggleLocations);
        final TextView tvLoc = (TextView) rootView.findViewById(R.id.tvLocations);


        boolean showLoc = false;

        if(card != null) {
            showLoc = PassDatabase.getInstance().hasGeofences(card.uniqueId.serialNumber, card.uniqueId.webServiceUrl);
        }

        if(showLoc) {

            locationToggle.setVisibility(View.VISIBLE);
            tvLoc.setVisibility(View.VISIBLE);

            boolean toOn = false;
            if(card != null && PassDatabase.getInstance().hasActiveGeofences(card.uniqueId.serialNumber, card.uniqueId.webServiceUrl))
                toOn = true;

            // Toggling only when the states differ leaves the switch equal to toOn without setting
            // it twice.
            if(toOn != locationToggle.isChecked())
                locationToggle.toggle();

        }


        // The listener is attached even when the switch stays hidden.
        locationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v == null || card == null)
                    return;

                Switch sLocToggle = (Switch) v;

                // A Switch flips its checked state before the click listener runs, so this is the
                // state the user just chose.
                boolean setActive = false;

                if(sLocToggle != null)
                    setActive = sLocToggle.isChecked();

                PassDatabase db = PassDatabase.getInstance();

                // Selects every geofence row belonging to this card.
                String where = "SerialNumber=? and WebServiceURL=?";
                String[] whereArgs = {
                        String.valueOf(card.uniqueId.serialNumber),
                        String.valueOf(card.uniqueId.webServiceUrl) };

                Cursor cursor = null;

                try {
                    db.open();
                    cursor = PassDatabase.database.query("Geofences",
                            db.geofenceColumns,
                            where,
                            whereArgs,
                            null,
                            null,
                            null);

                    // Each row's flag is inverted on its own, not set from setActive. With one
                    // active and one inactive row, a click leaves them inactive and active.
                    if(cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while(cursor.isAfterLast() == false) {

                            CardGeofence geo = new CardGeofence(cursor);

                            if(geo.active)
                                geo.active = false;
                            else
                                geo.active = true;

                            ContentValues values = PassDatabase.toContentValues(geo);

                            // Active is overwritten with 1 or 0 after toContentValues; with the
                            // column's text affinity it is stored as '1' or '0'.
                            if(geo.active)
                                values.put("Active", 1);
                            else
                                values.put("Active", 0);

                            db.open();
                            // Each update is keyed on Id, the primary key of Geofences, so it
                            // touches exactly one row.
                            PassDatabase.database.update("Geofences", values, "Id=?",
                                    new String[] { String.valueOf(geo.id) });
                            db.close();

                            cursor.moveToNext();
                        }
                    }
                } catch(Exception e) {
                    // A failure stops the loop and is only printed; the rows already updated stay
                    // changed because no transaction wraps them.
                    e.printStackTrace();
                } finally {
                    // The cursor is closed before the database, on success or failure.
                    if(cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }

                // The list is read again after the updates so the service receives the new Active
                // values; the cast assumes getGeofences returns an ArrayList.
                ArrayList<CardGeofence> cardGeofenceList =
                        (ArrayList<CardGeofence>) db.getGeofences(card.uniqueId.serialNumber, card.uniqueId.webServiceUrl);

                // Checked sends add and unchecked sends remove, but only when Google Play Services
                // is available; otherwise the database change stands and only an error is logged.
                if(setActive && LocationUtils.checkGooglePlayServices(getActivity())) {
                    GEOIntentService.startGeofencing(
                            getActivity(),
                            cardGeofenceList,
                            "action_add_geofences");
                } else if(LocationUtils.checkGooglePlayServices(getActivity())) {
                    GEOIntentService.startGeofencing(
                            getActivity(),
                            cardGeofenceList,
                            "action_remove_geofences");
                } else {
                    Log.e(CardBackFragment.this.getClass().getSimpleName(), "Google Play Services unavailable");
                }
            }
        });
    }
}
