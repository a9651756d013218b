/*
 * Debug console that shows warning-level logcat output and offers menu tools for inspecting and
 * changing debug settings. onCreate starts LogLoader, which dumps logcat on a background thread
 * and then, on the UI thread, splits the text into lines and hides the progress indicator. Menu
 * actions clear the log, switch debug mode off, show the device id or a location, set or reset the
 * server URL kept under debugServer, and run CardReportTask, which joins download records from the
 * database with the app's cards into a report. All output goes to the single tvDebug view. The log
 * is cleared again on stop, and back leads to ConfigActivity.
 */
package com.raltatia.purple;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardDownloadStats;
import com.raltatia.components.CardHelper;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogActivity extends AppCompatActivity {

    public static final String TAG = "LogActivity";


    /**
     * Cached tvDebug lookup from onCreate; only CardReportTask writes through it, while the other
     * methods look the view up again.
     */
    private TextView debugView;

    /**
     * Taken from the application in onCreate; the set-server dialog reads its invalid-input
     * message from it.
     */
    FirebaseRemoteConfig remoteConfig;


    /**
     * Builds a text block from the location, or shows the unavailable message when it is null. The
     * last-request timestamp comes from preferences and defaults to 0 when it was never stored;
     * that 0 is still formatted and shown.
     */
    private void showLocation(Location location) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final StringBuilder locInfo = new StringBuilder();

        final long timestamp = prefs.getLong(getString(R.string.preference_key_loc_last_request_timestamp), 0);

        if (location != null) {
            locInfo.append("Latitude: ")
                    .append(location.getLatitude())
                    .append("\n");
            locInfo.append("Longitude: ")
                    .append(location.getLongitude())
                    .append("\n");
            locInfo.append("Timestamp: ")
                    .append(CardHelper.formatTimestamp(location.getTime()))
                    .append("\n");
            locInfo.append("Last Request Timestamp: ")
                    .append(CardHelper.formatTimestamp(timestamp))
                    .append("\n");
        } else {
            locInfo.append(getString(R.string.log_activity_location_unavailable));
        }

        final TextView debugView = (TextView) findViewById(R.id.tvDebug);
        if (debugView != null) {
            debugView.setText(locInfo.toString());
        }
    }

    /**
     * Runs logcat -c to empty the device log buffer and then blanks the view, without waiting for
     * the command to finish. An IOException from exec is only printed, and the view is left
     * unchanged.
     */
    private void clearLogcat() {
        try {
            Runtime.getRuntime().exec("logcat -c");
            TextView debugView = (TextView) findViewById(R.id.tvDebug);
            if (debugView != null) {
                debugView.setText("");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Default back handling runs first; then ConfigActivity is opened with
        // FLAG_ACTIVITY_NEW_TASK and this activity is finished.
        super.onBackPressed();

        Intent intent = new Intent(this, ConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        remoteConfig = ((PurpleApp) getApplication()).getRemoteConfig();

        debugView = (TextView) findViewById(R.id.tvDebug);

        // The log is read off the UI thread and the view is filled only in onPostExecute, so
        // tvDebug keeps its layout content until then.
        final LogLoader logLoader = new LogLoader();
        logLoader.execute();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.log, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Location location;
        String deviceId;
        String message;

        switch (item.getItemId()) {
            case R.id.action_clear_console:
                clearLogcat();
                break;
            case R.id.action_disable_debug:
                // The stored value is read back from AppConfig after the change, so preferences
                // get exactly what AppConfig now reports; commit writes synchronously.
                AppConfig.setDebugMode(false);

                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putBoolean("debugMode", AppConfig.isDebugMode()).commit();
                message = getString(R.string.log_activity_message_debug_disabled);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_get_device_id:
                deviceId = CardHelper.getUniqueDeviceId(this);
                TextView debugView = (TextView) findViewById(R.id.tvDebug);
                if (debugView != null) {
                    // A null id shows as an empty view rather than the text null.
                    debugView.setText(deviceId != null ? deviceId : "");
                }
                break;
            case R.id.action_get_location:
                // Two location sources share showLocation: the best last-known fix here, and
                // LocationUtils.getSavedLocation in the next case.
                location = LocationUtils.getBestLastLocation(this, false);
                showLocation(location);
                break;
            case R.id.action_last_used_location:
                location = LocationUtils.getSavedLocation(this);
                showLocation(location);
                break;
            case R.id.action_cards_data:
                // The report reads the database on a background thread, and the activity is passed
                // only as a weakly held context.
                final CardReportTask task = new CardReportTask(this);
                task.execute();
                break;
            case R.id.action_reset_server:
                // The fixed default URL is applied at runtime and also stored under debugServer,
                // so the two stay in step.
                AppConfig.setBaseUrl("https://api.example");

                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putString("debugServer", "https://api.example").commit();
                message = getString(R.string.log_activity_message_debug_server_reset);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_set_server:
                final EditText text = new EditText(this);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(text);

                builder.setMessage(getString(R.string.log_activity_set_server_message));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = text.getText().toString();
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(text.getContext());

                        String message;
                        // Empty input stores nothing and shows the remote-config invalid-input
                        // message; any non-empty text is stored under debugServer and applied as
                        // the base URL.
                        if (!url.isEmpty()) {
                            prefs.edit().putString("debugServer", url).commit();
                            AppConfig.setBaseUrl(url);

                            message = getString(R.string.log_activity_message_debug_server_set);
                        } else {
                            message = remoteConfig.getString("error_invalid_input", "configns:firebase");
                        }
                        Toast.makeText(text.getContext(), message, Toast.LENGTH_SHORT).show();

                        // Hide the on-screen keyboard
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                    }
                });
                builder
                        .setNegativeButton(getString(android.R.string.cancel), null);
                // The size and cancel settings go to the dialog that is shown.
                final Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The 300 by 300 size is in pixels and is set on the dialog's window after it is
                // shown.
                dialog.getWindow().setLayout(300, 300);
                break;
        }
        // Every branch returns false, whether or not the item was handled here.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // make sure we clean up after ourselves
        clearLogcat();
    }


    /**
     * Raw AsyncTask: doInBackground runs readLogcat on a worker thread, and its String result is
     * cast back in onPostExecute on the UI thread.
     */
    private final class LogLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return readLogcat();
        }

        @Override
        protected void onPostExecute(Object log) {
            String logText = (String) log;

            showLog(logText);
        }

        private synchronized String readLogcat() {
            final StringBuilder builder = new StringBuilder();
            try {
                // -d dumps the current buffer and exits instead of streaming, so readLine reaches
                // end of stream, and *:W keeps only warnings and above for all tags. Lines are
                // appended without separators, and showLog later restores the breaks.
                Process process = Runtime.getRuntime().exec("logcat -d *:W");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                process.destroy();
            } catch (IOException e) {
                // If exec or reading fails, whatever was read so far is returned; that is an empty
                // string when exec itself fails.
                e.printStackTrace();
            }
            return builder.toString();
        }

        private synchronized void showLog(String logText) {
            TextView debugView = (TextView) LogActivity.this.findViewById(R.id.tvDebug);
            if (debugView == null) {
                return;
            }
            // format the log into lines
            final Pattern logLevel = Pattern.compile("[A-Z]" + Pattern.quote("/"));
            final Matcher matcher = logLevel.matcher(logText);

            while (matcher.find()) {
                logText = logText.replaceFirst(matcher.group(), "\n" + matcher.group().replace('/', '~'));
            }
            debugView.setText(logText);

            // The progress indicator is hidden only after the text is set; if that view is absent,
            // the method just returns.
            View progress = LogActivity.this.findViewById(R.id.pdLoading);
            if (progress == null) {
                return;
            }
            progress.setVisibility(View.GONE);
        }
    }

    private final class CardReportTask extends AsyncTask {
        /**
         * Weak so the task does not hold the activity; if the context is gone when the result
         * arrives, nothing is shown.
         */
        private final WeakReference<Context> contextRef;

        public CardReportTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return PassDatabase.getInstance().getDownloadRecords();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Maps each card's UniqueCardId to its download stats; cards with no entry get only
            // their summary.
            final HashMap<UniqueCardId, CardDownloadStats> times = (HashMap<UniqueCardId, CardDownloadStats>) result;
            super.onPostExecute(times);

            Context context = contextRef.get();
            if (context != null) {
                final PurpleApp app = (PurpleApp) context.getApplicationContext();

                final ArrayList<BaseCard> cards = app.getAllCards();
                final StringBuilder builder = new StringBuilder();
                builder.append(getString(R.string.log_activity_total_number_of_cards))
                    .append(" ")
                    .append(cards.size())
                    .append("\n\n");

                for (BaseCard card : cards) {
                    builder.append(card.toSummary(context)).append("\n");

                    CardDownloadStats stats = times.get(card.uniqueId);
                    if (stats != null) {
                        builder.append("Card Download Time: ").append(stats.downloadTime).append("ms")
                                .append("\n")
                                .append("Card Download Size: ").append(stats.downloadSize / 1024L).append("Kb");
                        builder.append("\n");
                    }
                    builder.append("\n");
                }

                // Written through the debugView field set in onCreate, not through a fresh lookup.
                debugView.setText(builder.toString());
            }
        }
    }

}
