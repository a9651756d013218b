/*
 * Builds one gym store card from PASS, saves it through the PassDatabase singleton and reads it
 * back through PurpleApp, whose card list comes from the database after reloadCards. newCard only
 * builds the BaseCard from JSON and an empty directory, so nothing is stored until saveCard runs.
 * Relevant dates and preferences are written in their own calls, and deleteCard is expected to
 * remove them along with the card. The lock test reaches into PurpleApp's read-write lock to check
 * that failed reads and reloads release it.
 */
package com.raltatia.database;

import android.graphics.Color;
import android.os.Parcel;

import com.raltatia.components.BaseCard;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.RelevantDate;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.PurpleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The card model and its storage: a pass written to the database and read back (and handed on
 * through a Parcel) keeps what the screens show; relevant dates and card preferences come back as
 * written; the flavor file is read.
 */
@RunWith(RobolectricTestRunner.class)
public class PassDatabaseTest {
    /**
     * Carries colors in both rgb() and hex notation, a PDF417 barcode, one field in each
     * store-card section, and pcdl user info that marks it as the home card, tags it with the gym
     * bundle and gives a relevant-date window with a start and an end.
     */
    private static final String PASS = "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.test.gym\","
            + "\"serialNumber\":\"SN1\",\"webServiceURL\":\"https://localhost:8443/\",\"authenticationToken\":\"tok\","
            + "\"teamIdentifier\":\"T1\",\"relevantDate\":\"2026-12-20T20:00+01:00\",\"organizationName\":\"Gym Org\",\"description\":\"Gym card\","
            + "\"foregroundColor\":\"rgb(255, 255, 255)\",\"backgroundColor\":\"rgb(10, 20, 30)\",\"labelColor\":\"#ff0000\","
            + "\"barcode\":{\"message\":\"12345\",\"format\":\"PKBarcodeFormatPDF417\",\"messageEncoding\":\"iso-8859-1\",\"altText\":\"alt\"},"
            + "\"storeCard\":{\"headerFields\":[{\"key\":\"h\",\"label\":\"Points\",\"value\":\"42\"}],"
            + "\"primaryFields\":[{\"key\":\"p\",\"label\":\"Name\",\"value\":\"Ann\"}],"
            + "\"secondaryFields\":[{\"key\":\"s\",\"label\":\"Level\",\"value\":\"Gold\"}],"
            + "\"backFields\":[{\"key\":\"b\",\"label\":\"Terms\",\"value\":\"None\"}]},"
            + "\"userInfo\":{\"pcdl\":{\"is_home\":true,\"bundles\":[\"gym\"],\"relevantDate\":[{\"date\":\"2026-12-24T10:00\","
            + "\"start\":\"2026-12-24T09:00\",\"end\":\"2026-12-24T12:00\",\"message\":\"Xmas\"}]}}}";

    /**
     * The directory name is fixed, so every call in a test run reuses the same card directory.
     */
    private static BaseCard newCard(PurpleApp app) throws Exception {
        File dir = new File(app.getFilesDir(), "card1");
        dir.mkdirs();
        return new BaseCard(app, PASS, dir, "https://localhost:8443/passes/gym");
    }

    @Test
    public void cardKeepsFieldsThroughDatabaseAndParcel() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        PassDatabase.getInstance().saveCard(newCard(app));
        // The app's list is read from the database, so the saved card shows up only after this
        // reload.
        app.reloadCards(true);
        BaseCard loaded = app.getCardBySerialAndWebUrl("SN1", "https://localhost:8443/");
        assertNotNull(loaded);

        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BaseCard card = BaseCard.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("pass.test.gym", card.uniqueId.passTypeIdentifier);
        assertEquals("storeCard", card.passType);
        // parseColor reads both the rgb() form and the hex form.
        assertEquals(Color.rgb(10, 20, 30), BaseCard.parseColor(card.backgroundColor));
        assertEquals(Color.RED, BaseCard.parseColor(card.labelColor));
        assertEquals("12345", card.barcode.message);
        assertEquals("alt", card.barcode.altText);
        assertEquals("PKBarcodeFormatPDF417", card.barcode.format);
        // headerFields holds a single field, read directly, while the other sections are lists.
        assertEquals("42", card.headerFields.getValue());
        assertEquals("Ann", card.primaryFields.get(0).getValue());
        assertEquals("Gold", card.secondaryFields.get(0).getValue());
        assertEquals("Terms", card.backFields.get(0).getLabel());
        assertEquals("gym", card.bundleTags.get(0));
        assertTrue(card.isHome);
        // The summary includes the URL the card was fetched from.
        assertTrue(loaded.toSummary(app).contains("https://localhost:8443/passes/gym"));
        // is_home set in pcdl makes this the app's home card.
        assertEquals(loaded, app.getHomeCard());
        // a card that several terms match, or several terms miss, is listed once
        assertEquals(1, app.getCardsMatching(new ArrayList<>(Arrays.asList("gym", "Ann")), false).size());
        // With two matching terms, and with the second argument true and two terms that miss, the
        // card still comes back once each time.
        assertEquals(1, app.getCardsMatching(new ArrayList<>(Arrays.asList("pool", "sauna")), true).size());
    }

    @Test
    public void aCardThatFailsToLoadLeavesTheCardLockFree() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        BaseCard card = newCard(app);
        PassDatabase.getInstance().saveCard(card);
        // the card's data file cut short, so reading the cards back throws
        FileWriter writer = new FileWriter(card.userDataPath);
        writer.write("{\"userInfo\":");
        writer.close();

        // getHomeCard gives null instead of throwing, and no read lock is left held afterwards.
        assertNull(app.getHomeCard());
        assertEquals(0, app.lock.getReadLockCount());
        // The search may throw; either way the read lock count must go back to 0.
        try {
            app.getCardsMatching(new ArrayList<String>(), false);
        } catch (RuntimeException expected) {
        }
        assertEquals(0, app.lock.getReadLockCount());
        try {
            // The reload may throw; either way the write lock must not stay held.
            app.reloadCards(true);
        } catch (RuntimeException expected) {
        }
        assertFalse(app.lock.isWriteLocked());
    }

    @Test
    public void relevantDatesAndPreferencesRoundTripAndGoWithTheCard() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        PassDatabase db = PassDatabase.getInstance();
        BaseCard card = newCard(app);
        db.saveCard(card);
        // The pcdl dates come first and the pass's relevantDate second, which is the order read
        // back below.
        ArrayList<RelevantDate> written = new ArrayList<>(card.relevantDates);
        written.addAll(card.passRelevantDates);
        db.saveRelevantDates(card.uniqueId, written);
        // The default preferences give notification_rewards true and notification_location false.
        db.saveCardPreferences(card.uniqueId, PassDatabase.defaultCardPreferences());

        // the Duration column carries the length of the window: the pcdl date's own, the pass's
        // relevantDate (no end) the 15 minute default
        ArrayList<RelevantDate> dates = db.getRelevantDates();
        assertEquals(2, dates.size());
        assertEquals(RelevantDate.parseDate("2026-12-24T10:00"), dates.get(0).relevantDate);
        assertEquals(RelevantDate.parseDate("2026-12-24T12:00"), dates.get(0).endDate);
        // The pass's relevantDate has no end, so its end is the start, 20:00, plus the 15 minute
        // default, which gives 20:15.
        assertEquals(RelevantDate.parseDate("2026-12-20T20:15"), dates.get(1).endDate);
        // getCardProperties and getCardPreferences both return the preferences saved above.
        assertEquals("true", db.getCardProperties(card.uniqueId).getProperty("notification_rewards"));
        assertEquals("false", db.getCardPreferences(card.uniqueId).getProperty("notification_location"));

        // deleteCard must also remove the card's relevant dates and preferences.
        db.deleteCard(card.uniqueId);
        assertFalse(db.hasCard(card.uniqueId));
        assertTrue(db.getRelevantDates().isEmpty());
        assertTrue(db.getCardProperties(card.uniqueId).isEmpty());
    }

    @Test
    public void flavoredPropertiesReadTheFlavorFile() {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        // The values checked are those of the test flavor file: its home activity, default server
        // domain, a non-empty API key and two navigation menu items.
        FlavoredProperties properties = app.getCardStore(app);
        assertEquals(CardsNewHomeActivity.class, properties.homeActivity);
        assertFalse(properties.customPlacement);
        assertEquals("https://localhost:8443", properties.getDefaultServer().domain);
        assertFalse(properties.getDefaultServer().apiKey.isEmpty());
        assertEquals(2, properties.getNavigationMenuItems(app).size());
    }
}
