package com.raltatia.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * A fragment that shows a Google Map.
 *
 */

public class CardMapFragment extends com.google.android.gms.maps.d implements
    com.google.android.gms.maps.f {


    public final static String TAG = "e";

    private BaseCard card;
    private LinkedList<CardGeofence> geofences;

    /**
     * Instantiates a new fragment using the provided card
     * @param card The card thats info will be displayed
     * @return A New Instance of CardMapFragment
     */

    public static CardMapFragment newInstance(BaseCard card) {

        Bundle args = new Bundle();
        args.putParcelable("card", card);

        CardMapFragment fragment = new CardMapFragment();
        fragment.setArguments(args);

        return fragment;

    }

    private static void moveCamera(com.google.android.gms.maps.c_2 map, LatLng updateWith) {
        map.a(com.google.android.gms.maps.b_2.a(updateWith, 9.0F));
    }

    /**
     * Initializes the map, adding a marker and a circle for each geofence of the card
     * @param googleMap The Google Map
     */

    @Override
    public void a(com.google.android.gms.maps.c_2 googleMap) {

        // geofences is filled only by GeofenceLoadTask. A callback that comes earlier logs the
        // problem and draws nothing.
        if (geofences == null) {
            Log.e(TAG, "initMap - Geofences are null");
            return;
        }

        try {
            googleMap.a.d(true);
        } catch (RemoteException e) {
            throw new com.google.android.gms.maps.model.e(e);
        }

        // The call below runs only when fine-location permission has been granted.
        if (android.support.v4.b.a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.b();
        }

        com.google.android.gms.maps.g settings = googleMap.d();
        settings.a();
        settings.c();
        settings.b();
        settings.d();

        Location currLoc = null;

        for (CardGeofence geofence : geofences) {

            LatLng geofenceLatLng = new LatLng(geofence.latitude, geofence.longitude);

            MarkerOptions options = new MarkerOptions();
            options.a(geofenceLatLng);
            // The marker text is the raw coordinate pair, e.g. "(52.5, 13.4)".
            options.d = "(" + geofence.latitude + ", " + geofence.longitude + ")";
            options.e = com.google.android.gms.maps.model.b_2.a(270.0f);

            googleMap.a(options);

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.b = geofenceLatLng;
            circleOptions.c = geofence.radius;
            // "#50" is put in front of the colour's hex digits: "#ff0000" becomes "#50ff0000".
            // Only a six-digit colour yields an eight-digit #AARRGGBB string.
            circleOptions.f = BaseCard.parseColor("#50" + card.backgroundColor.replace("#", ""));

            // Same colour, with no prefix added.
            circleOptions.e = BaseCard.parseColor(card.backgroundColor);

            com.google.android.gms.maps.model.c_2 circle = googleMap.a(circleOptions);
            // 1 dp is converted to pixels, e.g. 3 px at density 3.
            float strokeWidth = LocationUtils.dpToPx(getActivity(), 1);

            try {
                circle.a.a(strokeWidth);
            } catch (RemoteException e) {
                throw new com.google.android.gms.maps.model.e(e);
            }
        }

        if (googleMap.a()) {

            currLoc = googleMap.c();
        }

        if (currLoc != null) {

            moveCamera(googleMap, new LatLng(currLoc.getLatitude(), currLoc.getLongitude()));

        } else {

            // if not available, go with location of added geofence
            // when multiple geofences just take the first.

            if (geofences.size() > 0) {
                CardGeofence geofence = geofences.get(0);

                if (geofence != null) {
                    moveCamera(googleMap, new LatLng(geofence.latitude, geofence.longitude));
                }
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The fragment instance, with its card and geofences, is kept across configuration
        // changes.
        setRetainInstance(true);

        Bundle args = this.getArguments();

        if(args != null) {

            this.card = args.getParcelable("card");

            if(card!=null) {

                // The map is requested only after the geofences have loaded, so a() normally sees
                // a non-null list.
                GeofenceLoadTask locationLoader = new GeofenceLoadTask(this);
                locationLoader.execute(card.uniqueId);

            }

        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    private final class GeofenceLoadTask extends AsyncTask {

        /**
         * Holds this fragment. It is null once the fragment has been collected, and the map
         * request is then skipped.
         */
        private final WeakReference<CardMapFragment> activityRef;

        public GeofenceLoadTask(CardMapFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] param) {

            UniqueCardId cardId = null;
            // The list is always returned, empty when no id was given, so onPostExecute never gets
            // null from here.
            LinkedList<CardGeofence> geofences = new LinkedList<>();

            if(param != null && param.length > 0) {
                cardId = (UniqueCardId) param[0];
            }

            if(cardId != null) {
                geofences.addAll(PassDatabase.getInstance().getGeofences(cardId.serialNumber, cardId.webServiceUrl));
            }

            return geofences;
        }

        @Override
        protected void onPostExecute(Object param) {

            LinkedList<CardGeofence> geofences = (LinkedList<CardGeofence>) param;
            super.onPostExecute(geofences);

            // Stored before the map request so the callback reads the loaded list.
            CardMapFragment.this.geofences = geofences;
            CardMapFragment activity = activityRef.get();

            if (activity != null) {
                // request the map; a() is called once it is ready
                com.google.android.gms.common.internal.b_2.b("getMapAsync must be called on the main thread.");
                com.google.android.gms.maps.d.b_2 adapter = activity.a;

                if (adapter.a != null) {
                    adapter.a.a(activity);
                } else {
                    adapter.e_3.add(activity);
                }
            }

        }
    }

}
