/*
 * Shows a map in a fragment. It draws a circle of adjustable radius around a given location and
 * plots markers for a list of MarketEntry objects. The factory methods store the location, radius
 * or dataset in the arguments Bundle. onCreate reads these, plus a zoom level and a radius step.
 * onCreateView inflates the layout, wires the radius buttons and requests the map. onMapReady then
 * draws the circle and plots the dataset. The plus and minus buttons call changeRadius, which
 * resizes the circle and hides or re-adds markers by distance. markerEntries links each marker to
 * its entry so an info-window tap can open MarketEntryActivity.
 */
package com.raltatia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.MarketEntry;
import com.raltatia.components.ThumbnailProvider;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.CardHelper;
import com.raltatia.purple.MarketEntryActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own click, camera-change, info-window and map-ready listener, so every map and
 * button callback lands in this class.
 */
public class MarketMapFragment extends Fragment implements
    View.OnClickListener,
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnInfoWindowClickListener,
    OnMapReadyCallback {

    public static final String TAG = "MarketMapFragment";

    /**
     * Unit suffix appended to the radius label, loaded from resources in onCreateView.
     */
    private String radiusUnit;
    private int radiusFillColor;
    private int primaryColor;

    /**
     * Radius in metres, compared with Location.distanceTo results. Being static, it is shared by
     * every instance, and each onCreate with arguments overwrites it.
     */
    private static int radius;
    /**
     * Step in metres once onCreate has multiplied it by 1000; the initializer value is used only
     * if no arguments were given.
     */
    private static int radiusStep = 5;

    /**
     * Current camera zoom: loaded from preferences, updated on every camera change and reused for
     * each camera move.
     */
    private float zoom = 9;
    /**
     * Maps each marker ever added to its entry. Markers hidden by the radius keep their key here,
     * so entries can be re-plotted later.
     */
    public final ConcurrentHashMap<Marker, MarketEntry> markerEntries = new ConcurrentHashMap<>();

    private MapView mapView;
    public GoogleMap map;
    public LinearLayout radiusLayout;
    private TextView radiusText;

    private ImageButton decButton;

    private Circle radiusCircle;

    public Location location;

    private List<MarketEntry> dataset;

    private FirebaseRemoteConfig remoteConfig;

    private OnRadiusChangeListener listener;
    private ThumbnailProvider imageCache;

    /**
     * Set only after the MapView has been created without a NullPointerException; the lifecycle
     * forwarders below check it first.
     */
    private boolean mapReady = false;

    /**
     * Interface definition for a callbacks to be invoked when either the radius or map zoom
     * changes.
     */
    public interface OnRadiusChangeListener {

        /**
         * Called when the map zoom has changed.
         */
        void onZoomChanged(float zoom);

        /**
         * Called when the radius has changed.
         */
        void onRadiusChanged(int radius);
    }

    /**
     * Returns null when the entry is null, has no location, or yields no LatLng; callers skip null
     * options.
     */
    private static MarkerOptions createMarkerOptions(MarketEntry marketEntry) {
        MarkerOptions options = null;
        if (marketEntry != null && marketEntry.hasLocation()) {
            LatLng latLng = marketEntry.toLatLng();
            if (latLng != null) {
                // A distance of 2.5 gives "2.5km", so the snippet reads the description, a
                // newline, then "2.5km"; with no distance the second line is empty.
                String distance = marketEntry.distance != null ? Double.toString(marketEntry.distance) + "km" : "";
                String snippet = marketEntry.description + "\n" + distance;
                options = new MarkerOptions()
                        .position(latLng)
                        .title(marketEntry.title)
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

            } else {
                Log.e(TAG, "getMarker - Unable to get LatLng from marketEntry");
            }
        } else {
            Log.e(TAG, "getMarker - Invalid input parameters");
        }
        return options;
    }

    /**
     * Creates a new instance of this fragment to display a map with a circle with a given radius
     * surrounding the location.
     *
     * @param location the target location around which the plotting is centered.
     * @param radius   the radius of the circle drawn around the location.
     * @return a new instance of the {@link MarketMapFragment}.
     */
    public static MarketMapFragment newInstance(Location location, int radius) {
        // No dataset is stored, so onCreateView reads a null dataset and onMapReady plots no
        // markers.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_location", location);
        bundle.putInt("extra_location_radius", radius);
        return MarketMapFragment.withArguments(bundle);
    }

    /**
     * Creates a new instance of this fragment to plot a dataset.
     *
     * @param dataset the dataset to be plotted.
     * @return a new instance of the {@link MarketMapFragment}.
     */
    public static MarketMapFragment newInstanceForDataset(ArrayList<MarketEntry> dataset) {
        // No location is stored and the radius is 0, so drawRadiusCircle logs and returns and
        // plotDataset plots every entry.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("extra_dataset", dataset);
        bundle.putInt("extra_location_radius", 0);
        return MarketMapFragment.withArguments(bundle);
    }

    /**
     * Adds value to the shared radius and refreshes the circle, label, listener and minus button.
     * It then re-checks every known marker against the new radius, but only when a location is
     * set.
     */
    private void changeRadius(int value) {
        radius += value;
        // Clamps to zero, since a negative circle radius has no meaning.
        radius = radius > 0 ? radius : 0;
        if (radiusCircle != null) {
            radiusCircle.setRadius(radius);
        }
        // Integer division drops partial kilometres: 7500 m shows as "7" followed by the unit.
        radiusText.setText(radius / 1000 + radiusUnit);
        if (listener != null) {
            listener.onRadiusChanged(radius);
        }
        boolean decEnabled = true;
        float decAlpha = 1f;
        // A zero radius greys out the minus button at half opacity and disables it.
        if (radius <= 0) {
            decEnabled = false;
            decAlpha = 0.5f;
        }
        decButton.setEnabled(decEnabled);
        decButton.setAlpha(decAlpha);

        if (location != null) {
            for (ConcurrentHashMap.Entry<Marker, MarketEntry> entry : markerEntries.entrySet()) {
                Object markerEntryObj = entry.getValue();
                if (markerEntryObj instanceof MarketEntry) {
                    MarketEntry marketEntry = (MarketEntry) markerEntryObj;

                    Object markerObject = entry.getKey();
                    if (markerObject instanceof Marker) {

                        Marker marker = (Marker) markerObject;
                        // Entries farther than the radius lose their marker from the map but keep
                        // their place in markerEntries, marked as not plotted.
                        if (location.distanceTo(marketEntry.toLocation()) > radius) {
                            if (marker != null) {
                                marker.remove();
                                marketEntry.plotted = false;
                            }
                        } else if (marker != null && !marketEntry.plotted && map != null) {
                            // Replace the marker of an entry that is back inside the radius
                            markerEntries.remove(marker);
                            // A removed Marker cannot be shown again, so a fresh one is created
                            // and registered under the new key.
                            MarkerOptions options = createMarkerOptions(marketEntry);
                            marker = map.addMarker(options);

                            markerEntries.put(marker, marketEntry);
                            marketEntry.plotted = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by both factory methods so the Bundle is attached before the framework can use the
     * fragment.
     */
    private static MarketMapFragment withArguments(Bundle bundle) {
        MarketMapFragment fragment = new MarketMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs after onCreate, which must already have set remoteConfig for the label text below. If
     * map initialisation throws a NullPointerException, mapReady stays false and the MapView never
     * gets lifecycle calls.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view, get references to widgets.
        View rootView = inflater.inflate(R.layout.fragment_purple_map, container, false);

        Resources resources = getResources();
        if (resources != null) {
            radiusUnit = resources.getString(R.string.km);
            radiusFillColor = resources.getColor(R.color.market_location_radius_fill);
            primaryColor = resources.getColor(R.color.primary);
        }

        mapView = (MapView) rootView.findViewById(R.id.mvMap);
        radiusLayout = (LinearLayout) rootView.findViewById(R.id.rlRadius);
        radiusText = (TextView) rootView.findViewById(R.id.tvRadius);
        ImageButton incButton = (ImageButton) rootView.findViewById(R.id.ibIncRadius);
        incButton.setOnClickListener(this);

        decButton = (ImageButton) rootView.findViewById(R.id.ibDecRadius);
        decButton.setOnClickListener(this);

        TextView radiusLabel = (TextView) rootView.findViewById(R.id.tvRadiusLabel);
        radiusLabel.setText(remoteConfig.getString("near_me", "configns:firebase"));

        try {
            MapsInitializer.initialize(getContext());
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
            // getMapAsync returns at once; onMapReady is called later, so map stays null until
            // then.
            mapReady = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Bundle bundle = getArguments();
        // With no arguments the dataset is an empty list; with arguments but no "extra_dataset"
        // key it is null, and onMapReady skips plotting.
        dataset = bundle != null ? bundle.<MarketEntry>getParcelableArrayList("extra_dataset") : new LinkedList<MarketEntry>();

        return rootView;
    }

    /**
     * The host activity may implement either interface. On a ClassCastException the matching field
     * stays null.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnRadiusChangeListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "OnChangeListener unimplemented.");
        }
        try {
            imageCache = (ThumbnailProvider) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "MarketImageCache unimplemented.");
        }
    }

    /**
     * Reads the arguments before the view is built, because onCreateView and onMapReady depend on
     * location, radius, zoom and radiusStep.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteConfig = ((PurpleApp) getActivity().getApplication()).getRemoteConfig();
        Bundle args = getArguments();
        if (args != null) {
            location = args.getParcelable("extra_location");
            radius = args.getInt("extra_location_radius");

            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getActivity());
            zoom = sh.getFloat("pref_map_zoom", zoom);

            boolean overrideStep = sh.getBoolean("pref_override_market_radius", false);

            // The step comes from the override preference or from the server's marketRadius, in
            // kilometres. With the default of 5 it becomes 5000 m after the next line.
            radiusStep = overrideStep ? (int) sh.getLong("pref_override_market_radius_val", 5)
                    : CardHelper.getServer(getActivity()).marketRadius;
            radiusStep = 1000 * radiusStep;
        }
    }

    /**
     * Configures the map, then draws the circle and plots the dataset. Both need the views from
     * onCreateView.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Initialise map settings
        UiSettings uiSettings = map.getUiSettings();
        googleMap.setOnCameraChangeListener(this);

        googleMap.setOnInfoWindowClickListener(this);

        // The my-location layer and button are turned on only when fine location permission is
        // already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);
        }

        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMapToolbarEnabled(true);

        // Add padding at the bottom of the map
        int bottomPadding = LocationUtils.dpToPx(getActivity(), 45);
        googleMap.setPadding(0, 0, 0, bottomPadding);

        // Draw the circle around the location and move the camera to it
        drawRadiusCircle(googleMap, location);

        // If a dataset of MarketEntries is provided, plot markers for it
        if (dataset != null) {
            // This runs after drawRadiusCircle. With localOnly true it moves the camera to the
            // first entry, replacing the move to the location.
            plotDataset(googleMap, dataset, true);
        }
    }

    /**
     * Replaces any previous circle with one at the current radius, updates the label and centres
     * the camera at the current zoom. It must be called after onCreateView because it uses
     * radiusLayout and radiusText.
     */
    public final void drawRadiusCircle(GoogleMap map, Location location) {
        if (map == null || location == null) {
            Log.e(TAG, "plotLocationWithRadius - Invalid input parameters");
            return;
        }

        // Make the layout which contains the circle information visible
        radiusLayout.setVisibility(View.VISIBLE);

        // Draw new circle surrounding the target area
        CircleOptions options = new CircleOptions()
                .center(new LatLng(location.getLatitude(), location.getLongitude()))
                .radius(radius > 0 ? radius : 0.0)
                .fillColor(radiusFillColor)
                .strokeColor(primaryColor)
                .strokeWidth(LocationUtils.dpToPx(getActivity(), 1));

        // Remove existing circle.
        if (radiusCircle != null) {
            radiusCircle.remove();
        }
        radiusCircle = map.addCircle(options);

        // Set radius text label.
        radiusText.setText(radius / 1000 + radiusUnit);

        // Move the camera to the location at the current zoom.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), zoom);
        this.map.moveCamera(cameraUpdate);
    }

    /**
     * Adds markers through the fragment's map field; the map argument is only null-checked.
     * Entries whose options are null are skipped.
     */
    public final void plotDataset(GoogleMap map, List<MarketEntry> dataset, boolean localOnly) {
        if (map == null || dataset == null) {
            String msg = "plotDataset - Invalid input parameters";
            msg += map == null ? "map is null" : "dataset is null";
            Log.e(TAG, msg);
            return;
        }

        // Draw markers for every entry in the dataset
        if (dataset != null) {
            for (MarketEntry entry : dataset) {
                // Add markers but limit them if a radius is present
                MarkerOptions options = createMarkerOptions(entry);
                if (options != null) {
                    if (location != null) {
                        // An entry at or beyond the radius is added, registered and removed at
                        // once. changeRadius can then find it in markerEntries and re-plot it when
                        // the radius grows.
                        if (!(location.distanceTo(entry.toLocation()) < radius)) {
                            Marker marker = this.map.addMarker(options);

                            markerEntries.put(marker, entry);
                            entry.plotted = false;
                            marker.remove();
                            continue;
                        }
                    } else if (location != null) continue;

                    // Reached for entries inside the radius, or for every entry when no location
                    // is set.
                    Marker marker = this.map.addMarker(options);

                    markerEntries.put(marker, entry);
                    entry.plotted = true;
                }
            }
        }

        // If location is set, do not auto-focus on the data set. Otherwise we will override the
        // location camera update.
        if (!localOnly && location != null) {
            // Leaves the camera on the location only when localOnly is false.
            return;
        }

        // Focus on the first entry of the dataset.
        if (dataset.size() > 0) {
            // Centres on the first entry only; an entry without a location leaves the camera
            // unchanged.
            MarketEntry entry = dataset.get(0);
            if (entry != null && entry.hasLocation()) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(entry.toLatLng(), zoom);
                this.map.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Stores the new zoom so later camera moves keep it, and reports it to the host listener.
     */
    @Override
    public final void onCameraChange(CameraPosition cameraPosition) {
        zoom = cameraPosition.zoom;
        if (listener != null) {
            listener.onZoomChanged(zoom);
        }
    }

    /**
     * Finds the entry for the tapped marker and opens its detail screen. Nothing happens when the
     * host is already MarketEntryActivity or the marker is unknown.
     */
    @Override
    public final void onInfoWindowClick(Marker marker) {

        // Short-circuit if the marker map is invalid
        if (markerEntries == null) return;

        // Short-circuit if we are already in the marketEntryActivity
        if (getActivity() instanceof MarketEntryActivity) return;

        MarketEntry entry = markerEntries.get(marker);
        if (entry != null) {
            MarketEntryActivity.launch(getActivity(), entry, imageCache.getThumbnail(entry.id));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Like the other lifecycle overrides, this forwards to the MapView only when it was
        // created successfully.
        if (mapView != null && mapReady) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (mapView != null && mapReady) {
            mapView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null && mapReady) {
            mapView.onPause();
        }
    }

    /**
     * Routes the plus and minus buttons to changeRadius with one step in metres.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibIncRadius:
                changeRadius(radiusStep);
                break;
            case R.id.ibDecRadius:
                // Decreases only when the result stays positive: with a 5000 m step, 10000 becomes
                // 5000, but 5000 is left as is.
                if (radius > radiusStep) {
                    changeRadius(radiusStep * (-1));
                }
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null && mapReady) {
            mapView.onLowMemory();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mapView != null && mapReady) {
            mapView.onDestroy();
        }
    }
}
