/*
 * Static helpers for the app's location handling and file storage. Location data flows through
 * getBestLastLocation: it may start from the fix that saveLocation keeps in default shared
 * preferences and getSavedLocation reads back. It then checks Google Play Services and the fine
 * location permission, picks between the last GPS and network fixes, and saves the winner, so the
 * saved fix and its request time stay current. requestLocationPermission asks for the permission
 * at runtime, optionally behind a snackbar rationale taken from remote config. The file helpers
 * write strings, bytes or PNG bitmaps to a path and delete directory trees; ResourceCache stores
 * its files through the string and byte writers.
 */
package com.raltatia.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocationUtils {

    public static final String TAG = "LocationUtils";

    /*
        Helper class that holds permission request results
     */
    public static final class PermissionStates {
        /**
         * True when a permission request was started, or a rationale snackbar was shown that
         * starts it on tap; the user's answer arrives later through the activity's permission
         * result callback.
         */
        public final boolean mRequesting;
        /**
         * True only when every requested permission was already granted at call time.
         */
        public final boolean mGranted;


        public PermissionStates(boolean requesting, boolean granted) {
            mRequesting = requesting;
            mGranted = granted;
        }


        @Override
        public final String toString() {
            return "PermissionStates{" +
                    "mRequesting=" + mRequesting +
                    ", mGranted=" + mGranted +
                    '}';
        }

    }

    /*
        Check if location permission has been granted and if not then requests it.
     */
    public static PermissionStates requestLocationPermission(final Activity activity, View coordinatorLayoutView) {

        /*
        Invoke runtime permission requests
         */
        final String[] permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

        // The rationale text comes from remote config; an empty string skips the snackbar and
        // requests the permission directly.
        final String locationPermissionRationale = ((PurpleApp)activity.getApplication())
                .getRemoteConfig().getString("permission_location_rationale", "configns:firebase");

        boolean permissionGranted = false;
        boolean permissionRequested = false;

            Log.d(TAG, "requestPermissionIffNeeded - test1");
            if (activity != null) {
                Log.d(TAG, "requestPermissionIffNeeded - test2");
                permissionGranted = true;

                Log.d(TAG, "requestPermissionIffNeeded - test3");
                // Stops at the first missing permission; one missing permission is enough to
                // request the whole set.
                for (String permission : permissions) {
                    // Check if the permission is already available.
                    if (ActivityCompat.checkSelfPermission(activity, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted == false) {
                    Log.d(TAG, "requestPermissionIffNeeded - test4");
                    permissionRequested = true;

                    Log.d(TAG, "requestPermissionIffNeeded - test5");
                    if (!locationPermissionRationale.isEmpty()) {

                        // With a rationale, the request happens only in the click listener passed
                        // to setAction. The snackbar stays until it is dismissed.
                        Snackbar.make(coordinatorLayoutView, locationPermissionRationale, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Request code 30 is the value the activity's
                                        // onRequestPermissionsResult receives for this request.
                                        ActivityCompat.requestPermissions(activity,
                                                permissions,
                                                30);
                                    }
                                }).show();
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                permissions,
                                30);
                    }
                    permissionGranted = false;
                } else {
                    permissionGranted = true;
                }
            }

        // Already granted gives (requested=false, granted=true); a missing permission gives (true,
        // false) at once, before the user has answered.
        return new PermissionStates(permissionRequested, permissionGranted);
    }

    /*
        Writes a string to a file.
     */
    public static File writeStringToFile(String path, String data) throws IOException {
        // A null or empty path or data returns null and writes nothing, so callers must treat null
        // as not written.
        if (path == null || path.isEmpty() || data == null || data.isEmpty()) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }

        file.setReadable(true);
        file.setWritable(true);

        // FileOutputStream without append truncates any old content, and OutputStreamWriter
        // without a charset encodes with the platform default.
        OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(file));

        try {
            fos.write(data);
            fos.flush();
        } finally {
            // Closing in finally releases the file even when write or flush throws; the exception
            // still reaches the caller.
            fos.close();
        }

        return file;
    }

    /**
     * Builds a query fragment carrying the coordinates as URL-encoded JSON, e.g. 48.1, 11.5 gives
     * {"lat":48.1,"long":11.5}, sent as &_icoords=%7B%22lat%22%3A48.1%2C%22long%22%3A11.5%7D.
     */
    public static String getCoordsQuery(double latitude, double longitude) {
        // Zero in either coordinate is treated as no location and yields an empty string, so a
        // point exactly on the equator or prime meridian is dropped as well.
        if (latitude == 0 || longitude == 0) {
            return "";
        }

        JsonObject jCoords = new JsonObject();
        jCoords.addProperty("lat", latitude);
        jCoords.addProperty("long", longitude);

        Log.d("Purple", "getUrlenCoord: " + jCoords.toString());

        try {
            return "&_icoords=" + URLEncoder.encode(jCoords.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only if UTF-8 encoding throws; the parameter is then sent with an empty value.
        return "&_icoords=";
    }

    /*
        Converts the data with HexUtil.fromHex if it consists of letters and digits only.
     */
    public static String encodeIfNeeded(String data) {
        // i is declared outside the loop so its final value shows how far the scan got: it equals
        // the length only if no character failed the test.
        int i = 0;
        for (i = 0; i < data.length(); ++i) {
            char c = data.charAt(i);
            /*
                A-Z: 65 - 90
                a-z: 97 - 122
                0-9: 48 - 57
             */
            if ((c > 64 && c < 91)
                    || (c > 96 && c < 123)
                    || (c > 47 && c < 58)) {
                continue;
            } else {
                break;
            }
        }

        // Every character is an ASCII letter or digit here; an empty string also lands here
        // because the loop never runs.
        if (i == data.length()) {
            return HexUtil.fromHex(data);
        }

        return data;
    }

    /*
        This converts dp unit to equivalent device specific value in pixels.

        @param dp      A value in dp (Device independent pixels).
        @param context The context to use for obtaining display metrics.

        @return        Returns int value in pixels.
    */
    public static int dpToPx(Context context, int dp) {
        // Without a context the dp value is returned unchanged.
        if (context == null) {
            return dp;
        }

        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 10 dp at
        // density 2.75 is 27.5 + 0.5 = 28.0, giving 28 px.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /*
        Saves location related data.

        @param context  An instance of the {@link android.content.Context}.
        @param location An instance of a location.
     */
    public static void saveLocation(Context context, Location location) {
        if (context == null
                || location == null) {
            Log.e(LocationUtils.class.getSimpleName(), "Invalid input parameters");
            return;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // Coordinates are stored as strings because SharedPreferences has no double type;
        // getSavedLocation parses them back with Double.parseDouble.
        SP.edit().putString(context.getString(R.string.preference_key_loc_last_lat),
                Double.toString(location.getLatitude())).commit();

        SP.edit().putString(context.getString(R.string.preference_key_loc_last_long),
                Double.toString(location.getLongitude())).commit();

        // Each value gets its own editor and commit(), so each write blocks until persisted and
        // the four writes are not atomic as a group.
        SP.edit().putLong(context.getString(R.string.preference_key_loc_last_timestamp),
                location.getTime()).commit();

        // The request timestamp records when this save happened, apart from the fix time taken
        // from location.getTime().
        SP.edit().putLong(context.getString(R.string.preference_key_loc_last_request_timestamp),
                System.currentTimeMillis()).commit();
    }

    /*
        Gets saved location.

        @return An instance of Location if location found. Otherwise null.
     */
    public static Location getSavedLocation(Context context) {
        if (context == null) {
            Log.e(LocationUtils.class.getSimpleName(), "Invalid input parameters");
            return null;
        }

        /*
            Search in location preferences.
         */
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys default to "0", which the zero check below turns into a null result.
        double lat = Double.parseDouble(SP.getString(context.getString(R.string.preference_key_loc_last_lat),
                "0"));

        double lng = Double.parseDouble(SP.getString(context.getString(R.string.preference_key_loc_last_long),
                "0"));

        long timestamp = SP.getLong(context.getString(R.string.preference_key_loc_last_timestamp),
                0);

        // Either coordinate being exactly zero counts as no saved location, the same rule
        // getCoordsQuery applies.
        if (lat == 0 || lng == 0) {
            return null;
        }

        // The rebuilt fix has the passive provider and leaves accuracy, altitude, speed, bearing
        // and extras unset, which is exactly what isLocationStale tests for.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(timestamp);

        return location;
    }

    /*
        Checks whether location is stale or not.
     */
    public static boolean isLocationStale(Location location) {
        // A null location is reported as stale.
        if (location == null) {
            Log.e(LocationUtils.class.getSimpleName(), "isLocationStale - Invalid input parameters");
            return true;
        }

        // Stale means the fix looks like one rebuilt by getSavedLocation: passive provider, zero
        // accuracy, altitude, speed and bearing, and no extras. A passive fix with any of these
        // set counts as fresh.
        boolean isLocationStale =
                (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)
                        && 0 == location.getAccuracy()
                        && 0 == location.getAltitude()
                        && 0 == location.getSpeed()
                        && 0 == location.getBearing()
                        && null == location.getExtras()) ? true : false;

        Log.d(LocationUtils.class.getSimpleName(), "isLocationStale"
                + " - mIsLocationStale: "
                + isLocationStale);

        return isLocationStale;
    }

    /*
        Checks whether location sources are enabled or not.
     */
    public static boolean isLocationEnabled(Context context) {
        // Without a LocationManager no provider can be enabled, so the result is false.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }

        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The result is true when either the GPS or the network provider is enabled; with GPS on,
        // the network state is not consulted.
        if (!gpsEnabled) {
            return networkEnabled;
        }
        return true;
    }

    /*
        Checks if device has google play services installed or not.
     */
    public static boolean checkGooglePlayServices(Context context) {
        // Only SUCCESS returns true; the three named failures are logged, and any other result
        // returns false without a log.
        switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)) {
            case ConnectionResult.SUCCESS:
                Log.i(LocationUtils.class.getSimpleName(), "Google Play Services - Success");
                return true;
            case ConnectionResult.SERVICE_MISSING:
                Log.e(LocationUtils.class.getSimpleName(), "Google Play Services - Service missing");
                return false;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Log.e(LocationUtils.class.getSimpleName(), "Google Play Services - Update required");
                return false;
            case ConnectionResult.SERVICE_DISABLED:
                Log.e(LocationUtils.class.getSimpleName(), "Google Play Services - Service disabled");
                return false;
            default:
                return false;
        }
    }

    /**
     * Writes the bitmap as PNG, replacing any existing file; failures are printed and swallowed,
     * so the caller gets no signal of success.
     */
    public static void saveBitmap(Context context, String path, Bitmap bitmap) {
        if (context == null
                || path == null
                || bitmap == null) {
            return;
        }

        Log.d(LocationUtils.class.getSimpleName(), "writeBitmapToFile");

        if (context == null
                || path == null
                || path.isEmpty()
                || bitmap == null) {
            return;
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close is attempted even when compress threw; out stays null if opening the path
            // failed.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
        Writes a data to a file.
     */
    public static void writeBytesToFile(String path, byte[] data) throws IOException {
        // Unlike writeStringToFile, an empty byte array is accepted and leaves a zero-length file.
        if (path == null
                || path.isEmpty()
                || data == null) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }

        file.setReadable(true);
        file.setWritable(true);

        // Opening by path truncates the existing file before writing.
        FileOutputStream fos = new FileOutputStream(path);

        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
    }


    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories; delete results are not checked.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }

        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }


    /**
     * checkCallingOrSelfPermission grants if either this process or the calling IPC process holds
     * the permission.
     */
    public static boolean hasPermission(Context context, String permission, boolean showMessage) {
        boolean hasPermission = false;

        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }

        if (!hasPermission) {
            Log.i(context.getClass().getSimpleName(), "Manifest lacks permission: " + permission);

            if (showMessage) {
                // The toast needs both showMessage and an Activity context; its text comes from
                // remote config.
                if (context instanceof Activity) {
                    Toast.makeText(context,
                            ((PurpleApp)context.getApplicationContext())
                                    .getRemoteConfig().getString("permission_not_present", "configns:firebase"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        return hasPermission;
    }

    /**
     * Returns the better of the last GPS and network fixes and saves it. The early exits for no
     * Play Services or no fine location permission return the saved fix when fromPreferences is
     * set, else null, and save nothing.
     */
    public static Location getBestLastLocation(Context context, boolean fromPreferences) {
        /*
            If fromPreferences then look for locations in shared preferences.
         */
        Location location = fromPreferences ? getSavedLocation(context) : null;

        /*
            Check if Google Play Services exist on the device.
         */
        if (!checkGooglePlayServices(context)) {
            return location;
        }

        if (!hasPermission(context, context.getString(R.string.permission_access_fine_location), false)) {
            Log.e(LocationUtils.class.getSimpleName(), "Manifest lacks permission: ACCESS_FINE_LOCATION");
            return location;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager the result is null even if a saved fix was loaded.
        if (locationManager == null) {
            return null;
        }

        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // With only one provider fix, that fix is used; with neither, the saved fix or null is
        // kept and, if present, saved again below.
        if (locationGPS == null || locationNet == null) {
            if (locationGPS == null) {
                if (locationNet != null) {
                    location = locationNet;
                }
            } else {
                location = locationGPS;
            }
        } else {
            /*
                Decide whether the network location is better than the GPS location,
                based on its age (two minutes threshold) and its accuracy.
             */
            boolean useNetwork = true;

            // A positive timeDelta means the network fix is newer. Beyond two minutes either way,
            // age alone decides: network 180000 ms newer wins, 180000 ms older loses.
            long timeDelta = locationNet.getTime() - locationGPS.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            if (!isSignificantlyNewer) {
                if (isSignificantlyOlder) {
                    useNetwork = false;
                } else {
                    // Accuracy is a radius in metres, so a positive delta means the network fix is
                    // less accurate; the int cast drops fractions, so 0.4 m worse counts as equal.
                    int accuracyDelta = (int) (locationNet.getAccuracy() - locationGPS.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    String netProvider = locationNet.getProvider();
                    String gpsProvider = locationGPS.getProvider();
                    boolean isFromSameProvider = netProvider == null
                            ? gpsProvider == null
                            : netProvider.equals(gpsProvider);

                    // Within two minutes, the network fix is kept if it is more accurate, or newer
                    // and not less accurate, or newer, at most 200 m less accurate and from the
                    // same provider. Example: network 60 s newer, 50 m against 10 m, providers
                    // "network" and "gps": delta 40, less accurate, providers differ, so GPS is
                    // used.
                    if (!isMoreAccurate
                            && (!isNewer || isLessAccurate)
                            && (!isNewer || isSignificantlyLessAccurate || !isFromSameProvider)) {
                        useNetwork = false;
                    }
                }
            }

            if (useNetwork) {
                location = locationNet;
            } else {
                location = locationGPS;
            }
        }

        // Saving here also refreshes the saved request timestamp, so the next fromPreferences call
        // starts from this fix.
        if (location != null) {
            saveLocation(context, location);
        }

        return location;
    }

}
