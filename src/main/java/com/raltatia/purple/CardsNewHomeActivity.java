/*
 * Hosts the home screen: a card list fragment, a banner web view for the app's banner card, and a
 * progress dialog shown while a card downloads on install. BaseActivity supplies the layout and
 * root view through getLayoutResId and createContentView. Between onStart and onStop, three
 * receivers connect broadcasts to this activity. Card updates refresh the list and may call
 * loadBanner, an install download signal calls showDownloadProgress, and a completed download
 * calls dismissDownloadProgress. A BitmapCache is created in onCreate or onResume and is cleared
 * or dropped under memory pressure and on destroy.
 */
package com.raltatia.purple;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.raltatia.barcode.BarcodeCaptureActivity;
import com.raltatia.components.BaseActivity;
import com.raltatia.components.BaseCard;
import com.raltatia.components.BitmapCache;
import com.raltatia.components.CardHelper;
import com.raltatia.components.JsBridge;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.PurpleWebView;
import com.raltatia.components.WebViewCallbacks;
import com.raltatia.fragments.CardListFragment;

import java.util.List;

public class CardsNewHomeActivity extends BaseActivity
        implements ExpandableListView.OnChildClickListener, ExpandableListView
        .OnGroupClickListener {

    /**
     * Log tag, also used by CardUpdateReceiver when it gets a null context or intent.
     */
    public static final String TAG = "CardsNewHomeActivity";

    public boolean loading = false;
    public List<BaseCard> cards;
    public boolean isFiltering = false;
    public List<BaseCard> filteredCards;

    /**
     * Becomes null after onDestroy or after onTrimMemory with TRIM_MEMORY_UI_HIDDEN, and onResume
     * creates a new one, so each use checks for null first.
     */
    private BitmapCache cacheManager;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver cardUpdateReceiver;
    private BroadcastReceiver referrerReceiver;
    /**
     * Assigned only by showDownloadProgress. It stays null when no install download was pending,
     * which dismissDownloadProgress checks for.
     */
    private ProgressDialog downloadDialog;
    /**
     * Looked up in onCreate only after loadBanner has already attached its callbacks, so the
     * load-finished callback checks it for null.
     */
    private RelativeLayout bannerLoader;

    public static void start(Context context) {
        Intent starter = new Intent(context, CardsNewHomeActivity.class);
        context.startActivity(starter);
    }

    /**
     * Shows the banner web view and loads the banner card's page into it.
     */
    final void loadBanner() {
        // Runs from onCreate and again from CardUpdateReceiver when the banner card changes, and
        // each call attaches a new JS bridge and new callbacks before loading. Without a banner
        // card or an HTML URI for it, the view is made visible but nothing is loaded.
        PurpleWebView wvBanner = (PurpleWebView)findViewById(R.id.wvBanner);
        if (wvBanner == null) {
            return;
        }

        wvBanner.setVisibility(View.VISIBLE);

        wvBanner.addJavascriptInterface(new JsBridge(this, wvBanner), JsBridge.JS_INTERFACE);
        wvBanner.setPurpleExt(new WebViewCallbacks() {
            @Override
            public void onLoadStarted() {
                // not interested
            }

            // Only the banner card's own files load in this bridged view; any other page opens in
            // the browser, without the bridge.
            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                if (url.startsWith("file://")) {
                    return false;
                }
                // Non-file URLs go to whatever app handles ACTION_VIEW for them. If no app handles
                // the URL, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onLoadFinished() {
                // disable loader
                if (bannerLoader != null)
                    bannerLoader.setVisibility(View.GONE);
            }
        });

        // load banner
        BaseCard bannerCard =
                ((PurpleApp)getApplication()).getBannerCard();
        if (bannerCard == null) {
            return;
        }
        if (bannerCard.getHtmlUri() == null) {
            return;
        }
        wvBanner.loadUrl(bannerCard.getHtmlUri());
    }

    /**
     * Displays a progress dialog while a card is being downloaded on install.
     */
    final void showDownloadProgress() {
        // Firebase
        com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig =
                ((PurpleApp)getApplication()).getRemoteConfig();

        // Runs from onStart and whenever InstallDownloadReceiver fires. Nothing is shown unless
        // the "downloading_on_install" preference is true.
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("downloading_on_install", false)) {
            // reset the flag so the dialog is shown only once
            sp.edit().putBoolean("downloading_on_install", false).commit();

            // An indeterminate spinner with no progress value. Its message text comes from remote
            // config under "downloading_card".
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setMessage
                    (remoteConfig.getString
                            ("downloading_card", "configns:firebase"));
            downloadDialog.setIndeterminate(true);
            downloadDialog.show();
        }
    }

    final void dismissDownloadProgress() {
        // Called by DownloadCompletedReceiver and from onDestroy. It does nothing unless a dialog
        // is showing, so repeated calls only dismiss once.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            // clear the pending download flag
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("downloading_on_install", false)
                    .commit();
        }
    }

    @Override
    protected final void refreshLocation(boolean cardUpdate) {
        super.refreshLocation(cardUpdate);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_cards_new_home;
    }

    @Override
    protected final View createContentView() {
        // Called by BaseActivity.onCreate right after the layout is set, before bannerLoader is found.
        return findViewById(R.id.rlBannerLoader).getRootView();
    }

    @Override
    protected final void sendReport() {
        super.sendReport();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view,
                                int groupPosition, int childPosition, long id) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the theme to provide an action bar, because getSupportActionBar returns null
        // otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        cacheManager = new BitmapCache();

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        // On the first launch the flag is read as true and written as false. Later launches read
        // false and skip the write.
        if (sp.getBoolean("firstRun", true)) {
            sp.edit().putBoolean("firstRun", false).commit();
        }

        // Runs before bannerLoader is assigned on the next line, which is why the banner's
        // load-finished callback guards against a null loader.
        loadBanner();

        bannerLoader = (RelativeLayout)findViewById(R.id.rlBannerLoader);

        // replace rather than add, so the container holds only this new list fragment after the
        // transaction.
        CardListFragment fragment = new CardListFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.rlFragHomeList, fragment).commit();

        // With the fine location permission granted, BaseActivity's refreshLocation runs only when
        // location services are off. Without the permission, the permission is requested instead
        // and no refresh happens here.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            if (!LocationUtils.isLocationEnabled(this)) {
                super.refreshLocation(false);
            }
        } else {
            requestLocationPermission(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cards_new_home, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a still-showing dialog before the reference is dropped, and resets the install
        // download flag in that case.
        dismissDownloadProgress();

        cards = null;
        bannerLoader = null;
        downloadDialog = null;

        // Evicts the cached bitmaps so they can be reclaimed along with the activity.
        if (cacheManager != null) {
            cacheManager.bitmapCache.evictAll();
            cacheManager = null;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view,
                                int groupPosition, long id) {
        // Group 0 opens barcode capture and group 1 opens settings, and any other group does
        // nothing. Returning false leaves expanding and collapsing to the list's default handling.
        switch (groupPosition) {
            case 0:
                CardHelper.startBarcodeCapture(this);
                break;
            case 1:
                ConfigActivity.start(this);
                break;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (cacheManager != null) {
            cacheManager.clearCache();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_scan:
                BarcodeCaptureActivity.startDownloadCard(this);
                break;
            case R.id.ic_actionbar_share_app:
                CardHelper.shareApp(this);
                break;
            case R.id.ic_actionbar_rate_app:
                CardHelper.openStoreLink(this);
                break;
            case R.id.action_settings:
                ConfigActivity.start(this);
                break;
            case R.id.action_email_support:
                CardHelper.emailSupport(this);
                break;
            case R.id.action_profile: // profile, not settings
                WebBrowserActivity.openCustomerProfile(this);
                break;
        }
        // Every item, matched or not, is also passed to the superclass, and its return value
        // decides whether the click counts as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replaces the cache dropped by onTrimMemory(TRIM_MEMORY_UI_HIDDEN) or onDestroy when the
        // screen comes back.
        if (cacheManager == null) {
            cacheManager = new BitmapCache();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The three receivers exist only between onStart and onStop. The download receiver is
        // registered on the activity itself and the other two through LocalBroadcastManager, and
        // onStop must unregister each the same way.
        downloadReceiver = new DownloadCompletedReceiver(this);
        registerReceiver(downloadReceiver, new IntentFilter(
                "intent_filter_dl_completed"));

        cardUpdateReceiver = new CardUpdateReceiver(this);
        android.support.v4.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(cardUpdateReceiver,
                        new IntentFilter("action_card_update"));

        referrerReceiver = new InstallDownloadReceiver(this);
        android.support.v4.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(referrerReceiver,
                        new IntentFilter("if_downloading_from_referrer"));

        // Runs after the receivers are registered, so a flag set before onStart still shows the
        // dialog, and the download completion broadcast can then dismiss it.
        showDownloadProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (cardUpdateReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(cardUpdateReceiver);
        }
        if (referrerReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(referrerReceiver);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        switch (level) {
            // partial trimming, the cache object is kept for reuse
            case TRIM_MEMORY_RUNNING_LOW:
                if (cacheManager != null) {
                    cacheManager.clearCache();
                }
                System.gc();
                break;
            // With the UI hidden the cache object is dropped as well, until onResume builds a new
            // one. Trim levels other than these two leave the cache alone.
            case TRIM_MEMORY_UI_HIDDEN:
                if (cacheManager != null) {
                    cacheManager.clearCache();
                    cacheManager = null;
                }
                System.gc();
                break;
        }
    }
}
