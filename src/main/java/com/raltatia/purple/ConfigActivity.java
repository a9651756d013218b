/*
 * Settings screen that builds a list of setting labels, hands it to ConfigListAdapter, and stores
 * each change in the default SharedPreferences. Row taps reach onItemClick, and clicks on switch
 * and radio views reach onClick, where they are told apart by view id. Both handlers turn the
 * clicked view into a row position, rebuild the label list, and pick the setting by comparing the
 * label at that position with string resources. Number settings are edited in small dialogs, and
 * the ringtone picker returns through onActivityResult. Repeated taps on the build row turn on
 * debug mode and restart the screen with extra rows.
 */
package com.raltatia.purple;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.raltatia.components.AppConfig;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.ConfigListAdapter;
import com.raltatia.services.BLEIntentService;

import java.util.ArrayList;

public class ConfigActivity extends AppCompatActivity implements View.OnClickListener,
        ListView.OnItemClickListener {

    public static final String TAG = "ConfigActivity";

    // this count is incremented by tapping on the build item in order to
    // activate debug mode.
    private int buildTapCount;

    /**
     * Set in onCreate. Both number dialogs and NetworkTimeoutClickListener read their texts from
     * it, so it must be set before any dialog opens.
     */
    com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    /**
     * Request code of the ringtone picker, matched in onActivityResult.
     */
    private final int ringtoneRequestCode = 1;

    public static void start(Context context) {
        Intent starter = new Intent(context, ConfigActivity.class);
        context.startActivity(starter);
    }

    /**
     * Edits the long preference stored under key, shown with a default of 5 when unset. It is used
     * for the BLE scan interval and the market radius value. The OK handler stores nothing for an
     * empty entry and shows a toast instead, and parses any other entry with Long.parseLong.
     */
    private void showNumberDialog
            (final String key) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        long value = sp.getLong(key, 5);

        final Context context = this;
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Long.toString(value));
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(6);
        input.setFilters(filters);

        AlertDialog.Builder upDialog = new AlertDialog.Builder(context);
        upDialog.setView(input);
        upDialog.setMessage(remoteConfig.getString("config_dialog_set_value_title", "configns:firebase"));
        upDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String result = input.getText().toString();
                        if (!result.isEmpty()) {
                            sp.edit().putLong
                                    (key, Long.parseLong(result)).commit();
                        } else {
                            Toast toast =
                                    Toast.makeText(context, remoteConfig
                                            .getString("error_invalid_input", "configns:firebase"),
                                            Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // The soft keyboard is hidden after either outcome.
                        InputMethodManager imm =
                                (InputMethodManager)getSystemService
                                        (Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
        ).setNegativeButton(getString(android.R.string.cancel), null);
        // The size and cancel settings go to the dialog that is shown.
        AlertDialog dialog = upDialog.create();
        // Tapping outside dismisses the dialog like Cancel. The 300 by 300 pixel size is set after
        // show(), once the dialog's window exists.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        int width = 300;
        int height = 300;
        dialog.getWindow().setLayout(width, height);
    }

    /**
     * Clicks map a row to its setting by rebuilding this list and indexing it with the row
     * position, so the order here decides which setting each row stands for. The two Bluetooth
     * rows appear only with the BLUETOOTH permission, the six debug rows only in debug mode, and
     * the build row always comes last. Example: with the permission and debug mode off, the rows
     * are sound alerts, ringtone, Bluetooth, Bluetooth duration and build, so position 4 is build.
     */
    private ArrayList<String> buildSettingsList() {
        ArrayList<String> settingItems = new ArrayList<String>();
        settingItems.add(getString(R.string.config_list_sound_alerts));
        settingItems.add(getString(R.string.config_list_ringtone));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED) {
            settingItems.add(getString(R.string.config_list_bluetooth));
            settingItems.add(getString
                    (R.string.config_list_bluetooth_duration));
        }
        if (AppConfig.isDebugMode()) {
            settingItems.add(getString(R.string.config_list_calendar));
            settingItems.add(getString(R.string.config_list_network_timeout));
            settingItems.add(getString(R.string.config_list_debug));
            settingItems.add
                    (getString(R.string.config_list_banner_notifications));
            settingItems.add(getString
                    (R.string.config_list_market_radius));
            settingItems.add
                    (getString(R.string.config_list_market_radius_val));
        }
        settingItems.add(getString(R.string.config_list_build));
        return settingItems;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ringtone picker's result is handled. A cancelled pick, or one with no picked
        // URI, leaves "notifications_sound_ringtone" unchanged.
        switch (requestCode) {
            case ringtoneRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Uri of the selected ringtone
                    Uri uri = data.getParcelableExtra(RingtoneManager
                            .EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SharedPreferences sp =
                                PreferenceManager
                                        .getDefaultSharedPreferences(this);
                        sp.edit().putString("notifications_sound_ringtone",
                                uri.toString()).commit();
                    }
                }
                break;
        }
    }

    /**
     * super.onBackPressed finishes this screen. The app's card store then supplies the home
     * activity class that is started in its place.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // reopen the app's start activity
        Intent intent = new Intent(this, ((PurpleApp)getApplication())
                .getCardStore(this).homeActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
        finish();
    }

    /**
     * The row's position and label are worked out from the clicked control first, and then the
     * view id chooses the branch.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        // the clicked setting is identified by its position in the list
        final ListView listView = (ListView)findViewById(R.id.configListView);
        if (listView == null) return;

        // getPositionForView walks up from the clicked control to its row. It returns
        // INVALID_POSITION, which is -1, when the view is not inside the list.
        int position = listView.getPositionForView(v);

        ArrayList<String> settingItems = buildSettingsList();
        // guard against an out of bounds position
        if ((settingItems.size() - 1) < position) return;
        // A position of -1 passes the size check above, so it is mapped to an empty label here
        // instead of being used as an index.
        String label = (position != AdapterView.INVALID_POSITION) ?
                settingItems.get(position) : "";

        // The two radio ids write the style without looking at the label. The switch id is shared
        // by every switch row, so for switches the label decides which preference is written.
        switch (v.getId()) {
            case R.id.rgConfig:
                if (label.equals(getString(R.string.config_list_notifications))) {
                    RadioGroup rg = (RadioGroup)v;

                    if (rg.getCheckedRadioButtonId() ==
                            R.id.radioAndroidDefault) {
                        sp.edit().putString("notificationStyle", "androidDefault").commit();
                    } else if (rg.getCheckedRadioButtonId() == R.id
                            .radioPurpleDialog) {
                        sp.edit().putString("notificationStyle", "purpleDialog").commit();
                    }
                }
                break;
            case R.id.radioAndroidDefault:
                sp.edit().putString("notificationStyle", "androidDefault")
                        .commit();
                break;
            case R.id.radioPurpleDialog:
                sp.edit().putString("notificationStyle", "purpleDialog")
                        .commit();
                break;
            case R.id.switchConfig:
                Switch mSwitch;
                if (label.equals(getString(R.string.config_list_sound_alerts))) {
                    mSwitch = (Switch)v.findViewById(
                            R.id.switchConfig);
                    if (mSwitch == null) return;

                    sp.edit()
                            .putBoolean("notifications_sound", mSwitch.isChecked())
                            .commit();
                } else if
                        (label.equals(getString(R.string.config_list_bluetooth))) {
                    if (v == null) {
                        break;
                    }

                    mSwitch = (Switch)v.findViewById(
                            R.id.switchConfig);
                    if (mSwitch == null) return;

                    sp =
                            PreferenceManager
                                    .getDefaultSharedPreferences(this);
                    sp.edit()
                            .putBoolean("notifications_bluetooth", mSwitch
                                    .isChecked()).commit();

                    // Beyond saving "notifications_bluetooth", BLE scanning is only started or
                    // stopped on API levels above 17 and on devices with Bluetooth LE. On other
                    // devices nothing more changes.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES
                            .JELLY_BEAN_MR1) {
                        PackageManager packageManager = getPackageManager();
                        if (!packageManager.hasSystemFeature
                                (PackageManager.FEATURE_BLUETOOTH_LE)) {
                            break;
                        }

                        // Turning the switch off clears "scan_for_ble", stops BLEIntentService,
                        // cancels its alarm and removes Bluetooth notifications. Turning it on
                        // sets the flag and starts the service.
                        if (!mSwitch.isChecked()) {
                            sp.edit().putBoolean("scan_for_ble", false)
                                    .commit();

                            // stop service
                            Intent stopIntent = new Intent(this,
                                    BLEIntentService.class);
                            stopService(stopIntent);
                            BLEIntentService.cancelAlarm(this);
                            CardNotifications cardNotif =
                                    new CardNotifications(this);
                            cardNotif.dismissBluetoothNotifications(this);
                        } else {
                            sp.edit().putBoolean("scan_for_ble", true)
                                    .commit();
                            BLEIntentService.start(this);
                        }
                    }
                } else if (label.equals
                        (getString(R.string.config_list_banner_notifications))) {
                    // The preference key for banner notifications comes from a string resource
                    // rather than a literal.
                    mSwitch = (Switch)v.findViewById(R.id.switchConfig);
                    if (mSwitch == null) return;

                    sp.edit()
                            .putBoolean(v.getResources().getString(R.string
                                            .preference_key_banner_notification),
                                    mSwitch.isChecked()).commit();
                } else if (label.equals(getString
                            (R.string.config_list_market_radius))) {
                        // This switch only turns the override on or off. The radius value itself
                        // is edited through the market radius value row.
                        mSwitch = (Switch) v.findViewById(R.id.switchConfig);
                        if (mSwitch == null) return;

                        boolean newSettingValue = mSwitch.isChecked();
                        sp.edit().putBoolean
                                ("pref_override_market_radius", newSettingValue).commit();
                } else if (label.equals("delete_stacktraces")) {
                    // This branch also updates the app's deleteStacktraces field at once. It saves
                    // with apply, which writes in the background, whereas the other branches
                    // commit synchronously.
                    mSwitch = (Switch)v.findViewById(R.id.switchConfig);
                    if (mSwitch == null) return;

                    Log.d(TAG, "mSwitch: " + mSwitch.isChecked());
                    final boolean newSettingValue = mSwitch.isChecked();
                    ((PurpleApp)getApplication()).deleteStacktraces =
                            newSettingValue;
                    sp.edit().putBoolean("delete_stacktraces",
                            newSettingValue).apply();
                }
                break;
        }
    }

    /**
     * The same list view is looked up twice, once for the adapter and once for the item click
     * listener. If the view is missing, the screen gets neither.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // Firebase
        remoteConfig =
                ((PurpleApp)getApplication()).getRemoteConfig();

        final ListView listView =
                (ListView)findViewById(R.id.configListView);
        if (listView == null) {
            return;
        }

        ConfigListAdapter configListAdapter = new
                ConfigListAdapter(this, buildSettingsList());
        listView.setAdapter(configListAdapter);

        // handles taps on the settings items
        final ListView lvConfig = (ListView)findViewById(R.id.configListView);
        if (lvConfig != null) {
            lvConfig.setOnItemClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config, menu);
        return true;
    }

    /**
     * The position argument is replaced by one recomputed from the view, and is then mapped to a
     * label the same way onClick does it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        ListView listView = (ListView)parent;
        if (listView == null) return;

        position = listView.getPositionForView(view);

        // guard against an out of bounds position
        ArrayList<String> settingItems = buildSettingsList();
        if ((settingItems.size() - 1) < position) return;

        String label = (position != AdapterView.INVALID_POSITION) ?
                settingItems.get(position) : "";

        if (label.equals(getString(R.string.config_list_ringtone))) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // don't offer 'Silent' as an option
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                    false);
            // offer the default notification sound as an option
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                    true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_NOTIFICATION);
            // The result comes back in onActivityResult under ringtoneRequestCode.
            startActivityForResult(intent, ringtoneRequestCode);
        } else if (label.equals(getString(R.string.config_list_bluetooth_duration))) {

            // BLE scan interval, shown with a default of 5 when it has never been set.
            showNumberDialog("ble_scan_interval");
        } else if (label.equals(getString(R.string.config_list_calendar))) {
            // launch calendar activity
            Intent calendarIntent =
                    new Intent(this, CalendarActivity.class);
            startActivity(calendarIntent);
        } else if (label.equals
                (getString(R.string.config_list_network_timeout))) {
            // Stored as an int with a default of 45 and widened only for display.
            // NetworkTimeoutClickListener writes it back with putInt, matching this getInt.
            long value = sp.getInt("network_timeout", 45);

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(Long.toString(value));
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(6);
            input.setFilters(filters);

            AlertDialog.Builder upDialog = new AlertDialog.Builder(this);
            upDialog.setView(input);
            upDialog.setMessage(remoteConfig.getString("config_dialog_set_value_title", "configns:firebase"));
            // The listener gets this activity twice: once as the owner of remoteConfig and the
            // system services, and once as the context for its toast.
            upDialog.setPositiveButton(getString(android.R.string.ok),
                    new NetworkTimeoutClickListener(this, input, sp, this)
            ).setNegativeButton(getString(android.R.string.cancel), null);
            // The size and cancel settings go to the dialog that is shown.
            AlertDialog dialog = upDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            int width = 300;
            int height = 300;
            dialog.getWindow().setLayout(width, height);
        } else if (label.equals(getString(R.string.config_list_debug))) {
            Intent intent =
                    new Intent(this, LogActivity.class);
            startActivity(intent);
        } else if (label.equals
                (getString(R.string.config_list_market_radius_val))) {
            showNumberDialog
                    ("pref_override_market_radius_val");
        } else if (label.equals(getString(R.string.config_list_build))) {
            // The count belongs to this instance. Taps one to seven raise it from 0 to 7, and the
            // eighth tap turns on debug mode, saves it as "debugMode", and restarts the screen
            // with its own intent so that buildSettingsList adds the debug rows. The new instance
            // starts counting from 0 again.
            if (buildTapCount < 7) {
                buildTapCount += 1;
            } else if (buildTapCount == 7) {
                AppConfig.setDebugMode(true);
                sp.edit().putBoolean("debugMode", (AppConfig.isDebugMode())).commit();

                // reload this activity
                Intent reloadIntent = getIntent();
                finish();
                startActivity(reloadIntent);
            }
        }
    }
}
