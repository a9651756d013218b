/*
 * Routes an incoming intent to a card download or back to the home screen. The intent is checked
 * in this order: a "url" extra, then a data URI (deep link or web link), then a "path" extra. A
 * download is handed to DLIntentService, and a button lets the user leave it running in the
 * background. Between onStart and onStop the activity listens for the download-completed and
 * download-failed broadcasts, and both handlers finish it. The strings field must be set in
 * onCreate before handleIntent runs, because the error toast and onNewIntent read it.
 */
package com.raltatia.purple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.CardHelper;
import com.raltatia.components.DownloadProgressActivity;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.UniqueCardId;
import com.raltatia.services.DLIntentService;

public class WebActivity extends DownloadProgressActivity implements View.OnClickListener
{
    private static final String TAG                 = WebActivity.class.getSimpleName();
    private FirebaseRemoteConfig strings;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver failedReceiver;


    @Override
    protected final int getLayoutId()
    {
        return R.layout.activity_web;
    }


    /**
     * Puts the target in the "path" extra, so handleIntent reaches it only when the intent has
     * neither a "url" extra nor a data URI.
     */
    public static void start(Context context, String loadUrl)
    {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("path", loadUrl);
        context.startActivity(intent);
    }


    /**
     * Each branch that acts returns at once, so only the first matching source is used. A "url"
     * extra wins over any data URI on the same intent.
     */
    private void handleIntent(Intent intent)
    {
        CardHelper.logIntentExtras(this, intent);

        final String url = intent.getStringExtra("url");
        if(null != url) {
            DLIntentService.downloadCardWithRedirect(this, url, true);
            return;
        }

        if(intent.getData() != null) {
            final String fullUrl = intent.getDataString();
            Log.d(TAG, "fullUrl: " + fullUrl);
            // A goto link is tried first as a card already on the device. If a card id can be
            // parsed, that card opens and nothing is downloaded.
            if (fullUrl.contains("purple://goto")) {

                String urlToTry = intent.getStringExtra("url");
                if (urlToTry != null) {
                    DLIntentService.downloadCardWithRedirect(this, urlToTry, true);
                    return;
                }
                final UniqueCardId cardId = CardHelper.parseCardIdFromUrl(fullUrl);
                if(null != cardId) {
                    CardsActivity.launch(this, ((PurpleApp) getApplication()).getCardByUniqueId(cardId));
                    return;
                }
            }

            Log.d(TAG, "Url before replace: " + fullUrl);
            final String scheme = intent.getScheme();
            String replacedUrl = scheme != null && !scheme.contains("http")
                    ? fullUrl.substring((scheme + "://").length(), fullUrl.length())
                    : fullUrl;

            Log.d(TAG, "Url after replace: " + replacedUrl);
            // An empty or invalid URL sends the user home and closes this activity instead of
            // starting a download.
            if(replacedUrl.isEmpty() || !ApiRequests.isValidUrl(replacedUrl)) {
                openHome();
                finish();
                return;
            }

            // Without a network the user gets a toast, is sent home, and the activity closes
            // before any download is queued.
            if(!CardHelper.isNetworkAvailable(this)) {
                Toast.makeText(this, strings.getString("error_network_unavailable", "configns:firebase"), Toast.LENGTH_SHORT).show();
                openHome();
                finish();
                return;
            }

            final Uri uri = Uri.parse(replacedUrl);
            final String query = uri.getQuery();
            String downloadUrl = CardHelper.fixUrlScheme(uri.toString());
            boolean streamline = downloadUrl.contains("dostreamline") || downloadUrl.contains("/cbp/noinstall/");
            Log.d(TAG, "streamline: " + streamline);

            // The target URL may be passed in the "curl" query parameter
            if(null != query) {
                final String urlKey = "curl=";
                final int keyIndex = query.indexOf(urlKey);
                if(-1 != keyIndex) {
                    downloadUrl = query.substring(keyIndex + 5, query.length());
                    Log.d(TAG, "url: " + downloadUrl);
                    Log.d(TAG, "query: " + query);
                    Log.d(TAG, "url.length: " + downloadUrl.length());
                    try {
                        // If encoding throws StringIndexOutOfBoundsException, the exception is
                        // printed and downloadUrl keeps its raw value.
                        downloadUrl = LocationUtils.encodeIfNeeded(downloadUrl);
                    }catch(StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "url: " + downloadUrl);
                }
            }

            // A URL shorter than 15 characters, or one that still holds the app's own scheme,
            // opens home without a download. Unlike the checks above, this path does not finish
            // the activity.
            if(downloadUrl.length() < 15 || downloadUrl.contains("purple://") || downloadUrl.isEmpty()) {
                openHome();
            } else {
                DLIntentService.downloadCardWithRedirect(this, downloadUrl, true);
                showBackgroundButton();
            }
            return;
        }

        final String path = intent.getStringExtra("path");
        if(path != null) {
            Log.d(TAG, "path: " + path);
            DLIntentService.downloadCardWithRedirect(this, path, true);
            showBackgroundButton();
            return;
        }

        // Reached when there is no data URI and no "path" extra. If the intent carries any other
        // extras, nothing happens and home is not opened.
        if(intent.getExtras() != null || intent.getData() != null)
            return;

        openHome();
    }


    /**
     * The home activity class comes from the app's card store, so which screen opens depends on
     * that store, not on this activity.
     */
    private void openHome()
    {
        final Class homeActivity = ((PurpleApp)this.getApplication()).getCardStore(this).homeActivity;
        startActivity(new Intent(this, homeActivity));
    }


    /**
     * Does nothing if the layout has no such button. Otherwise it sets the label from remote
     * config and makes this activity the click handler.
     */
    private void showBackgroundButton()
    {
        final TextView btnToBackground = (TextView) this.findViewById(R.id.btnToBackground);
        if(null == btnToBackground)
            return;
        final FirebaseRemoteConfig strings = ((PurpleApp)this.getApplication()).getRemoteConfig();
        btnToBackground.setText(strings.getString("dismiss_to_background", "configns:firebase"));
        btnToBackground.setVisibility(View.VISIBLE);
        btnToBackground.setOnClickListener(this);
    }


    /**
     * Registers two receivers on top of the base class's progress receiver. The fields keep them
     * so that unregisterProgressReceiver can remove them again.
     */
    @Override
    protected final void registerProgressReceiver(int statusResourceId)
    {
        super.registerProgressReceiver(statusResourceId);

        downloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "Action: " + intent.getAction());
                Log.d(TAG, "Download completed - Received broadcast");
                // A missing "extra_successful" extra counts as success.
                boolean isDownloadSuccessful = intent.getBooleanExtra("extra_successful", true);
                Log.d(TAG, "successful: " + isDownloadSuccessful);
                // Opens the new home screen only after a successful download and only when
                // isNotHomeActivity returns false. The activity finishes in every case.
                if(isDownloadSuccessful && !CardHelper.isNotHomeActivity(context))
                    CardsNewHomeActivity.start(context);
                finish();
            }
        };
        registerReceiver(downloadReceiver, new IntentFilter("intent_filter_dl_completed"));

        failedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(WebActivity.class.getSimpleName(), "Action: " + intent.getAction());
                Log.d(WebActivity.class.getSimpleName(), "Download failed - Received broadcast");
                // On failure, shows the app's error page HTML in WebBrowserActivity and closes
                // this activity.
                WebBrowserActivity.open(context, AppConfig.getErrorPageHtml(context));
                finish();
            }
        };
        registerReceiver(failedReceiver, new IntentFilter("intent_filter_dl_failed"));
    }


    @Override
    protected final void unregisterProgressReceiver()
    {
        super.unregisterProgressReceiver();
        // The null checks skip receivers that were never created, so an unregister without an
        // earlier register does not reach unregisterReceiver with null.
        if(null != downloadReceiver)
            unregisterReceiver(downloadReceiver);
        if(null != failedReceiver)
            unregisterReceiver(failedReceiver);
    }


    @Override
    public void onBackPressed()
    {
        this.finish();
    }


    @Override
    public void onClick(View view)
    {
        if(view.getId() != R.id.btnToBackground)
            return;
        // The flag is written with commit, which is synchronous, so it is stored before home opens
        // and this activity finishes.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("download_in_bg", true).commit();
        openHome();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before handleIntent, because the network-error toast reads this field.
        this.strings = ((PurpleApp)this.getApplication()).getRemoteConfig();
        handleIntent(this.getIntent());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.web, menu);
        return true;
    }


    @Override
    public void onDestroy() { super.onDestroy(); }


    /**
     * A reused instance shows the "downloading" label again and then routes the new intent exactly
     * as onCreate does.
     */
    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        ((TextView)this.findViewById(R.id.tvDownloading)).setText(this.strings.getString("downloading_card", "configns:firebase"));
        handleIntent(newIntent);
    }


    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is tied to onStart and removal to onStop, so broadcasts reach this activity
        // only while it is started.
        registerProgressReceiver(R.id.tvDownloadingStatus);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        unregisterProgressReceiver();
    }
}
