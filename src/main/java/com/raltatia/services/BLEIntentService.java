/*
 * Runs periodic Bluetooth LE scans on the IntentService worker thread and posts a card
 * notification when a scan record contains the UUID of a stored beacon. start() checks the API
 * level, the LE feature, both Bluetooth permissions and the "notifications_bluetooth" preference
 * before starting the service. Each handled intent refreshes the Bluetooth notifications, builds a
 * new scan callback, and calls scanForDevices. scanForDevices re-arms a repeating alarm that
 * starts the service again, then blocks while the scan runs for about ten seconds. adapter and
 * scanCallback are shared by onHandleIntent, scanForDevices and onDestroy.
 */
package com.raltatia.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.raltatia.components.BluetoothBeacon;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.PurpleNotification;
import com.raltatia.database.PassDatabase;

/**
 * Lint's NewApi check is silenced for the whole class, so the API 18 guard in start() is what
 * keeps the LE scan calls off older devices.
 */
@SuppressLint("NewApi")
public class BLEIntentService extends IntentService {
    /**
     * Assigned on each handled intent and read by scanForDevices and onDestroy; it stays null
     * until an intent has been handled or when the device has no adapter.
     */
    private BluetoothAdapter adapter;
    /**
     * Replaced on every scan; stopLeScan in onDestroy must receive the same instance that was
     * passed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    public BLEIntentService() {
        super(BLEIntentService.class.getSimpleName());
    }

    /**
     * Synchronized because Object.wait requires the caller to hold this object's monitor.
     */
    private synchronized void scanForDevices() {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent is used on every run, so the alarm is replaced rather than added;
        // its first trigger is now and it then repeats every scan interval.
        alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                getScanInterval(this), getScanPendingIntent(this));
        adapter.startLeScan(scanCallback);
        // 100 passes of a 100 ms wait keep the scan running for roughly 100 × 100 = 10,000 ms
        // before it is stopped.
        long timeout = 100;

        while (timeout > 0) {
            try {
                wait(100);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            timeout -= 1;
        }

        adapter.stopLeScan(scanCallback);
    }

    /**
     * Each check returns silently, so callers cannot tell why the service was not started.
     */
    public static void start(Context context) {
        // startLeScan and LeScanCallback first appeared in API 18 (JELLY_BEAN_MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Only this preference is checked here; onHandleIntent also requires "scan_for_ble" and an
        // enabled adapter.
        boolean scanForBluetoothDevices = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_bluetooth", false);

        if (!scanForBluetoothDevices) {
            return;
        }

        context.startService(new Intent(context, BLEIntentService.class));
    }

    /**
     * Rebuilds the identical service PendingIntent, which is what lets the alarm manager find and
     * cancel the alarm set in scanForDevices.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(getScanPendingIntent(context));
    }

    /**
     * The preference holds seconds; the default of 5 becomes 5 × 1000 = 5000 ms.
     */
    private static long getScanInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("ble_scan_interval", 5) * 1000L;
    }

    /**
     * The fixed request code 0 and the same target intent make scheduling and cancelling refer to
     * one PendingIntent.
     */
    private static PendingIntent getScanPendingIntent(Context context) {
        Intent intent = new Intent(context, BLEIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(BLEIntentService.class.getSimpleName(), "onHandleIntent");

        // This extra turns the intent into a stop request that cancels the repeating alarm and
        // skips the scan.
        if (intent.getBooleanExtra("extra_delete_records_file", false)) {
            cancelAlarm(this);
            return;
        }

        //Set enableBluetoothNotifications and scanForBluetoothDevices
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableBluetoothNotifications = preferences.getBoolean("notifications_bluetooth", false);
        boolean scanForBluetoothDevices = preferences.getBoolean("scan_for_ble", false);


        //Set bluetoothEnabled
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        // Any state other than STATE_OFF counts here, including the turning-on and turning-off
        // states.
        final boolean bluetoothEnabled = adapter.getState() != BluetoothAdapter.STATE_OFF;

        boolean activateNotifications = enableBluetoothNotifications && scanForBluetoothDevices && bluetoothEnabled;

        CardNotifications cardNotifications = new CardNotifications(this);
        if (activateNotifications) {
            // With the default interval this is 5000 + 20000 = 25,000 ms.
            final long notificationExpiration = BLEIntentService.getScanInterval(this) + 20000;

            final int notificationId = -1;
            cardNotifications.dismissNotifications(this, notificationId, PurpleNotification.Category.BLUETOOTH,
                    null, notificationExpiration, true);
        } else {
            cardNotifications.dismissBluetoothNotifications(this);
        }

        if (!enableBluetoothNotifications || !scanForBluetoothDevices || !bluetoothEnabled) {
            return;
        }

        Log.d(BLEIntentService.class.getSimpleName(), "init - time: " + CardHelper.formatTimestamp(System.currentTimeMillis()));

        if (adapter == null) {
            return;
        }

        // isEnabled is stricter than the state test above, so an adapter that is still turning on
        // stops here with no scan.
        if (!adapter.isEnabled()) {
            return;
        }

        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public final void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                Log.d(BLEIntentService.class.getSimpleName(), "Bluetooth Device: " + bluetoothDevice.getName());
                Log.d(BLEIntentService.class.getSimpleName(), "Bluetooth RSSI: " + rssi);
                Log.d(BLEIntentService.class.getSimpleName(), "Bluetooth MAC: " + bluetoothDevice.getAddress());

                // Each byte becomes two lowercase hex digits, so a record of 62 bytes yields a
                // 124-character string.
                StringBuilder byteRecord = new StringBuilder();
                for (byte byteChar : scanRecord) {
                    byteRecord.append(String.format("%02x", byteChar));
                }

                Log.d(BLEIntentService.class.getSimpleName(), "ByteRecord: " + byteRecord.toString());

                //Loop through BLEs and notify upon valid scan
                final PassDatabase db = PassDatabase.getInstance();
                for (final BluetoothBeacon beacon : db.getBluetoothBeacons()) {
                    // The beacon UUID is lowercased and its dashes are removed, so "AB-CD" matches
                    // "abcd" anywhere in the record, not only at a fixed offset.
                    if (byteRecord.toString().toLowerCase().contains(beacon.uuid.toLowerCase().replace("-", ""))) {
                        // A matched beacon notifies only when its card's "notification_updates"
                        // property is true, falling back to the flavor default when the property
                        // is unset.
                        if (Boolean.parseBoolean(db.getCardPreferences(beacon.getCardId())
                                .getProperty("notification_updates", Boolean.toString(FlavoredProperties.NotificationDefaults.notifyUpdates)))) {
                            (new CardNotifications(BLEIntentService.this)).notifyOfBluetooth(BLEIntentService.this, beacon, beacon.getCardId());
                        }
                    }
                }
            }
        };

        // Runs only after scanCallback has been assigned, because scanForDevices passes it to
        // startLeScan.
        scanForDevices();
    }
}
