/*
 * Runs card download, registration, push, notification and beacon flows through the app's
 * IntentServices against a stub server started for each test. runNext takes the next started
 * service of a given class from Robolectric's queue and calls its onHandleIntent on a separate
 * thread. It then idles the main looper so that work posted back to that looper runs. Tests call
 * runNext in the order the app starts its services. Pushes arrive as ordered broadcasts through
 * sendPush, and notifications are read back from the shadow NotificationManager by their id.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseCard;
import com.raltatia.components.BluetoothBeacon;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.PurpleNotification;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;
import com.raltatia.stubserver.PurpleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card updates (job 10), push messages (11) and beacons (13) through the services as Android starts
 * them, against the server replacement: a card downloaded from the server registers itself, a push
 * downloads its update and notifies, its deletion unregisters it; a message push shows the card's
 * notification with its logo; a bad push payload does nothing and releases the wake lock; a beacon
 * sighting shows the card's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CardUpdatesTest {
    private PurpleServer server;
    private PurpleApp app;

    @Before
    public void setUp() throws Exception {
        // The server is started with port argument 0, and every URL in these tests is built from
        // its baseUrl. tearDown stops it after each test.
        server = PurpleServer.start(0);
        app = (PurpleApp) RuntimeEnvironment.getApplication();
        // Grants the permissions that networking, wake locks and Bluetooth scanning check for.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent runNext(Class<? extends IntentService> service) throws Exception {
        return runNext(app, service);
    }

    /** Runs the next started service of that class (skipping others) as its worker thread would. */
    static Intent runNext(PurpleApp app, Class<? extends IntentService> service) throws Exception {
        Intent intent;
        // Started intents of other service classes are taken from the queue and dropped. An empty
        // queue fails with the expected class name.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("not started: " + service.getSimpleName(), intent);
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        // Only create is run, not onStartCommand, so the service's own worker never handles the
        // intent. onHandleIntent is protected, so it is reached by reflection.
        final IntentService s = Robolectric.buildService(service, intent).create().get();
        final Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Intent start = intent;
        final Throwable[] failure = new Throwable[1];
        // The handler runs off the main looper thread, as it would on a device. Its exception is
        // kept in the one-element array because the lambda cannot assign a local variable.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(s, start);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) {
            // invoke wraps an exception thrown by the handler in an InvocationTargetException,
            // which is rethrown here as the cause of the assertion failure.
            throw new AssertionError(failure[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private BaseCard downloadCoffeeCard() throws Exception {
        // Starts the download service for the coffee pass and runs it. The card is then looked up
        // by serial coffee-001 and the base URL with a trailing slash.
        DLIntentService.downloadCardWithRedirect(app, server.baseUrl() + "/passes/coffee", false);
        runNext(DLIntentService.class);
        BaseCard card = app.getCardBySerialAndWebUrl("coffee-001", server.baseUrl() + "/");
        assertNotNull(card);
        return card;
    }

    private Notification shown(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is posted, which the invalid-push test
        // relies on.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification n) {
        // Fails with a NullPointerException if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void sendPush(String pt, String action) {
        // Mimics a cloud message delivered to the app's category. pt carries the card key. When
        // action is set, title, message and client_params are added as well.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.raltatia.purple");
        push.putExtra("pt", pt);
        if (action != null) {
            push.putExtra("action", action).putExtra("title", "Corner Coffee").putExtra("message", "Your table is ready")
                    .putExtra("client_params", "{\"from_contact\":\"+4930123\",\"apikey\":\"k\"}");
        }
        // The ordered broadcast reaches the app's receivers only when the main looper is idled.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredCardIsUpdatedByAPushAndUnregisteredWhenDeleted() throws Exception {
        BaseCard card = downloadCoffeeCard();
        // The registration path is built from the device id, the pass type and the serial.
        String registration = "/v1/devices/" + CardHelper.getUniqueDeviceId(app) + "/registrations/pass.com.raltatia.coffee/coffee-001";
        runNext(RegisterIntentService.class);
        assertTrue(server.requests().contains("POST " + registration));

        // Turning on notification_updates in the card's own properties lets the update push post a
        // notification.
        Properties preferences = PassDatabase.getInstance().getCardProperties(card.uniqueId);
        preferences.setProperty("notification_updates", "true");
        PassDatabase.getInstance().saveCardPreferences(card.uniqueId, preferences);
        // Clearing the queue leaves only services started by the push; before marks where the
        // requests made by the push begin.
        shadowOf(app).clearStartedServices();
        int before = server.requests().size();
        // A push with no action is handled as an update: the GCM service starts a download, which
        // fetches the pass with the device id as a query parameter.
        sendPush(CardHelper.buildCardKey(app, card.uniqueId), null);
        runNext(GCMIntentService.class);
        runNext(DLIntentService.class);
        assertTrue(server.requests().subList(before, server.requests().size()).contains(
                "GET /v1/passes/pass.com.raltatia.coffee/coffee-001?_c_deviceid=" + CardHelper.getUniqueDeviceId(app)));
        assertEquals("Your coffee card was updated", text(shown(99)));

        // Deleting the card starts UnregisterIntentService, which starts RegisterIntentService;
        // the DELETE reaches the server only after that second service runs.
        CardHelper.deleteCardWithDependents(app, app.getCardBySerialAndWebUrl("coffee-001", server.baseUrl() + "/"), false);
        runNext(UnregisterIntentService.class);
        runNext(RegisterIntentService.class);
        assertTrue(server.requests().contains("DELETE " + registration));
    }

    @Test
    public void failedRegistrationsAreEachRetriedAsAsked() throws Exception {
        BaseCard coffee = downloadCoffeeCard();
        DLIntentService.downloadCardWithRedirect(app, server.baseUrl() + "/passes/club", false);
        runNext(DLIntentService.class);
        BaseCard club = app.getCardBySerialAndWebUrl("club-007", server.baseUrl() + "/");
        // Only the in-memory card objects are changed, so both registration requests below fail.
        coffee.uniqueId.webServiceUrl = club.uniqueId.webServiceUrl = "http://localhost:1/"; // refused
        shadowOf(app).clearStartedServices();
        // Coffee is sent straight to the service with unregister true, while club goes through
        // start with false.
        app.startService(new Intent(app, RegisterIntentService.class).putExtra("card", coffee).putExtra("unregister", true));
        runNext(RegisterIntentService.class);
        RegisterIntentService.start(app, club, false);
        runNext(RegisterIntentService.class);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Map<String, Boolean> retries = new HashMap<>();
        // Each scheduled alarm's PendingIntent holds the retry intent. The map keeps each serial's
        // unregister flag, and a later alarm for the same serial overwrites an earlier one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent retry = shadowOf(alarm.operation).getSavedIntent();
            retries.put(((BaseCard) retry.getParcelableExtra("card")).uniqueId.serialNumber, retry.getBooleanExtra("unregister", false));
        }
        // Each retry must keep its own direction: coffee retries the unregistration and club
        // retries the registration.
        assertEquals(Boolean.TRUE, retries.get("coffee-001"));
        assertEquals(Boolean.FALSE, retries.get("club-007"));
    }

    @Test
    public void messagePushShowsTheCardsNotificationWithItsLogo() throws Exception {
        BaseCard card = downloadCoffeeCard();
        // The message action makes the GCM service post the card's notification under id 400, with
        // the card logo as large icon, two actions and a content intent carrying the card.
        sendPush(CardHelper.buildCardKey(app, card.uniqueId), "message");
        runNext(GCMIntentService.class);
        Notification n = shown(400);
        assertEquals("Your table is ready", text(n));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        assertEquals(2, n.actions.length);
        assertEquals(card.uniqueId, ((BaseCard) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("card")).uniqueId);
    }

    @Test
    public void invalidPushPayloadIsDroppedAndReleasesTheWakeLock() throws Exception {
        // The pt value here is not a key made by buildCardKey. The service must post nothing,
        // start nothing further and release its wake lock.
        sendPush("no-separator-here", "message");
        runNext(GCMIntentService.class);
        assertNull(shown(400));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void beaconSightingShowsTheCardsNotification() throws Exception {
        BaseCard card = downloadCoffeeCard();
        // The card's update notifications and both Bluetooth preferences are turned on and the
        // adapter is enabled before the scan starts.
        Properties preferences = PassDatabase.getInstance().getCardProperties(card.uniqueId);
        preferences.setProperty("notification_updates", "true");
        PassDatabase.getInstance().saveCardPreferences(card.uniqueId, preferences);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_bluetooth", true).putBoolean("scan_for_ble", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // onHandleIntent is called directly on a separate thread because the scan blocks. The loop
        // below polls until the scan has registered its callback.
        final BLEIntentService service = Robolectric.buildService(BLEIntentService.class).create().get();
        Thread scan = new Thread(() -> service.onHandleIntent(new Intent(app, BLEIntentService.class)));
        scan.start();
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
            Thread.sleep(10);
        }
        // an iBeacon advertisement carrying the coffee pass's proximity UUID
        byte[] record = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, (byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5,
                (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2, (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0, 0, 1, 0, 2, (byte) 0xc5};
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Delivers the record, with an RSSI of -60, to the first registered scan callback.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device, -60, record);
        while (scan.isAlive()) {
            // The scan waits on the service's monitor, so notifying it repeatedly until the thread
            // ends lets the test finish early.
            synchronized (service) {
                service.notifyAll(); // cuts the scan's 100 waits short
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Corner Coffee is right here", text(n));
        assertEquals(card.uniqueId, ((BaseCard) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("card")).uniqueId);
    }

    @Test
    public void dismissingOneCardsNotificationLeavesTheOtherCardsNotifications() throws Exception {
        // The cards are downloaded directly through ApiRequests, without the services.
        ApiRequests.downloadCard(app, server.baseUrl() + "/passes/club", null); // with the coffee card
        ApiRequests.downloadCard(app, server.baseUrl() + "/passes/cinema", null);
        UniqueCardId club = app.getCardBySerialAndWebUrl("club-007", server.baseUrl() + "/").uniqueId;
        UniqueCardId coffee = app.getCardBySerialAndWebUrl("coffee-001", server.baseUrl() + "/").uniqueId;
        UniqueCardId cinema = app.getCardBySerialAndWebUrl("cinema-042", server.baseUrl() + "/").uniqueId;
        CardNotifications notifications = new CardNotifications(app);

        // two cards' update notifications share a code: dismissing one keeps the other tracked and saved
        notifications.postNotification(app, "Club", "Updated", 99, club, PurpleNotification.Category.GENERAL, null, false, true, true);
        // Both update notifications are posted with code 99.
        notifications.postNotification(app, "Coffee", "Updated", 99, coffee, PurpleNotification.Category.GENERAL, null, false, true, true);
        notifications.dismissNotifications(app, -1, null, club, -1, true);
        // A new instance is constructed before the static list is read, so the check sees the
        // state a fresh instance finds: the coffee entry alone remains.
        new CardNotifications(app);
        assertEquals(1, CardNotifications.notifications.size());

        // beacons of two cards, one dismissed, then a third card's: each keeps a system notification of its own
        notifications.notifyOfBluetooth(app, new BluetoothBeacon("1", "Club is near", null, null, "U1"), club);
        notifications.notifyOfBluetooth(app, new BluetoothBeacon("2", "Coffee is near", null, null, "U2"), coffee);
        notifications.dismissNotifications(app, -1, PurpleNotification.Category.BLUETOOTH, club, -1, true);
        notifications.notifyOfBluetooth(app, new BluetoothBeacon("3", "Cinema is near", null, null, "U3"), cinema);
        // Coffee and cinema keep separate system notifications, ids 301 and 302, after club's
        // beacon notification was dismissed.
        assertEquals("Coffee is near", text(shown(301)));
        assertEquals("Cinema is near", text(shown(302)));
    }
}
