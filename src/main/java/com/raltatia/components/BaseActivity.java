/*
 * Abstract base activity that builds its screen from two subclass hooks and routes location
 * permission requests, permission results and activity results. requestLocationPermission either
 * asks the system directly with request code 30 or, throttled by a persisted counter, shows a
 * rationale snackbar on rootView. onRequestPermissionsResult then sends a report or shows the
 * location-disabled dialog, and forwards the grant results to pendingRequest's callback.
 * startForResult records a JsBridge in pendingRequest before launching, and onActivityResult reads
 * it back to start image tasks or to handle image results. An optional drawerToggle receives
 * post-create, configuration and home-button events.
 */
package com.raltatia.components;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.WebActivity;
import com.raltatia.services.ReportIntentService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    public static final String TAG = "BaseActivity";
    /**
     * Set by startForResult and read by onRequestPermissionsResult and onActivityResult; each new
     * startForResult call replaces the previous request.
     */
    public JsBridge pendingRequest;
    /**
     * Result of createContentView in onCreate; the rationale snackbar and the location-disabled
     * dialog are both skipped while it is null.
     */
    private android.view.View rootView;
    /**
     * Not assigned in this class; a subclass that sets it gets drawer syncing, configuration
     * forwarding and home-button handling from the overrides below.
     */
    public android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Throttle backed by the persisted locationPermissionCount, which cycles through 0 to 9.
     * Returns true only when the stored count is 0, then stores count + 1, or 0 when the count is
     * 9. From a fresh install the first call returns true, calls two to ten return false, and the
     * eleventh returns true again, so true comes once per ten calls.
     */
    private boolean shouldContinueWithLocation() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final int locationPermissionCount = preferences.getInt("locationPermissionCount", 0);
        final int limit = 9;
        boolean shouldContinue = locationPermissionCount == 0;

        Log.d(TAG, "continueWithLocationn - count: " + locationPermissionCount);

        SharedPreferences.Editor edit;
        // Resetting at 9 keeps the stored counter inside 0..9 instead of letting it grow.
        if (locationPermissionCount == limit) {
            Log.d(TAG, "continueWithLocation - resetting...");
            edit = preferences.edit().putInt("locationPermissionCount", 0);
        } else {
            edit = preferences.edit().putInt("locationPermissionCount", locationPermissionCount + 1);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate second call already sees the new count.
        edit.apply();

        return shouldContinue;
    }

    protected abstract int getLayoutResId();

    protected abstract android.view.View createContentView();

    /**
     * The request is stored before launching so that the result handlers can reach it when the
     * result comes back.
     */
    public final void startForResult(android.content.Intent intent, JsBridge request, int requestCode) {
        pendingRequest = request;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Called from onRequestPermissionsResult once every permission is granted and location is
     * enabled; subclasses may override it.
     */
    protected void sendReport() {
        ReportIntentService.start(this);
    }

    /**
     * With force the system request with code 30 is made. Otherwise, after the first run, the
     * rationale snackbar is shown at most once per ten calls, and only when rootView is set.
     */
    public final void requestLocationPermission(boolean force) {

        // Captured for the snackbar listener, where this would refer to the listener instead of
        // the activity.
        final Activity activity = this;
        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isFirstRun = sp.getBoolean("firstRun", true);

        // The system dialog is requested directly on first run, on force, or when Android reports
        // that no rationale should be shown; only otherwise does the throttled rationale path run.
        if (isFirstRun || force
                || !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 30);

        } else if (shouldContinueWithLocation()) {

            com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseRemoteConfig = ((PurpleApp) getApplication()).getRemoteConfig();

            if (rootView != null) {

                final String field = "permission_location_rationale";

                // The rationale text is read from Firebase Remote Config under
                // permission_location_rationale.
                String rationale = firebaseRemoteConfig.getString(field, "configns:firebase");
                Snackbar.make(rootView, rationale, Snackbar.LENGTH_LONG).setAction(android.R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // Tapping OK makes the same request with code 30 as the direct path.
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, 30);
                    }
                }).show();
            }
        }
    }

    /**
     * force skips the ten-call throttle; without it the dialog shows at most once per ten calls.
     */
    protected void refreshLocation(boolean force) {
        if (force || shouldContinueWithLocation()) {
            // Even with force, nothing is shown while rootView is null.
            if (rootView != null) {
                CardHelper.showLocationDisabledDialog(this, rootView);
            }
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // createContentView runs only after the layout is set, and its result becomes rootView,
        // which the snackbar and the dialog need.
        setContentView(getLayoutResId());
        rootView = createContentView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Starting at true means an empty grantResults array, as when the request is interrupted,
        // counts as all granted.
        boolean allGranted = true;

        for (int result : grantResults) {
            allGranted = allGranted && result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

        // Runs for every request code, not only 30: with location enabled a report is sent,
        // otherwise the dialog is forced past the throttle.
        if (allGranted) {
            if (LocationUtils.isLocationEnabled(BaseActivity.this)) {
                sendReport();
            } else {
                refreshLocation(true);
            }
        }

        // The raw grantResults reach the JsBridge callback whether or not they were granted.
        if (pendingRequest != null) {
            JsBridge.PermissionCallback callback = pendingRequest.getPermissionCallbacks();
            if (callback != null) {
                callback.onResult(grantResults);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The home button opens or closes the start drawer, unless its lock mode forbids it
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Dispatches on requestCode: 9001 for a barcode scan, the two JsBridge image codes for picking
     * and resizing an image, and 1 for CardHelper's image handling; any other code does nothing
     * beyond the super call. The method is synchronized on the activity.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, android.content.Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        JsBridge jsOperation;
        android.net.Uri imageUri = null;

        switch (requestCode) {

            case 9001:
                // Needs a success status and an Intent that carries the Barcode extra.
                if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // A valid URL opens WebActivity, an invalid non-null one shows the
                    // error_invalid_url toast text from remote config, and a null value does
                    // nothing.
                    String url = barcode.displayValue;
                    // handle valid url
                    if (ApiRequests.isValidUrl(url)) {
                        WebActivity.start(this, url);
                    } else if (url != null) {
                        Toast.makeText(this,
                                com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("error_invalid_url", "configns:firebase"),
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE:
            case JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT:

                if (pendingRequest != null) {

                    jsOperation = pendingRequest;

                    if (data == null) {
                        // A null Intent falls back to a temporary URI that CardHelper builds with
                        // the bridge's hostContext.
                        imageUri = CardHelper.createTempImageUri(jsOperation.hostContext);
                    } else {
                        imageUri = data.getData();
                    }

                    if (imageUri != null) {

                        String imageOptions = null;

                        if (jsOperation.pendingRequests != null) {
                            // The request code picks which pendingRequests entry holds the JSON
                            // options: getAndResizeImage or getAndResizeOrRejectImage.
                            if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE) {
                                imageOptions = jsOperation.pendingRequests.get("getAndResizeImage");
                            } else if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT) {
                                imageOptions = jsOperation.pendingRequests.get("getAndResizeOrRejectImage");
                            }

                            if (imageOptions != null && !imageOptions.isEmpty()) {
                                try {
                                    // Options need callback, width and height; mimetype_thresholds
                                    // is optional. For example
                                    // {"callback":"cb","width":800,"height":600,"mimetype_thresholds":[{"mimetype":"image/png","threshold":100}]}
                                    // gives thresholdMap {image/png=100}, and a later duplicate
                                    // mimetype replaces an earlier one. A missing key or bad JSON
                                    // throws JSONException and no task starts.
                                    JSONObject options = new JSONObject(imageOptions);
                                    String callback = options.getString("callback");
                                    int width = options.getInt("width");
                                    int height = options.getInt("height");

                                    HashMap<String, Integer> thresholdMap = new HashMap<>();

                                    if (options.has("mimetype_thresholds")) {
                                        JSONArray array = options.getJSONArray("mimetype_thresholds");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject threshold = array.getJSONObject(i);
                                            thresholdMap.put(threshold.getString("mimetype"), threshold.getInt("threshold"));
                                        }
                                    }

                                    // The resize code runs ImageCompressTask and the reject
                                    // variant runs ImageSizeCheckTask, both created as inner tasks
                                    // of the bridge with the same arguments.
                                    if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE) {

                                        (jsOperation.new ImageCompressTask(jsOperation.hostContext, callback, imageUri, width, height, thresholdMap)).execute();

                                    } else if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT) {

                                        (jsOperation.new ImageSizeCheckTask(jsOperation.hostContext, callback, imageUri, width, height, thresholdMap)).execute();

                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // With no image URI, the pending options for this request code are removed
                        // from pendingRequests.
                        if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE) {
                            jsOperation.pendingRequests.remove("getAndResizeImage");
                        } else if (requestCode == JsBridge.RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT) {
                            jsOperation.pendingRequests.remove("getAndResizeOrRejectImage");
                        }
                    }
                }
                break;
            case 1:
                // Only RESULT_OK is passed on, together with the current pendingRequest, which may
                // be null here.
                if (resultCode == RESULT_OK) CardHelper.handleImageResult(this, pendingRequest, data);
                break;
        }
    }
}
