/*
 * Drives the settings screen, debug console, calendar and in-app browser under Robolectric and
 * checks what each screen shows and which shared preference it writes. Settings rows are found by
 * their label text through row, tapped through click, and text dialogs are answered through enter.
 * enter idles the main looper so the dialog's handler has run before a test reads the preferences.
 * Every test reads the same default SharedPreferences that the activities commit to. The first
 * test turns debug mode on by tapping the build row, then builds ConfigActivity again from the
 * intent that started before it touches the further rows.
 */
package com.raltatia.purple;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.CardHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, debug console, calendar and in-app browser (issue 11): each row, menu action and
 * screen shows its result and writes its preference.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test instance gets the application Robolectric made for that test; sp is that
     * application's default preferences, so commits made by the activities are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Finds the list row whose adapter item equals the label's string. populateItems makes the
     * ListView lay out its children, and getPosition maps the label to an adapter position.
     * Subtracting the first visible position gives a child index, because getChildAt counts only
     * laid-out children: with position 3 and first visible 0 it returns the fourth child. A label
     * not in the adapter gives -1, and so a null row.
     */
    private static View row(Activity config, int label) {
        ListView list = config.findViewById(R.id.configListView);
        shadowOf(list).populateItems();
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(config.getString(label));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Sends the tap through performItemClick so the list's item listener receives the row, its
     * adapter position from getPositionForView and an id of 0.
     */
    private static void click(Activity config, int label) {
        ListView list = config.findViewById(R.id.configListView);
        View row = row(config, label);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Types text into the latest dialog's field and presses OK; returns the dialog. */
    private static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void settingsRowsWriteTheirPreferencesAndTheEighthBuildTapTurnsOnDebugMode() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        ListView list = config.findViewById(R.id.configListView);
        View soundRow = row(config, R.string.config_list_sound_alerts);
        Switch sound = soundRow.findViewById(R.id.switchConfig);
        // The switch goes from false to true, and the row's listener commits true under
        // notifications_sound.
        sound.performClick();
        assertTrue(sp.getBoolean("notifications_sound", false));
        // a row bound again shows the stored state, off as well as on
        sp.edit().putBoolean("notifications_sound", false).commit();
        // Passing the existing row as convertView rebinds that same view, so the Switch held above
        // must now show the false that was just committed.
        list.getAdapter().getView(list.getPositionForView(soundRow), soundRow, list);
        assertFalse(sound.isChecked());
        row(config, R.string.config_list_bluetooth).findViewById(R.id.switchConfig).performClick();
        assertTrue(sp.getBoolean("notifications_bluetooth", false));

        click(config, R.string.config_list_ringtone);
        // The ringtone row starts the system picker for a result. receiveResult hands back a
        // chosen URI as the picker would, and the activity stores its string form.
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), sp.getString("notifications_sound_ringtone", null));

        click(config, R.string.config_list_bluetooth_duration);
        // The value 12 must be stored as a long; getLong returns its default 5 only if nothing was
        // written. The dialog must also have a 300 px wide window and close on a touch outside it.
        AlertDialog dialog = enter("12");
        assertEquals(12L, sp.getLong("ble_scan_interval", 5));
        assertEquals(300, dialog.getWindow().getAttributes().width);
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());

        // Each iteration checks that debugMode is still off before its tap, so the flag may turn
        // on only after the eighth tap and not earlier.
        for (int tap = 0; tap < 8; tap++) {
            assertFalse(sp.getBoolean("debugMode", false));
            click(config, R.string.config_list_build);
        }
        assertTrue(sp.getBoolean("debugMode", false));
        // Turning on debug mode starts an activity. The ConfigActivity built from that intent is
        // the screen whose rows are used below.
        Intent restart = shadowOf(config).getNextStartedActivity();
        ConfigActivity debug = Robolectric.buildActivity(ConfigActivity.class, restart).setup().get();

        row(debug, R.string.config_list_banner_notifications).findViewById(R.id.switchConfig).performClick();
        assertTrue(sp.getBoolean(app.getString(R.string.preference_key_banner_notification), false));
        row(debug, R.string.config_list_market_radius).findViewById(R.id.switchConfig).performClick();
        assertTrue(sp.getBoolean("pref_override_market_radius", false));
        // The radius value is stored as a long (3 here) after its override switch has been turned
        // on.
        click(debug, R.string.config_list_market_radius_val);
        enter("3");
        assertEquals(3L, sp.getLong("pref_override_market_radius_val", 5));
        click(debug, R.string.config_list_calendar);
        // The calendar and debug rows each start an activity, checked here by its component class
        // name.
        assertEquals(CalendarActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
        click(debug, R.string.config_list_debug);
        assertEquals(LogActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkTimeoutDialogKeepsTheValueOnEmptyInput() {
        // Debug mode is set directly, before the activity is built, instead of through build taps.
        AppConfig.setDebugMode(true);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        click(config, R.string.config_list_network_timeout);
        // An empty entry must leave network_timeout unwritten and show the invalid-input toast.
        // The toast text is the remote config value error_invalid_input in the configns:firebase
        // namespace.
        enter("");
        assertFalse(sp.contains("network_timeout"));
        assertEquals(FirebaseRemoteConfig.getInstance().getString("error_invalid_input", "configns:firebase"),
                ShadowToast.getTextOfLatestToast());

        click(config, R.string.config_list_network_timeout);
        // A valid entry is stored as an int, so getInt returns 30 and not its default 45.
        enter("30");
        assertEquals(30, sp.getInt("network_timeout", 45));
    }

    @Test
    public void debugConsoleMenuActionsShowTheirResults() {
        AppConfig.setDebugMode(true);
        // AsyncTask work runs inline on the caller's thread, so the cards query finishes during
        // the menu click. The looper idle below then delivers its result to the console.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView console = log.findViewById(R.id.tvDebug);

        shadowOf(log).clickMenuItem(R.id.action_get_device_id);
        assertEquals(CardHelper.getUniqueDeviceId(app), console.getText().toString());
        shadowOf(log).clickMenuItem(R.id.action_get_location);
        assertEquals(app.getString(R.string.log_activity_location_unavailable), console.getText().toString());
        shadowOf(log).clickMenuItem(R.id.action_cards_data);
        shadowOf(Looper.getMainLooper()).idle();
        // The console text starts with the total-cards label, a space and the count, which is 0
        // with no cards stored.
        assertTrue(console.getText().toString().startsWith(app.getString(R.string.log_activity_total_number_of_cards) + " 0"));

        shadowOf(log).clickMenuItem(R.id.action_set_server);
        enter("https://localhost:9443");
        assertEquals("https://localhost:9443", sp.getString("debugServer", null));
        // Reset writes the default server back over the value just entered.
        shadowOf(log).clickMenuItem(R.id.action_reset_server);
        assertEquals("https://api.example", sp.getString("debugServer", null));
        shadowOf(log).clickMenuItem(R.id.action_disable_debug);
        // getBoolean defaults to true here, so false proves the action wrote the flag off.
        assertFalse(sp.getBoolean("debugMode", true));
        assertEquals(app.getString(R.string.log_activity_message_debug_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarListsTheRelevantDatesOfTheCards() throws Exception {
        // StartApp.start runs the launch sequence and the services it starts, which gives the
        // calendar a card to list.
        StartApp.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the card's date (after the database's copy of it) with the card's title and message
        ListView list = calendar.findViewById(R.id.lvCalendar);
        // The last item's row is built with a null convertView, so a fresh row is inflated. It
        // must hold the card title and a message that ends with the card's message text.
        View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Purple Cafe Coupon", ((TextView) last.findViewById(R.id.tvCardDescription)).getText().toString());
        assertTrue(((TextView) last.findViewById(R.id.tvMessage)).getText().toString().endsWith("Coupon day at Purple Cafe"));
        // Once loading has finished, the progress view must be gone.
        assertEquals(View.GONE, calendar.findViewById(R.id.pdLoading).getVisibility());
    }

    @Test
    public void browserShowsHtmlWholeAndTheCustomerProfilePage() throws Exception {
        String html = "<html><body style=\"color:#444\">Hello</body></html>";
        // open starts the browser through the application. Its intent is taken back from the
        // shadow and used to build the activity.
        WebBrowserActivity.open(app, html);
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = browser.findViewById(R.id.wvBrowser);
        // The HTML must reach loadDataWithBaseURL unchanged.
        assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        WebBrowserActivity.openCustomerProfile(app);
        WebBrowserActivity profile = Robolectric.buildActivity(WebBrowserActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) profile.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
        // The profile page must load a bundled asset, with the domain and package name passed in
        // its query string.
        assertTrue(url.startsWith("file:///android_asset/html/customer-profile.html?domain="));
        assertTrue(url.contains("packageName=com.raltatia.purple"));
        // open throws if the asset is absent, so this checks that the page file exists.
        app.getAssets().open("html/customer-profile.html").close();
    }
}
