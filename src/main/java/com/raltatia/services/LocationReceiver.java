/*
 * Reacts to a broadcast by getting a location for the report flow. It needs fine location
 * permission and an enabled GPS provider. If a last location is already known, it starts
 * ReportIntentService at once. Otherwise it marks the stored location as stale and asks for a
 * single update delivered to ReportIntentService. It also listens for GPS updates itself until the
 * first fix arrives. That fix is saved, clears the stale flag and is broadcast locally.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltatia.components.LocationUtils;
import com.raltatia.purple.R;

import java.lang.ref.WeakReference;

public class LocationReceiver extends BroadcastReceiver implements LocationListener {
    private static final String TAG = LocationReceiver.class.getSimpleName();

    private LocationManager locationManager;
    /**
     * A weak reference, so the pending location listener does not keep the broadcast context
     * alive.
     */
    private WeakReference<Context> contextRef;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive ");
        contextRef = new WeakReference<>(context);

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // permission is not granted
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without GPS enabled nothing is requested and the stale flag is left unchanged.
        boolean gps_enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps_enabled) return;

        Location lastLocation = LocationUtils.getBestLastLocation(context, false);
        String locationProvider = LocationManager.GPS_PROVIDER;
        if (lastLocation != null) {
            Log.d(TAG, "Location is available");
            ReportIntentService.start(context);
            return;
        } else {
            Log.d(TAG, "Location is unavailable");
            // Minimum time between GPS updates passed to requestLocationUpdates, in milliseconds.
            long freshTimePeriod = 10L * 1000L;  // Milliseconds

            long freshLocationEnd = System.currentTimeMillis() + 2 * freshTimePeriod;
            try {
                Context ctx = contextRef.get();
                // The Criteria subclass sets its requirements in an instance initializer. The
                // single fix goes to the report PendingIntent rather than to this listener.
                if (ctx != null) locationManager.requestSingleUpdate(new Criteria() {
                    {
                        setAccuracy(Criteria.ACCURACY_FINE);
                        setHorizontalAccuracy(Criteria.ACCURACY_LOW);
                        setBearingAccuracy(Criteria.ACCURACY_LOW);
                        setBearingRequired(true);
                    }
                }, ReportIntentService.createReportIntent(ctx));
                // Distance 0 means any fix qualifies. onLocationChanged removes this listener
                // after the first fix, so the request acts once.
                locationManager.requestLocationUpdates(locationProvider, freshTimePeriod, 0, this);
            } catch (SecurityException exc) {
                // ignore security exception
            }
            // Marked stale until onLocationChanged stores a fresh fix and resets the flag.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.preference_key_loc_last_is_stale), true).apply();
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(TAG, "onLocationChanged");

        if (this.contextRef != null) {
            Context context = this.contextRef.get();
            if (context != null) {
                Log.d(TAG, "onLocationChanged - context");
                LocationUtils.saveLocation(context, loc);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putBoolean(context.getString(R.string.preference_key_loc_last_is_stale), false).apply();
                Intent locationChangedIntent = new Intent();
                locationChangedIntent.setAction("if_location_enabled");
                locationChangedIntent.putExtra("extra_location", loc);
                Context ctx = this.contextRef.get();
                if (ctx != null) {
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(locationChangedIntent);
                }
                if (locationManager != null) {
                    try {
                        this.locationManager.removeUpdates(this);
                    } catch (SecurityException exc) {
                        // ignore security exception
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // When a provider comes back, it uses the best last known location, if any, as though it
        // were a new fix.
        Context context = this.contextRef.get();
        if (context != null) {
            Location location = LocationUtils.getBestLastLocation(context, true);
            if (location != null) {
                this.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
