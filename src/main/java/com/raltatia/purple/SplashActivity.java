/*
 * Shows the splash logo, makes sure the shared card list is loaded, starts setup and the first
 * sync when preferences show them pending, and then opens the next screen. The route depends on
 * CardHelper.isNotHomeActivity: one mode starts CardsNewHomeActivity, the other opens
 * CardsActivity with the home card. Two receivers are registered in onStart and removed in onStop;
 * they react to a refresh broadcast and to the local setup_finished broadcast by routing again.
 * remoteConfig and statusText are set in onCreate, before the methods that use them run.
 */
package com.raltatia.purple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatia.components.AppConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.DownloadProgressActivity;
import com.raltatia.services.AdIntentService;
import com.raltatia.services.BLEIntentService;
import com.raltatia.services.GenesisIntentService;
import com.raltatia.services.SetupService;

public class SplashActivity extends DownloadProgressActivity {

    /**
     * Decoded in onCreate and recycled in onDestroy.
     */
    private Bitmap logoBitmap;
    private BroadcastReceiver setupFinishedReceiver;
    private BroadcastReceiver refreshReceiver;
    private TextView statusText;
    /**
     * Set from initRemoteConfig in onCreate; its strings fill statusText.
     */
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_splash;
    }

    // show progress bar for the a card refresh

    @Override
    protected final void registerProgressReceiver(int progressId) {
        // Replaces the base registration. progressId is ignored, and the two receivers are
        // registered instead; syncIfNeeded calls super.registerProgressReceiver when it wants the
        // base progress display.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                // route to the next activity
                if (CardHelper.isNotHomeActivity(context)) {

                    // route to the home screen
                    routeToNextScreen(context);

                    // Only this mode stops the base progress receiver; the else branch leaves it
                    // running.
                    SplashActivity.super.unregisterProgressReceiver();
                } else {

                    // commit writes synchronously, so the firstRun flag is stored before routing
                    // starts.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstRun", true).commit();

                    // route to the home screen
                    routeToNextScreen(context);
                }
            }
        };

        // The action name is prefixed with the package, and this receiver is registered on the
        // context rather than with LocalBroadcastManager, unlike setupFinishedReceiver.
        registerReceiver(refreshReceiver, new IntentFilter(AppConfig.prefixWithPackage(this, "action_refresh_for_sync")));

        setupFinishedReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                // reload cards
                ((PurpleApp) context.getApplicationContext()).reloadCards(true);

                // determine if there are cards after setup
                boolean hasConnection = CardHelper.isNetworkAvailable(context);
                // The cards are reloaded with the write lock because setup may have changed the
                // database and this runs outside lock; the count is read only after the reload.
                boolean cardsPresent = ((PurpleApp) context.getApplicationContext()).getCardCount() > 0;


                // In new-home mode with cards present, routing happens at once and the sync runs
                // without progress. Every other case may show the offline message and then syncs
                // with progress below.
                if (!CardHelper.isNotHomeActivity(context)) {

                    if (cardsPresent) {

                        Log.d(SplashActivity.class.getSimpleName(), "Setup Finished - Cards Present: true");

                        // don't show progress bar, route to home
                        SplashActivity.super.unregisterProgressReceiver();
                        routeToNextScreen(context);

                        syncIfNeeded(false);
                        return;

                    } else{
                        if (!hasConnection) {
                            statusText.setText(remoteConfig.getString("error_network_unavailable", "configns:firebase"));
                            hideLoadingBar();
                        }
                    }
                } else {
                    if (!hasConnection) {
                        statusText.setText(remoteConfig.getString("error_network_unavailable", "configns:firebase"));
                        hideLoadingBar();
                    }
                }

                // kick off the app sync if needed
                syncIfNeeded(true);
            }
        };

        // register a receiver that listens for when setup is finished
        LocalBroadcastManager.getInstance(this).registerReceiver(setupFinishedReceiver, new IntentFilter("setup_finished"));
    }


    @Override
    protected final void unregisterProgressReceiver() {
        // The base unregistration runs first; each receiver is then removed from the same registry
        // it was added to.
        super.unregisterProgressReceiver();

        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }

        if (setupFinishedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(setupFinishedReceiver);
        }
    }

    private void routeToNextScreen(Context context) {

        // hide tvProgress for any subsequent route attempts
        View progressTextView = findViewById(R.id.tvProgress);
        if (progressTextView != null) {
            progressTextView.setVisibility(View.INVISIBLE);
        }

        // In cards mode, nothing opens when the list is empty or no home card is found, so the
        // splash stays up until a receiver routes again.
        if (!CardHelper.isNotHomeActivity(this)) {
            CardsNewHomeActivity.start(this);
        } else {

            // route to cards view, with a particular card selected.
            if (((PurpleApp) context.getApplicationContext()).getCardCount() > 0) {

                BaseCard selectedCard = ((PurpleApp) context.getApplicationContext()).getHomeCard();
                if (selectedCard != null) {
                    CardsActivity.launch(this, selectedCard);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // Stored before runSetupIfNeeded and syncIfNeeded run below, since both read strings from
        // it.
        remoteConfig = ((PurpleApp) getApplication()).initRemoteConfig();


        GenesisIntentService.startIfFirstRun(this);

        // set the status text
        statusText = (TextView) findViewById(R.id.tvStatus);

        // obtain the screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The logo is decoded sampled to a square of the screen width; on a 1080 px wide screen,
        // both bounds are 1080.
        int screenWidth = size.x;

        // get the logo bitmap
        logoBitmap = CardHelper.decodeSampledResource(this, R.drawable.app_splash_logo, screenWidth,
                screenWidth);

        // display the logo
        ImageView logoView = (ImageView) findViewById(R.id.ivLogo);
        if (logoView != null) {
            logoView.setImageBitmap(logoBitmap);
        }

        // make sure the cards are loaded
        ((PurpleApp) getApplicationContext()).ensureCardsLoaded();

        // start the BLE service
        BLEIntentService.start(this);

        // Fetches the registration id off the main thread; the result is not used here.
        new RegistrationIdTask(this).execute();

        // Cards were loaded by ensureCardsLoaded above, and getVisibleCards below relies on that. With
        // visible cards the next screen opens right away, yet setup and a sync with progress still
        // start.
        if (CardHelper.isNotHomeActivity(this)) {

            // there are visible cards, route to the next screen
            if (((PurpleApp) getApplication()).getVisibleCards().size() > 0) {
                routeToNextScreen(this);
            }

            runSetupIfNeeded();
            syncIfNeeded(true);
        } else {

            // In new-home mode, setup starts, then a sync without progress, and the next screen
            // opens whether or not cards exist.
            runSetupIfNeeded();

            // kick off first sync if needed
            syncIfNeeded(false);

            // route to the next screen
            routeToNextScreen(this);
        }
    }

    private void syncIfNeeded(boolean showProgress) {

        Log.d(SplashActivity.class.getSimpleName(), "syncIfNeeded - justInside");

        // check if a sync should be attempted
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Nothing happens until setup is marked complete and while the first sync is still
        // pending. Online, it starts AdIntentService and shows the initializing text; offline, it
        // shows the network error and hides the bar. showProgress decides whether the base
        // progress receiver is registered.
        boolean firstSyncCompleted = sharedPreferences.getBoolean(getString(R.string.preference_key_first_sync_complete), false);
        boolean setupCompleted = sharedPreferences.getBoolean(getString(R.string.preference_key_setup_complete), false);

        if (setupCompleted == true) {
            if (CardHelper.isNetworkAvailable(this) && !firstSyncCompleted) {

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLoadingApp);
                if (progressBar != null) {
                    progressBar.setMax(0);
                }

                statusText.setText(remoteConfig.getString("initializing", "configns:firebase"));
                startService(new Intent(this, AdIntentService.class));
                if (showProgress) {

                    super.registerProgressReceiver(R.id.tvProgress);
                }

            } else if (!CardHelper.isNetworkAvailable(this) && !firstSyncCompleted) {
                statusText.setText(remoteConfig.getString("error_network_unavailable", "configns:firebase"));
                hideLoadingBar();
            }
        }
    }

    private void runSetupIfNeeded() {

        // check if setup is needed
        boolean setupCompleted =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_setup_complete), false);
        // Runs only while the setup-complete preference is false or unset.
        if (!setupCompleted) {

            // setup not complete, display loading bar
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLoadingApp);
            if (progressBar != null) {
                progressBar.setMax(0);
            }
            statusText.setText(remoteConfig.getString("initializing", "configns:firebase"));

            // start the setup service
            SetupService.start(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // bitmap cleanup
        if (logoBitmap != null) {
            // recycle frees the pixel memory now, and the field is cleared so no later code
            // reaches the recycled bitmap.
            logoBitmap.recycle();
        }
        logoBitmap = null;
        System.gc();
    }

    /**
     * Runs CardHelper.getRegistrationId on a background thread, holding the context passed in,
     * which here is the activity.
     */
    private final class RegistrationIdTask extends AsyncTask {
        private final Context appContext;

        public RegistrationIdTask(Context context) {
            appContext = context;
        }

        /**
         * synchronized locks only this task instance, so it does not serialize separate tasks.
         */
        private synchronized Void fetchRegistrationId() {

            CardHelper.getRegistrationId(appContext);
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchRegistrationId();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // register the progress receivers
        registerProgressReceiver(R.id.tvProgress);
    }


    @Override
    protected void onStop() {
        super.onStop();

        // prevent leak
        unregisterProgressReceiver();
    }

    private void hideLoadingBar() {
        // INVISIBLE keeps the bar's layout space, so the surrounding views don't shift.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLoadingApp);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
