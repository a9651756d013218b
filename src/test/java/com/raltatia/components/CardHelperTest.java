/*
 * Exercises card installation and its helpers under Robolectric. Every test shares the application
 * instance and the PassDatabase singleton, with no fakes. The helpers pass, writePkpass and
 * writeFolder put pass input on disk, CardHelper.addCard installs it, and rows counts the records
 * a serial leaves behind, so the main test can check that installing adds them and deleting
 * removes them. Service starts are read from the ShadowApplication queue, so the order in which
 * that queue is drained matters: a start left unread would be taken by a later assertion. The
 * remaining tests each check one small component on its own.
 */
package com.raltatia.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.text.SpannedString;
import android.widget.TextView;

import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.services.GCMIntentService;
import com.raltatia.services.RegisterIntentService;
import com.raltatia.services.UnregisterIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installing a card (a .pkpass and an unpacked pass folder) through CardHelper.addCard, finding it
 * again by its referral URL, and removing it with the cards it installed; the push token format;
 * reading a cache file that is still empty; tags, notifications and servers in parcels and hash sets;
 * the points range filter; the file cache's eviction; the download progress text.
 */
@RunWith(RobolectricTestRunner.class)
public class CardHelperTest {
    /**
     * Web service URL that every generated pass carries; rows and the referral lookups match on
     * it, so it must stay equal to the webServiceURL written in pass.
     */
    private static final String WSU = "https://localhost:8443/";

    /**
     * Builds a coupon pass with one location, one beacon and a relevantDate, so an installed copy
     * leaves the three records that rows counts. The userInfo text is spliced into the pcdl object
     * just before voided, so non-empty text must end with a comma, as the folder pass's
     * installurls text does.
     */
    private static String pass(String serial, String userInfo) {
        return "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.test.shop\",\"serialNumber\":\"" + serial + "\","
                + "\"webServiceURL\":\"" + WSU + "\",\"authenticationToken\":\"tok\",\"organizationName\":\"Shop\","
                + "\"relevantDate\":\"2026-12-24T10:00\","
                + "\"description\":\"Shop " + serial + "\",\"barcode\":{\"message\":\"42\",\"format\":\"PKBarcodeFormatQR\","
                + "\"messageEncoding\":\"iso-8859-1\"},\"locations\":[{\"latitude\":52.5,\"longitude\":13.4}],"
                + "\"beacons\":[{\"proximityUUID\":\"E2C56DB5-DFFB-48D2-B060-D0F5A71096E0\",\"relevantText\":\"Near " + serial + "\"}],"
                + "\"coupon\":{\"primaryFields\":[{\"key\":\"p\",\"label\":\"Off\",\"value\":\"10%\"}]},"
                + "\"userInfo\":{\"pcdl\":{" + userInfo + "\"voided\":false}}}";
    }

    /**
     * Zips a manifest, the pass JSON and a 2x2 PNG logo to a fixed file name, so each call
     * overwrites the archive from the call before it.
     */
    private static String writePkpass(PurpleApp app, String json) throws Exception {
        File file = new File(app.getFilesDir(), "test.pkpass");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("manifest.json"));
        zip.write("{\"pass.json\":\"0\",\"logo.png\":\"0\"}".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("pass.json"));
        zip.write(json.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("logo.png"));
        // compress writes the PNG bytes straight into the zip entry that is still open.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        zip.close();
        return file.getPath();
    }

    /**
     * Writes only pass.json into an unpacked folder; addCard receives this directory path, and the
     * test later checks that deletion removes it.
     */
    private static String writeFolder(PurpleApp app, String json) throws Exception {
        File dir = new File(app.getFilesDir(), "install_passes/bundle");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "pass.json"));
        writer.write(json);
        writer.close();
        return dir.getPath();
    }

    /**
     * Geofences are queried by serial and web service URL, while beacons and relevant dates are
     * filtered by serial over all rows. A card from pass gives 1 + 1 + 1 = 3, and 0 means every
     * record of that serial is gone.
     */
    private static int rows(String sn) {
        int count = PassDatabase.getInstance().getGeofences(sn, WSU).size();
        for (BluetoothBeacon beacon : PassDatabase.getInstance().getBluetoothBeacons()) {
            if (sn.equals(beacon.serialNumber)) count++;
        }
        for (RelevantDate date : PassDatabase.getInstance().getRelevantDates()) {
            if (sn.equals(date.cardId.serialNumber)) count++;
        }
        return count;
    }

    @Test
    public void pkpassAndFolderAreInstalledFoundAndRemovedWithDependents() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        BaseCard pkpass = CardHelper.addCard(app, writePkpass(app, pass("P1", "")), "https://localhost:8443/passes/p1", true, false);
        assertNotNull(pkpass);
        assertEquals("Shop P1", pkpass.description);
        assertTrue(new File(pkpass.directoryPath, "logo.png").exists());
        // A pass JSON without a beacons key parses to an empty list rather than failing.
        assertTrue(pkpass.parseBeacons(0, "{\"description\":\"Shop without beacons\"}").isEmpty());
        // Reading the start also removes it from the shadow's queue, so the check after the update
        // sees only what the update itself started.
        Intent register = shadowApp.getNextStartedService();
        assertEquals(RegisterIntentService.class.getName(), register.getComponent().getClassName());

        // an update replaces the card in place: new files, same preferences, no new registration
        Properties preferences = PassDatabase.getInstance().getCardProperties(pkpass.uniqueId);
        // The preference is set before the update so that finding it afterwards shows the update
        // kept the stored row for the same uniqueId.
        preferences.setProperty("notification_updates", "true");
        PassDatabase.getInstance().saveCardPreferences(pkpass.uniqueId, preferences);
        BaseCard updated = CardHelper.addCard(app, writePkpass(app, pass("P1", "")), "https://localhost:8443/passes/p1", false, false);
        // The first install's directory is gone, so the update unpacked into a new directory.
        assertFalse(new File(pkpass.directoryPath).exists());
        assertEquals("true", PassDatabase.getInstance().getCardProperties(pkpass.uniqueId).getProperty("notification_updates"));
        assertNull(shadowApp.getNextStartedService());
        // Later file checks need the updated card, whose directoryPath is the current one.
        pkpass = updated;

        // the folder pass installed the .pkpass card: deleting it with its dependents removes both
        String folder = writeFolder(app, pass("F1", "\"installurls\":[{\"sn\":\"P1\",\"wsurl\":\"" + WSU + "\",\"typeid\":\"pass.test.shop\"}],"));
        BaseCard bundled = CardHelper.addCard(app, folder, "", false, true);
        assertNotNull(bundled);
        // Each card has one geofence, one beacon and one relevant date, so 3 records each.
        assertEquals(3, rows("P1"));
        assertEquals(3, rows("F1"));
        assertFalse(PassDatabase.getInstance().getCardPreferences(bundled.uniqueId).isEmpty());

        // placeFirst false puts the bundled card last; the list read back from the database holds both
        assertSame(bundled, app.getAllCards().get(1));
        // The reload rebuilds the card objects from the database, so the assertSame checks below
        // show that findCard returns the reloaded instance and not the one addCard returned.
        app.reloadCards(true);
        assertEquals(2, app.getAllCards().size());
        BaseCard loaded = app.getCardByUniqueId(pkpass.uniqueId);
        assertEquals("42", loaded.barcode.message);
        Parcel parcel = Parcel.obtain(); // a card passed to another screen keeps its type and fields
        loaded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BaseCard copy = BaseCard.CREATOR.createFromParcel(parcel);
        assertEquals("coupon", copy.passType);
        assertEquals("10%", copy.primaryFields.get(0).getValue());
        // A referral URL built by the card and a goto link carrying sn and wsu both resolve to the
        // same card; an empty string resolves to none.
        assertSame(loaded, CardHelper.findCard(app, pkpass.buildReferralUrl()));
        assertSame(loaded, CardHelper.findCard(app, "purple://goto?&sn=P1&wsu=" + WSU));
        assertNull(CardHelper.findCard(app, ""));

        // Drains every queued start so that the next start read after the deletion is the one the
        // deletion caused.
        while (shadowApp.getNextStartedService() != null) { }
        // Deleting the folder card also removes the .pkpass card named in its installurls, with
        // both cards' records and directories.
        CardHelper.deleteCardWithDependents(app, bundled, true);
        assertNull(app.getCardByUniqueId(pkpass.uniqueId));
        assertNull(app.getCardByUniqueId(bundled.uniqueId));
        assertEquals(0, rows("P1") + rows("F1"));
        assertFalse(new File(folder).exists());
        assertFalse(new File(pkpass.directoryPath).exists());
        Intent unregister = shadowApp.getNextStartedService();
        assertEquals(UnregisterIntentService.class.getName(), unregister.getComponent().getClassName());
        // The unregister intent carries the folder card itself, checked here by its serial.
        assertEquals("F1", ((BaseCard) unregister.getParcelableExtra("card")).uniqueId.serialNumber);
    }

    @Test
    public void pushTokenRoundTripsThroughGcmPayload() throws Exception {
        // A non-ASCII character in the URL checks that it comes back unchanged through the key and
        // parseGcmPayload.
        final String webServiceUrl = "https://localhost:8443/p\u00e4sse/";
        // One-element array, so the anonymous Runnable can hand its result back through a final
        // captured variable.
        final String[] key = new String[1];
        // RegisterIntentService builds it on its worker thread: the GCM registration blocks
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                key[0] = CardHelper.buildCardKey(RuntimeEnvironment.getApplication(), new UniqueCardId("S_1", webServiceUrl, "t", null));
            }
        });
        thread.start();
        // join both waits for the key and makes key[0] visible to this thread before the
        // assertions run.
        thread.join();
        assertTrue(key[0].contains(":"));
        // The payload parses back into the web service URL first and the serial second.
        assertArrayEquals(new String[]{webServiceUrl, "S_1"}, GCMIntentService.parseGcmPayload(key[0]));
    }

    @Test
    public void emptyCacheFileReadsAsNull() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manifest.txt");
        // createNewFile leaves a zero-length file, which readObjectFromFile must report as null
        // instead of throwing.
        file.createNewFile();
        assertNull(CardHelper.readObjectFromFile(file.getPath()));
        CardHelper.writeObjectToFile(file.getPath(), new UniqueCardId("S", WSU, "t", null));
        // The id read back equals one built with a different fourth argument, so equality does not
        // depend on that argument.
        assertEquals(new UniqueCardId("S", WSU, "t", "other"), CardHelper.readObjectFromFile(file.getPath()));
    }

    @Test
    public void tagsParcelWholeAndEqualNotificationsAndServersHashAlike() {
        TriTag tag = new TriTag(3, "Points", "42", "points", "You have %@ points");
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Compared by toString after the round trip, so every field that toString prints must
        // survive the parcel.
        assertEquals(tag.toString(), TriTag.CREATOR.createFromParcel(parcel).toString());

        PurpleNotification.Category bluetooth = PurpleNotification.Category.BLUETOOTH;
        PurpleNotification near = new PurpleNotification(1, "t", "m", new UniqueCardId("S1", WSU, "t", null), bluetooth);
        assertNotEquals(near, new PurpleNotification(1, "t", "m", new UniqueCardId("S2", WSU, "t", null), bluetooth));
        // A notification with a different id, title and message but the same card and category is
        // found in the set, so equals and hashCode ignore those three fields.
        assertTrue(new HashSet<>(Arrays.asList(near)).contains(new PurpleNotification(2, "u", "n", new UniqueCardId("S1", WSU, "t", null), bluetooth)));

        Server.ServerBuilder builder = new Server.ServerBuilder();
        builder.nameResId = R.string.app_name;
        Server first = new Server(builder);
        // The second server is built only after the domain is set, yet the set still finds it when
        // looking up the first.
        builder.domain = "https://localhost:8443";
        assertTrue(new HashSet<>(Arrays.asList(first)).contains(new Server(builder)));
    }

    @Test
    public void pointsFilterChecksTheTextTheFieldWillHold() {
        // The filter returns null to accept a change and an empty string to reject it, judging the
        // text the field would hold once dest's dstart..dend range is replaced by source. Typing 1
        // in front of 5 gives 15 (at most 50, accepted); typing 9 in front of 1 gives 91
        // (rejected); 7 over the whole of 45 gives 7 (accepted); deleting the only digit gives
        // empty text, which is accepted.
        IntRangeInputFilter filter = new IntRangeInputFilter(50);
        assertNull(filter.filter("1", 0, 1, new SpannedString("5"), 0, 0)); // 15
        assertEquals("", filter.filter("9", 0, 1, new SpannedString("1"), 0, 0)); // 91
        assertNull(filter.filter("7", 0, 1, new SpannedString("45"), 0, 2)); // 7 typed over 45
        assertNull(filter.filter("", 0, 0, new SpannedString("5"), 0, 1)); // emptied
    }

    @Test
    public void fileCacheEvictsTheLeastRecentlyUsedFileFirst() throws Exception {
        // Waits until the instance's entries are loaded, at most 500 rounds of 10 ms (about 5
        // seconds), so that a late load cannot overwrite the map set below.
        PersistentLruCache cache = PersistentLruCache.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500 && cache.entries == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        File recent = new File(cache.cacheDirectory, "recent");
        File old = new File(cache.cacheDirectory, "old");
        for (File file : new File[]{recent, old}) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Two files of 3 MiB each; trimToSize is expected to delete exactly one of them.
            raf.setLength(3 * 1024 * 1024);
            raf.close();
        }
        // The hand-built map lists recent under key 1 and old under key 2, and old carries the
        // lower first value, 1000 against 2000. Because old is the file deleted, eviction follows
        // that value, with the lower one counting as least recently used, and not the key order.
        cache.entries = new TreeMap<>();
        cache.entries.put(1, new PersistentLruCache.CacheEntry(2000, recent.getPath()));
        cache.entries.put(2, new PersistentLruCache.CacheEntry(1000, old.getPath()));
        cache.trimToSize();
        assertTrue(recent.exists());
        assertFalse(old.exists());
        assertEquals(1, cache.entries.size());
    }

    /**
     * Smallest subclass that gives the activity a layout containing tvConfigTitle, the view the
     * progress receiver writes to; it is public static so Robolectric can create it.
     */
    public static class Progress extends DownloadProgressActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.config_list_row;
        }
    }

    @Test
    public void downloadProgressShowsAOneFileDownloadAndTheFirstOfABatch() {
        // Each expected text is one finished file out of the announced count: 1 of 1 gives 100%,
        // and 1 of 4 gives 25%.
        String[] expected = {"100%", "25%"};
        int[] counts = {1, 4};
        for (int i = 0; i < counts.length; i++) {
            // A fresh activity each round keeps progress from carrying over between counts.
            Progress activity = Robolectric.buildActivity(Progress.class).setup().get();
            activity.registerProgressReceiver(R.id.tvConfigTitle);
            activity.sendBroadcast(new Intent("networkutils_download_completed").putExtra("networkutils_download_count", counts[i]));
            activity.sendBroadcast(new Intent("networkutils_download_completed"));
            // The broadcasts reach the receiver only once the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], ((TextView) activity.findViewById(R.id.tvConfigTitle)).getText().toString());
            // Unregistering before the next round keeps this activity's receiver from also taking
            // the next round's broadcasts.
            activity.unregisterProgressReceiver();
        }
    }
}
