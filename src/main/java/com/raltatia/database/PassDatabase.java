/*
 * Stores pass cards and each card's related data in SQLite: text fields, geofences, Bluetooth
 * beacons, relevant dates, preferences and download statistics. initInstance must run before
 * getInstance, which otherwise throws. Every method that touches the database wraps its work in
 * open() and close(). These share one reference count, so nested calls reuse the connection held
 * in the static database field. Rows in all these tables are tied to a card by its serial number
 * and web service URL. Saving a card's fields, geofences, beacons or relevant dates first deletes
 * that pair's old rows and then writes the new ones.
 */
package com.raltatia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.raltatia.components.BaseCard;
import com.raltatia.components.BluetoothBeacon;
import com.raltatia.components.CardDownloadStats;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.RelevantDate;
import com.raltatia.components.TriTag;
import com.raltatia.components.UniqueCardId;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class PassDatabase {
    public static final String TAG = "PassDatabase";
    /**
     * Created by initInstance and asked for a writable database only when the open count goes from
     * zero to one.
     */
    private static CardDatabaseHelper helper;
    private static PassDatabase instance;
    private static Context appContext;
    /**
     * Shared connection that every query method reads after open(). It is only meant to be used
     * between a matching open() and close() pair, because the last close() closes it.
     */
    public static SQLiteDatabase database;
    /**
     * Number of open() calls not yet matched by close(). It lets a method such as saveCard call
     * hasCard or insertCardFields while the connection is already open, without that nested
     * close() closing it.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Columns read back by getDownloadRecords. The spelling PasstypeId matches what
     * saveDownloadRecord writes.
     */
    private static final String[] downloadRecordColumns = {
            "SerialNumber",
            "WebServiceURL",
            "PasstypeId",
            "Date",
            "DownloadSize",
            "DownloadTime"
    };

    /**
     * Projection used only by hasCard, which checks the row count and never reads these values.
     */
    private final String[] passColumns = {
            "OrganizationName",
            "Description",
            "PassType",
            "ForegroundColor",
            "LabelColor",
            "SerialNumber",
            "PassTypeID",
            "WebServiceURL",
            "AuthenticationToken",
            "FormatVersion",
            "BackgroundColor",
            "TeamIdentifier",
            "ShareURL",
            "UserData",
            "Logo",
            "Thumbnail",
            "Strip",
            "Footer",
            "Background",
            "HeaderLabel",
            "HeaderValue",
            "PrimaryLabel1",
            "PrimaryValue1",
            "PrimaryLabel2",
            "PrimaryValue2",
            "BarcodeMessage",
            "BarcodeAltText",
            "BarcodeFormat",
            "LogoText"
    };

    /**
     * SAB holds a card's secondary, auxiliary and back fields, one row per field, with Type
     * telling which list the row came from.
     */
    public final String[] sabColumns = {
            "Id",
            "SerialNumber",
            "WebServiceURL",
            "Type",
            "Label",
            "Value"
    };

    public final String[] geofenceColumns = {
            "Id",
            "SerialNumber",
            "WebServiceURL",
            "Latitude",
            "Longitude",
            "Radius",
            "Expiration",
            "Transition",
            "Active"
    };

    /**
     * The rowid column is read as well, since the stored columns include no explicit Id.
     */
    private final String[] relevantDateColumns = {
            "rowid",
            "SerialNumber",
            "WebServiceURL",
            "RelevantDate",
            "Duration"
    };

    private final String[] bluetoothColumns = {
            "Id",
            "UUID",
            "SerialNumber",
            "WebServiceURL",
            "Message",
            "LastUpdate",
            "Active"
    };

    private PassDatabase() {
    }

    /**
     * Copies the location and identity fields but not Id or Active; saveGeofences adds those two
     * before writing.
     */
    public static ContentValues toContentValues(CardGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("SerialNumber", geofence.serialNumber);
        values.put("WebServiceURL", geofence.webServiceUrl);
        values.put("Latitude", geofence.latitude);
        values.put("Longitude", geofence.longitude);
        values.put("Radius", geofence.radius);
        values.put("Expiration", geofence.expiration);
        values.put("Transition", geofence.transition);
        return values;
    }

    /**
     * Fails fast instead of returning null, so callers find out at once that initInstance was
     * never called.
     */
    public static synchronized PassDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException(PassDatabase.class.getSimpleName() + " is not initialized, call initInstance(..) method first.");
        return instance;
    }

    /**
     * Only the first call of an application creates the helper; later calls from the same
     * application are ignored. The application context is kept so that no shorter-lived Context is
     * held by the static helper.
     */
    public static synchronized void initInstance(Context context) {
        // The helper and instance are rebuilt whenever the given context belongs to a different
        // application context than the one kept, not only on the first call.
        if (instance == null || appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            helper = new CardDatabaseHelper(appContext);
            instance = new PassDatabase();
        }
    }

    /**
     * Writes the tag line, then one debug line per key. A key with no value is logged with an
     * empty string.
     */
    public static void logProperties(String tag, Properties properties) {
        Log.d(TAG, tag);
        Object[] keys = properties.keySet().toArray();
        for (int i =0; i<keys.length; i++) {
            String key = (String)keys[i];
            String value = properties.getProperty(key, "");
            Log.d(TAG, tag + " - key, value: " + key + ", " + value);
        }
    }

    /**
     * Ids continue from the current SAB row count. For example, with 10 existing rows and a card
     * holding 2 secondary and 1 back field, the new rows get Ids 11, 12 and 13. The same
     * ContentValues object is reused, so each loop overwrites every column before calling replace.
     */
    private void insertCardFields(BaseCard card) {

        ContentValues values = new ContentValues();

        // countSabRows opens and closes on its own, so the count is taken before this method's own
        // open().
        int count = countSabRows();
        open();

        if (card.secondaryFields != null) {
            for(int i=0; i<card.secondaryFields.size(); i++) {
                count++;
                values.put("Id", count);
                values.put("SerialNumber", card.uniqueId.serialNumber);
                values.put("WebServiceURL", card.uniqueId.webServiceUrl);
                values.put("Type", "secondary");
                values.put("Label", card.secondaryFields.get(i).getLabel());
                values.put("Value", card.secondaryFields.get(i).getValue());
                // replace writes a new row, or overwrites a row that clashes on a key, such as a
                // row already holding the same Id.
                database.replace("SAB", "null", values);
            }
        }

        if (card.auxiliaryFields != null) {
            for(int i=0; i<card.auxiliaryFields.size(); i++) {
                count++;
                values.put("Id", count);
                values.put("SerialNumber", card.uniqueId.serialNumber);
                values.put("WebServiceURL", card.uniqueId.webServiceUrl);
                values.put("Type", "auxiliary");
                values.put("Label", card.auxiliaryFields.get(i).getLabel());
                values.put("Value", card.auxiliaryFields.get(i).getValue());
                database.replace("SAB", "null", values);
            }
        }

        if (card.backFields != null) {
            for(int i=0; i<card.backFields.size(); i++) {
                count++;
                values.put("Id", count);
                values.put("SerialNumber", card.uniqueId.serialNumber);
                values.put("WebServiceURL", card.uniqueId.webServiceUrl);
                values.put("Type", "back");
                values.put("Label", card.backFields.get(i).getLabel());
                values.put("Value", card.backFields.get(i).getValue());
                database.replace("SAB", "null", values);
            }
        }
        close();
    }

    /**
     * Counts SAB rows by running a full select. If the query throws, for example because the table
     * does not exist, it returns 0 so that Ids start at 1.
     */
    private int countSabRows() {
        Cursor cursor = null;
        int count = 0; boolean missingSab = false;
        try {
            open();
            cursor = database.rawQuery("select * from SAB;", null);
            cursor.moveToFirst();
            count = cursor.getCount();
        }
        catch(Exception e) {
            e.printStackTrace();
            missingSab = true;
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }
        return missingSab ? 0 : count;
    }

    /**
     * Turns the triggered geofences' request ids into an OR clause matching the Geofences Id
     * column. For example, request ids "a" and "b" give Id='a' or Id='b', and the separator is
     * left off after the last id. Any query error is logged and whatever was collected so far is
     * returned.
     */
    public final List<CardGeofence> getTriggeredCardGeofences(List<Geofence> list) {
        List<CardGeofence> triggered = new LinkedList<CardGeofence>();
        StringBuilder whereClause = new StringBuilder();
        for(int i=0; i<list.size(); i++) {
            Geofence geofence = list.get(i);
            whereClause.append("Id='").append(geofence.getRequestId()).append("'")
                    .append(i < list.size() - 1 ? " or ": "");
        }
        Log.d(TAG, "getTriggeredCardGeofences - where: " + whereClause);
        Cursor cursor = null;
        try {
            open();
            cursor = database.query(
                    "Geofences", geofenceColumns, whereClause.toString(), null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                triggered.add(new CardGeofence(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
            close();
        }
        return triggered;
    }

    /**
     * Writes the card's scalar properties to Cards, updating the row if hasCard finds one and
     * inserting it otherwise. It then replaces the card's SAB field rows. A null barcode, header,
     * logo text or missing primary field is stored as an empty string instead of being left out.
     */
    public final void saveCard(BaseCard card) {
        ContentValues values = new ContentValues();
        values.put("OrganizationName", card.organizationName);
        values.put("Description", card.description);
        values.put("PassType", card.passType);
        values.put("ForegroundColor", card.foregroundColor);
        values.put("LabelColor", card.labelColor);
        values.put("PassTypeID", card.uniqueId.passTypeIdentifier);
        values.put("AuthenticationToken", card.authenticationToken);
        values.put("FormatVersion", card.formatVersion);
        values.put("BackgroundColor", card.backgroundColor);
        values.put("TeamIdentifier", card.teamIdentifier);
        values.put("ShareURL", card.shareUrl);

        // The format stays an empty string when there is no barcode, matching the empty message
        // and alt text in the else branch.
        String barcodeFormat = "";
        if (card.barcode != null) {
            values.put("BarcodeMessage", card.barcode.message);
            values.put("BarcodeAltText", card.barcode.altText);
            barcodeFormat = card.barcode.format;
        }
        else {
            values.put("BarcodeMessage", "");
            values.put("BarcodeAltText", "");
        }
        values.put("BarcodeFormat", barcodeFormat);

        String headerLabel, headerValue;
        if (card.headerFields != null) {
            headerLabel = card.headerFields.getLabel();
            headerValue = card.headerFields.getValue();
        }
        else {
            headerLabel = "";
            headerValue = "";
        }
        values.put("HeaderLabel", headerLabel);
        values.put("HeaderValue", headerValue);

        String primaryLabel1, primaryValue1;
        // Only the first two primary fields have columns. A third or later entry of primaryFields is not
        // stored, and a missing one is stored as an empty string.
        if (card.primaryFields != null && card.primaryFields.size() > 0){
            primaryLabel1 = card.primaryFields.get(0).getLabel();
            primaryValue1 = card.primaryFields.get(0).getValue();
        }
        else {
            primaryLabel1 = "";
            primaryValue1 = "";
        }
        values.put("PrimaryLabel1", primaryLabel1);
        values.put("PrimaryValue1", primaryValue1);

        String primaryLabel2, primaryValue2;
        if (card.primaryFields != null && card.primaryFields.size() > 1){
            primaryLabel2 = card.primaryFields.get(1).getLabel();
            primaryValue2 = card.primaryFields.get(1).getValue();
        }
        else {
            primaryLabel2 = "";
            primaryValue2 = "";
        }
        values.put("PrimaryValue2", primaryValue2);
        values.put("PrimaryLabel2", primaryLabel2);

        String logotext = card.logoText != null ? card.logoText : "";
        values.put("LogoText", logotext);
        values.put("UserData", card.userDataPath);

        String qs = "SerialNumber=? and WebServiceURL=?";
        // Opening here keeps the count above zero across hasCard, deleteCardFields and
        // insertCardFields, so all of them run on one connection.
        open();
        // The update path keeps the existing serial number and URL because they are the WHERE
        // keys. Only the insert path puts them into the values. hasCard also matches the pass type
        // id, while the update matches only the serial number and URL.
        if (hasCard(card.uniqueId)) database.update("Cards", values, qs, new String[]{card.uniqueId.serialNumber, card.uniqueId.webServiceUrl});
        else {
            values.put("SerialNumber", card.uniqueId.serialNumber);
            values.put("WebServiceURL", card.uniqueId.webServiceUrl);
            database.insert("Cards", "null", values);
        }

        // Old field rows are deleted before the new ones go in, so a field removed from the card
        // does not survive in SAB.
        deleteCardFields(card.uniqueId.serialNumber, card.uniqueId.webServiceUrl);
        insertCardFields(card);
        close();
    }

    /**
     * One row per download. Because replace is used, a row that clashes with an existing key
     * overwrites it.
     */
    public final void saveDownloadRecord(CardDownloadStats download) {
        ContentValues values = new ContentValues();
        values.put("SerialNumber", download.cardId.serialNumber);
        values.put("WebServiceURL", download.cardId.webServiceUrl);
        values.put("PasstypeId", download.cardId.passTypeIdentifier);
        values.put("Date", download.date);
        values.put("DownloadSize", download.downloadSize);
        values.put("DownloadTime", download.downloadTime);
        open();
        database.replace("HttpDownloadRecords", "null", values);
        close();
    }

    public final void deleteCardFields(String serialNumber, String webServiceUrl) {
        // Returns without opening when either key is null, so the open count is untouched.
        if(serialNumber == null || webServiceUrl == null) return;
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it,
        // because the values are put straight into the WHERE text.
        serialNumber = DatabaseUtils.sqlEscapeString(serialNumber);
        webServiceUrl = DatabaseUtils.sqlEscapeString(webServiceUrl);
        open();
        database.delete("SAB", "SerialNumber= " + serialNumber + " and WebServiceURL=" + webServiceUrl, null);
        close();
    }

    /**
     * True only if a Cards row matches all three parts of the id. A query error is logged and
     * treated as false.
     */
    public final boolean hasCard(UniqueCardId card) {
        String query = "SerialNumber=? and WebServiceURL=? and PassTypeID=?";
        boolean containsCard = false;
        Cursor cursor = null;
        try {
            open();
            cursor = database.query("Cards", passColumns, query, new String[]{card.serialNumber, card.webServiceUrl, card.passTypeIdentifier}, null, null, null);
            if (cursor.getCount() > 0) containsCard = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close(); close();
        }
        return containsCard;
    }

    /**
     * Reads only SAB rows of Type back for the card, in the order the query returns them. Each Id
     * is parsed as an int into the TriTag, and the last two TriTag arguments are left empty.
     */
    public final ArrayList<TriTag> getBackFields(UniqueCardId card) {
        Cursor cursor = null;
        String where = "SerialNumber=? and WebServiceURL=? and Type='back'";
        ArrayList<TriTag> tagList = new ArrayList<>();
        try {
            open();
            cursor = database.query("SAB", sabColumns, where, new String[]{card.serialNumber, card.webServiceUrl}, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("Id"));
                String label = cursor.getString(cursor.getColumnIndex("Label"));
                String value = cursor.getString(cursor.getColumnIndex("Value"));
                tagList.add(new TriTag(Integer.parseInt(id), label, value, "", ""));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
           close();
        }
        return tagList;
    }

    // Reference-counted: the first caller opens the database, the last close() releases it.
    public final synchronized void open() {
        // Only the call that raises the count to 1 fetches the connection; later calls just count.
        if (openCount.incrementAndGet() == 1) database = helper.getWritableDatabase();
    }

    /**
     * Counts the card's Geofences rows whose Active column is 1. saveGeofences writes 1 for an
     * active geofence and 0 otherwise.
     */
    public final boolean hasActiveGeofences(String serialNumber, String webServiceUrl) {
        String selection = "SerialNumber=? and WebServiceURL=? and Active='1'";
        Cursor cursor = null; int count = 0;
        try {
            open();
            cursor = database.query(
                    "Geofences", geofenceColumns, selection, new String[]{serialNumber, webServiceUrl}, null, null, null);
            count = cursor.getCount();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor != null) cursor.close(); close(); }
        return count > 0;
    }

    public final synchronized void close() {
        // The connection is closed only when the last outstanding open() is matched.
        if (openCount.decrementAndGet() == 0) database.close();
    }

    /**
     * The early return inside try still runs finally, so the cursor is closed and the open count
     * goes down on that path too.
     */
    public final boolean hasBluetoothBeacon(UniqueCardId card) {
        String query = "SerialNumber=? and WebServiceURL=?";
        Cursor cursor = null;
        try {
            open();
            cursor = database.query("BluetoothLE", bluetoothColumns, query, new String[]{card.serialNumber, card.webServiceUrl}, null, null, null);
            if(cursor.getCount() > 0) return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
            close();
        }
        return false;
    }

    /**
     * Unlike hasActiveGeofences, this counts every geofence row for the card, whatever its Active
     * value.
     */
    public final boolean hasGeofences(String serialNumber, String webServiceUrl) {
        String selection = "SerialNumber=? and WebServiceURL=?";
        Cursor cursor = null; int count = 0;
        try {
            open();
            cursor = database.query(
                    "Geofences", geofenceColumns, selection, new String[]{serialNumber, webServiceUrl}, null, null, null);
            count = cursor.getCount();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor != null) cursor.close(); close(); }
        return count > 0;
    }

    /**
     * Returns every card's id, newest inserted row first, because of the ROWID DESC order. The
     * fourth UniqueCardId argument is null. This method has no try block, so a query error
     * propagates and skips close().
     */
    public final ArrayList<UniqueCardId> getAllCardIds() {
        ArrayList<UniqueCardId> idList = new ArrayList<>();
        String[] columns = {
                "SerialNumber",
                "WebServiceURL",
                "PassTypeID"
        };
        open();
        Cursor cursor = database.query("Cards", columns, null, null, null, null, "ROWID DESC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String serialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
            String webserviceURL = cursor.getString(cursor.getColumnIndex("WebServiceURL"));
            String passId = cursor.getString(cursor.getColumnIndex("PassTypeID"));
            idList.add(new UniqueCardId(serialNumber, webserviceURL, passId, null));
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return idList;
    }

    /**
     * Loads the card's stored preferences text into a Properties object. The match also requires
     * PasstypeId, unlike getCardPreferences. If no row matches, or reading fails, the returned
     * Properties is empty.
     */
    public final Properties getCardProperties(UniqueCardId card) {
        String selection = "SerialNumber=" + DatabaseUtils.sqlEscapeString(card.serialNumber)
                + " and WebServiceURL=" + DatabaseUtils.sqlEscapeString(card.webServiceUrl)
                + " and PasstypeId=" + DatabaseUtils.sqlEscapeString(card.passTypeIdentifier);
        Properties properties = new Properties();
        Cursor cursor = null;
        try {
            open();
            cursor = database.query(
                    "CardPreferences", CardDatabaseHelper.PreferenceColumns.columns,
                    selection, null, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String propertyValue = cursor.getString(cursor.getColumnIndex("Properties"));
                // Properties.load parses the key=value lines written by saveCardPreferences and
                // skips the comment line that store adds.
                properties.load(new StringReader(propertyValue));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor != null) cursor.close(); close(); }
        logProperties("getCardProperties", properties);
        return properties;
    }

    public final void deleteGeofences(String serialNumber, String webServiceUrl) {
        if(serialNumber == null || webServiceUrl == null) return;
        serialNumber = DatabaseUtils.sqlEscapeString(serialNumber);
        webServiceUrl = DatabaseUtils.sqlEscapeString(webServiceUrl);
        open();
        database.delete(
                "Geofences", "SerialNumber= " + serialNumber + " and WebServiceURL=" + webServiceUrl, null);
        close();
    }

    /**
     * Builds a RelevantDate from every row of the table, across all cards. A query error is logged
     * and the dates read so far are returned.
     */
    public final ArrayList<RelevantDate> getRelevantDates() {
        Cursor cursor = null;
        ArrayList<RelevantDate> dates = new ArrayList<>();
        try {
            open();
            cursor = database.query(
                    "RelevantDate", relevantDateColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                dates.add(new RelevantDate(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
           close();
        }
        return dates;
    }

    /**
     * Returns the card's geofences whatever their Active value; an error yields the list read so
     * far.
     */
    public final List<CardGeofence> getGeofences(String serialNumber, String webServiceUrl) {
        Cursor cursor = null;
        List<CardGeofence> fenceList = new ArrayList<CardGeofence>();
        String where = "SerialNumber=? and WebServiceURL = ?";
        try {
            open();
            cursor = database.query(
                    "Geofences", geofenceColumns, where, new String[]{serialNumber, webServiceUrl}, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                fenceList.add(new CardGeofence(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }
        return fenceList;
    }

    /**
     * Same as getCardProperties but matched on serial number and URL alone, so the pass type id
     * does not matter. It logs under the same getCardProperties tag.
     */
    public final Properties getCardPreferences(UniqueCardId card) {
        String selection = "SerialNumber=" + DatabaseUtils.sqlEscapeString(card.serialNumber)
                + " and WebServiceURL=" + DatabaseUtils.sqlEscapeString(card.webServiceUrl);
        Properties properties = new Properties();
        Cursor cursor = null;
        try {
            open();
            cursor = database.query(
                    "CardPreferences", CardDatabaseHelper.PreferenceColumns.columns,
                    selection, null, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String propertyValue = cursor.getString(cursor.getColumnIndex("Properties"));
                properties.load(new StringReader(propertyValue));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor != null) cursor.close(); close(); }
        logProperties("getCardProperties", properties);
        return properties;
    }

    /**
     * Reads every beacon row across all cards; the Id returned is the composite one written by
     * saveBluetoothBeacons.
     */
    public final ArrayList<BluetoothBeacon> getBluetoothBeacons() {
        Cursor cursor = null;
        ArrayList<BluetoothBeacon> beacons = new ArrayList<>();
        try {
            open();
            cursor = database.query(
                    "BluetoothLE", bluetoothColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                beacons.add(new BluetoothBeacon(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }
        return beacons;
    }

    public final void deleteBluetoothBeacons(String serialNumber, String webServiceUrl) {
        if (serialNumber == null || webServiceUrl == null) return;
        serialNumber = DatabaseUtils.sqlEscapeString(serialNumber);
        webServiceUrl = DatabaseUtils.sqlEscapeString(webServiceUrl);
        open();
        database.delete("BluetoothLE", "SerialNumber= " + serialNumber + " and WebServiceURL=" + webServiceUrl, null);
        close();
    }

    /**
     * Maps each download row to stats keyed by a UniqueCardId built from the row. A later row
     * whose key equals an earlier one replaces it in the map.
     */
    public final HashMap<UniqueCardId, CardDownloadStats> getDownloadRecords() {
        HashMap<UniqueCardId, CardDownloadStats> downloadMap = new HashMap<>();
        Cursor cursor = null;
        try {
            open();
            cursor = database.query(
                    "HttpDownloadRecords", downloadRecordColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String serialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
                String webserviceURL = cursor.getString(cursor.getColumnIndex("WebServiceURL"));
                String passId = cursor.getString(cursor.getColumnIndex("PasstypeId"));
                UniqueCardId cardId = new UniqueCardId(serialNumber, webserviceURL, passId, null);
                long date = cursor.getLong(cursor.getColumnIndex("Date"));
                long size = cursor.getLong(cursor.getColumnIndex("DownloadSize"));
                long downloadTime = cursor.getLong(cursor.getColumnIndex("DownloadTime"));
                downloadMap.put(cardId, new CardDownloadStats(cardId, date, size, downloadTime));
                cursor.moveToNext();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }
        return downloadMap;
    }

    /**
     * Replaces the card's geofence rows with the given ones; Id is the geofence's request id.
     */
    public final void saveGeofences(UniqueCardId card, List<CardGeofence> geofences) {
        open();
        // The delete uses bound arguments, so the values need no escaping here, unlike
        // deleteGeofences.
        database.delete("Geofences", "SerialNumber=? and WebServiceURL=?", new String[]{card.serialNumber, card.webServiceUrl});
        for (CardGeofence geofence : geofences) {
            ContentValues values = toContentValues(geofence);
            values.put("Id", geofence.id);
            values.put("Active", geofence.active ? 1 : 0);
            // The null column hack is fine because the values always hold at least the location
            // columns.
            database.replace("Geofences", null, values);
        }
        close();
    }

    /**
     * Replaces the card's beacon rows with the given ones. Id is keyed by card, as the table's key
     * is the Id alone.
     */
    public final void saveBluetoothBeacons(UniqueCardId card, List<BluetoothBeacon> beacons) {
        open();
        database.delete("BluetoothLE", "SerialNumber=? and WebServiceURL=?", new String[]{card.serialNumber, card.webServiceUrl});
        for (BluetoothBeacon beacon : beacons) {
            ContentValues values = new ContentValues();
            // For example, serial "S1", URL "U1" and beacon id 7 give the Id "S1|U1|7", so the
            // same beacon id under two cards does not clash.
            values.put("Id", card.serialNumber + "|" + card.webServiceUrl + "|" + beacon.id);
            values.put("UUID", beacon.uuid);
            values.put("SerialNumber", card.serialNumber);
            values.put("WebServiceURL", card.webServiceUrl);
            values.put("Message", beacon.message);
            // Stored as the text of the current epoch milliseconds.
            values.put("LastUpdate", String.valueOf(System.currentTimeMillis()));
            values.put("Active", 1);
            database.replace("BluetoothLE", null, values);
        }
        close();
    }

    /**
     * Replaces the card's relevant date rows. Duration is the time from the date to the end of
     * its window; RelevantDate(Cursor) makes the window that long on either side.
     */
    public final void saveRelevantDates(UniqueCardId card, List<RelevantDate> dates) {
        open();
        database.delete("RelevantDate", "SerialNumber=? and WebServiceURL=?", new String[]{card.serialNumber, card.webServiceUrl});
        for (RelevantDate date : dates) {
            ContentValues values = new ContentValues();
            values.put("SerialNumber", card.serialNumber);
            values.put("WebServiceURL", card.webServiceUrl);
            values.put("RelevantDate", date.relevantDate.getTime());
            // Stored in milliseconds. For example, a relevant date at 1000 and an end date at 4600
            // store a Duration of 3600.
            values.put("Duration", date.endDate.getTime() - date.relevantDate.getTime());
            database.replace("RelevantDate", null, values);
        }
        close();
    }

    /**
     * Stores the card's preferences as "key=value" text, read back by getCardProperties.
     */
    public final void saveCardPreferences(UniqueCardId card, Properties properties) {
        StringWriter writer = new StringWriter();
        try {
            // Properties.store escapes special characters and writes a leading comment line before
            // the key=value lines. If it throws, whatever the writer already holds is still saved.
            properties.store(writer, null);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        ContentValues values = new ContentValues();
        values.put("SerialNumber", card.serialNumber);
        values.put("WebServiceURL", card.webServiceUrl);
        values.put("PasstypeId", card.passTypeIdentifier);
        values.put("Properties", writer.toString());
        open();
        // replace overwrites any stored row that clashes on the table's key instead of adding a
        // duplicate.
        database.replace("CardPreferences", null, values);
        close();
    }

    /**
     * The notification switches a new card starts with, from the flavor's defaults.
     */
    public static Properties defaultCardPreferences() {
        // Each value is the text "true" or "false" from a flavor default flag, so a stored
        // preference can be read back with the same keys.
        Properties properties = new Properties();
        properties.setProperty("notification_messages", String.valueOf(FlavoredProperties.NotificationDefaults.notifyMessages));
        properties.setProperty("notification_rewards", String.valueOf(FlavoredProperties.NotificationDefaults.notifyRewards));
        properties.setProperty("notification_exclusive_offer", String.valueOf(FlavoredProperties.NotificationDefaults.notifyExclusiveOffers));
        properties.setProperty("notification_announcement", String.valueOf(FlavoredProperties.NotificationDefaults.notifyAnnouncements));
        properties.setProperty("notification_updates", String.valueOf(FlavoredProperties.NotificationDefaults.notifyUpdates));
        properties.setProperty("notification_location", String.valueOf(FlavoredProperties.NotificationDefaults.notifyLocation));
        return properties;
    }

    /**
     * Removes the card row and every row that belongs to the card (serial number and URL).
     */
    public final void deleteCard(UniqueCardId card) {
        String[] args = {card.serialNumber, card.webServiceUrl};
        open();
        // Every table is cleared on serial number and URL only, inside one open() and close()
        // pair. A card with the same pair but another pass type id loses its rows too.
        for (String table : new String[]{"Cards", "SAB", "Geofences", "BluetoothLE", "RelevantDate", "CardPreferences", "HttpDownloadRecords"}) {
            database.delete(table, "SerialNumber=? and WebServiceURL=?", args);
        }
        close();
    }
}
