/*
 * Shows a card's geofences on a Google Map. onCreateView starts GeofenceLoadTask with the card's
 * unique id, and the task reads the geofences from PassDatabase on a worker thread. Its
 * onPostExecute stores the list in the fragment and only then requests the map. onMapReady draws a
 * violet marker and a circle tinted with the card's background colour for each geofence. It then
 * centres the camera at zoom 9 on the user's location, or on the first geofence when no location
 * is known.
 */
package com.raltatia.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import android.support.v4.content.ContextCompat;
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

public class CardMapFragment extends MapFragment implements
    OnMapReadyCallback {


    public final static String TAG = "CardMapFragment";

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

    /**
     * The zoom level is fixed at 9 for both the user's position and the geofence fallback.
     */
    private static void moveCamera(GoogleMap map, LatLng updateWith) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(updateWith, 9.0F));
    }

    /**
     * Initializes the map, adding a marker and a circle for each geofence of the card
     * @param googleMap The Google Map
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (geofences == null) {
            Log.e(TAG, "initMap - Geofences are null");
            return;
        }

        googleMap.setBuildingsEnabled(true);

        // The my-location layer is turned on only with fine location permission; without it no
        // current location is read and the camera falls back to a geofence.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setCompassEnabled(true);
        settings.setMapToolbarEnabled(true);

        Location currLoc = null;

        for (CardGeofence geofence : geofences) {

            LatLng geofenceLatLng = new LatLng(geofence.latitude, geofence.longitude);

            MarkerOptions options = new MarkerOptions();
            options.position(geofenceLatLng);
            options.snippet("(" + geofence.latitude + ", " + geofence.longitude + ")");
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));

            googleMap.addMarker(options);

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(geofenceLatLng);
            // CircleOptions takes the radius in metres.
            circleOptions.radius(geofence.radius);
            // The fill is the background colour (#RRGGBB or rgb(r,g,b)) at alpha 0x50.
            circleOptions.fillColor((BaseCard.parseColor(card.backgroundColor) & 0x00FFFFFF) | 0x50000000);

            // The stroke keeps the colour's parsed alpha. For example, 0xFF3366CC gives an opaque
            // stroke and a fill of 0x503366CC, about 31% opaque.
            circleOptions.strokeColor(BaseCard.parseColor(card.backgroundColor));

            Circle circle = googleMap.addCircle(circleOptions);
            // The width is 1dp converted to pixels and is set on the Circle returned by addCircle.
            float strokeWidth = LocationUtils.dpToPx(getActivity(), 1);

            circle.setStrokeWidth(strokeWidth);
        }

        if (googleMap.isMyLocationEnabled()) {

            // getMyLocation may return null when there is no fix yet, which sends the camera to
            // the geofence fallback.
            currLoc = googleMap.getMyLocation();
        }

        if (currLoc != null) {

            moveCamera(googleMap, new LatLng(currLoc.getLatitude(), currLoc.getLongitude()));

        } else {

            // if not available, go with location of added geofence
            // when multiple geofences just take the first.

            if (geofences.size() > 0) {
                // The first geofence in the order the database returned them.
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

        // A retained fragment keeps its card and geofences fields across configuration changes.
        setRetainInstance(true);

        Bundle args = this.getArguments();

        if(args != null) {

            this.card = args.getParcelable("card");

            if(card!=null) {

                // The map is requested only after the geofences have loaded, so onMapReady normally sees
                // a non-null list.
                GeofenceLoadTask locationLoader = new GeofenceLoadTask(this);
                // The task receives the card's unique id as param[0].
                locationLoader.execute(card.uniqueId);

            }

        }

        // MapFragment builds the map view itself; the map is requested later from the task.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Writes the loaded list into the enclosing fragment's field and uses the weak reference only
     * to request the map.
     */
    private final class GeofenceLoadTask extends AsyncTask {

        private final WeakReference<CardMapFragment> fragmentRef;

        public GeofenceLoadTask(CardMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object doInBackground(Object[] param) {

            UniqueCardId cardId = null;
            // The list is never null; it stays empty when no id is passed.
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

            // The list is stored before getMapAsync so that onMapReady finds it.
            CardMapFragment.this.geofences = geofences;
            CardMapFragment fragment = fragmentRef.get();

            // If the fragment has been collected, no map is requested.
            if (fragment != null) {
                // request the map; onMapReady is called once it is ready
                fragment.getMapAsync(fragment);
            }

        }
    }

}
