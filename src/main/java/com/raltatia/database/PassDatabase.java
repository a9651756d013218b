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
import com.raltatia.components.RelevantDate;
import com.raltatia.components.TriTag;
import com.raltatia.components.UniqueCardId;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class PassDatabase {
    public static final String TAG = "a";
    private static CardDatabaseHelper helper;
    private static PassDatabase instance;
    /**
     * Shared handle, replaced by each open() that raises the open count from 0 to 1. It stays
     * usable only while the count is above 0.
     */
    public static SQLiteDatabase database;
    /**
     * Number of open() calls not yet matched by close().
     */
    private final AtomicInteger openCount = new AtomicInteger();
    private static final String[] downloadRecordColumns = {
            "SerialNumber",
            "WebServiceURL",
            "PasstypeId",
            "Date",
            "DownloadSize",
            "DownloadTime"
    };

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
     * Builds the row for the Geofences table. Id and Active are not set here.
     */
    public static ContentValues toContentValues(CardGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("SerialNumber", geofence.b);
        values.put("WebServiceURL", geofence.c);
        values.put("Latitude", Double.valueOf(geofence.d));
        values.put("Longitude", Double.valueOf(geofence.e));
        values.put("Radius", Float.valueOf(geofence.f));
        values.put("Expiration", Long.valueOf(geofence.g));
        values.put("Transition", Integer.valueOf(geofence.h));
        return values;
    }

    /**
     * Throws until initInstance has run once.
     */
    public static synchronized PassDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException(PassDatabase.class.getSimpleName() + " is not initialized, call initInstance(..) method first.");
        return instance;
    }

    /**
     * Only the first call creates the helper. Later calls, even with another Context, are ignored.
     * The application context is kept so that no shorter-lived Context is held by the static
     * helper.
     */
    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            helper = new CardDatabaseHelper(context.getApplicationContext());
            instance = new PassDatabase();
        }
    }

    /**
     * Logs each key with its value. A key without a value logs an empty string.
     */
    public static void logProperties(String tag, Properties properties) {
        Log.d(TAG, tag);
        Object[] keys = properties.keySet().toArray();
        int length = keys.length;
        for (int i =0; i<length; i++) {
            String key = (String)keys[i];
            String value = properties.getProperty(key, "");
            Log.d(TAG, tag + " - key, value: " + key + ", " + value);
        }
    }

    /**
     * Rewrites every secondary, auxiliary and back field of the card as SAB rows. The caller must
     * clear the card's old rows first, as saveCard does through deleteCardFields.
     */
    private void insertCardFields(BaseCard card) {

        ContentValues values = new ContentValues();

        // Ids continue from the current SAB row count. With 5 rows and a card with 2 secondary and
        // 1 back field, the new rows get Ids 6, 7 and 8. The count runs its own open/close, so it
        // is taken before this method's open().
        int count = countSabRows();
        open();

        if (card.r != null) {
            for(int i=0; i<card.r.size(); i++) {
                // One ContentValues is reused across all three loops. This is sound only because
                // every loop puts all six keys on each pass, so no value carries over from the row
                // before.
                count++;
                values.put("Id", Integer.valueOf(count));
                values.put("SerialNumber", card.c.a);
                values.put("WebServiceURL", card.c.b);
                values.put("Type", "secondary");
                values.put("Label", card.r.get(i).getLabel());
                values.put("Value", card.r.get(i).getValue());
                // replace inserts the row, or swaps out an existing row that conflicts with a
                // unique constraint of the table.
                database.replace("SAB", "null", values);
            }
        }

        if (card.s_2 != null) {
            for(int i=0; i<card.s_2.size(); i++) {
                count++;
                values.put("Id", Integer.valueOf(count));
                values.put("SerialNumber", card.c.a);
                values.put("WebServiceURL", card.c.b);
                values.put("Type", "auxiliary");
                values.put("Label", card.s_2.get(i).getLabel());
                values.put("Value", card.s_2.get(i).getValue());
                database.replace("SAB", "null", values);
            }
        }

        if (card.t != null) {
            for(int i=0; i<card.t.size(); i++) {
                count++;
                values.put("Id", Integer.valueOf(count));
                values.put("SerialNumber", card.c.a);
                values.put("WebServiceURL", card.c.b);
                values.put("Type", "back");
                values.put("Label", card.t.get(i).getLabel());
                values.put("Value", card.t.get(i).getValue());
                database.replace("SAB", "null", values);
            }
        }
        close();
    }

    /**
     * Returns the number of rows in SAB. Any failure, such as a missing table, returns 0 instead
     * of throwing.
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
     * Loads the stored geofences whose Id matches the request id of a triggered Geofence. Two ids
     * give "Id='x' or Id='y'". An empty list leaves the selection empty, and the query then
     * applies no filter, so every geofence row is returned.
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
     * Upserts the card row, then replaces its SAB field rows. The outer open() keeps the
     * connection open through the nested open/close pairs in hasCard, deleteCardFields and
     * insertCardFields, so they share one connection.
     */
    public final void saveCard(BaseCard card) {
        ContentValues values = new ContentValues();
        values.put("OrganizationName", card.f_3);
        values.put("Description", card.g);
        values.put("PassType", card.d_3);
        values.put("ForegroundColor", card.e);
        values.put("LabelColor", card.h);
        values.put("PassTypeID", card.c.c);
        values.put("AuthenticationToken", card.n);
        values.put("FormatVersion", card.i);
        values.put("BackgroundColor", card.j);
        values.put("TeamIdentifier", card.k);
        values.put("ShareURL", card.l);

        // A card without a barcode stores empty strings rather than nulls in the three barcode
        // columns.
        String barcodeFormat = "";
        if (card.o != null) {
            values.put("BarcodeMessage", card.o.a);
            values.put("BarcodeAltText", card.o.b);
            barcodeFormat = card.o.c;
        }
        else {
            values.put("BarcodeMessage", "");
            values.put("BarcodeAltText", "");
        }
        values.put("BarcodeFormat", barcodeFormat);

        String headerLabel, headerValue;
        if (card.p != null) {
            headerLabel = card.p.getLabel();
            headerValue = card.p.getValue();
        }
        else {
            headerLabel = "";
            headerValue = "";
        }
        values.put("HeaderLabel", headerLabel);
        values.put("HeaderValue", headerValue);

        String primaryLabel1, primaryValue1;
        // Only the first two primary fields have columns. A third or later entry of q is not
        // stored, and a missing one is stored as an empty string.
        if (card.q != null && card.q.size() > 0){
            primaryLabel1 = card.q.get(0).getLabel();
            primaryValue1 = card.q.get(0).getValue();
        }
        else {
            primaryLabel1 = "";
            primaryValue1 = "";
        }
        values.put("PrimaryLabel1", primaryLabel1);
        values.put("PrimaryValue1", primaryValue1);

        String primaryLabel2, primaryValue2;
        if (card.q != null && card.q.size() > 1){
            primaryLabel2 = card.q.get(1).getLabel();
            primaryValue2 = card.q.get(1).getValue();
        }
        else {
            primaryLabel2 = "";
            primaryValue2 = "";
        }
        values.put("PrimaryValue2", primaryValue2);
        values.put("PrimaryLabel2", primaryLabel2);

        String logotext = card.m != null ? card.m : "";
        values.put("LogoText", logotext);
        values.put("UserData", card.C);

        String qs = "SerialNumber=? and WebServiceURL=?";
        open();
        // hasCard matches on serial number, web service URL and pass type id, but the update
        // matches only the first two. SerialNumber and WebServiceURL are written only on insert,
        // so an update never changes the key.
        if (hasCard(card.c)) database.update("Cards", values, qs, new String[]{card.c.a, card.c.b});
        else {
            values.put("SerialNumber", card.c.a);
            values.put("WebServiceURL", card.c.b);
            database.insert("Cards", "null", values);
        }

        // The delete must come before the insert, or the card's old field rows would remain next
        // to the new ones.
        deleteCardFields(card.c.a, card.c.b);
        insertCardFields(card);
        close();
    }

    /**
     * Stores one download record per replace call; a row that conflicts with a unique constraint
     * of the table is replaced.
     */
    public final void saveDownloadRecord(CardDownloadStats download) {
        ContentValues values = new ContentValues();
        values.put("SerialNumber", download.a.a);
        values.put("WebServiceURL", download.a.b);
        values.put("PasstypeId", download.a.c);
        values.put("Date", download.b);
        values.put("DownloadSize", download.c);
        values.put("DownloadTime", download.d);
        open();
        database.replace("HttpDownloadRecords", "null", values);
        close();
    }

    /**
     * Deletes all SAB rows of one card. A null serial number or URL deletes nothing.
     * sqlEscapeString quotes each value, so it can be placed straight into the where clause.
     */
    public final void deleteCardFields(String serialNumber, String webServiceUrl) {
        if(serialNumber == null || webServiceUrl == null) return;
        serialNumber = DatabaseUtils.sqlEscapeString(serialNumber);
        webServiceUrl = DatabaseUtils.sqlEscapeString(webServiceUrl);
        open();
        database.delete("SAB", "SerialNumber= " + serialNumber + " and WebServiceURL=" + webServiceUrl, null);
        close();
    }

    /**
     * Any query failure is reported as "not present".
     */
    public final boolean hasCard(UniqueCardId card) {
        String query = "SerialNumber=? and WebServiceURL=? and PassTypeID=?";
        boolean containsCard = false;
        Cursor cursor = null;
        try {
            open();
            cursor = database.query("Cards", passColumns, query, new String[]{card.a, card.b, card.c}, null, null, null);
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
     * Returns only rows of type 'back', with the Id parsed from its stored text. The last two
     * TriTag arguments are always empty strings. A failure partway through returns the entries
     * read so far.
     */
    public final ArrayList<TriTag> getBackFields(UniqueCardId card) {
        Cursor cursor = null;
        String where = "SerialNumber=? and WebServiceURL=? and Type='back'";
        ArrayList<TriTag> tagList = new ArrayList<>();
        try {
            open();
            cursor = database.query("SAB", sabColumns, where, new String[]{card.a, card.b}, null, null, null);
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
        if (openCount.incrementAndGet() == 1) database = helper.getWritableDatabase();
    }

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

    /**
     * Must pair with exactly one open(). The connection is closed only when the count returns to
     * 0, and an extra call would take the count below zero.
     */
    public final synchronized void close() {
        if (openCount.decrementAndGet() == 0) database.close();
    }

    public final boolean hasBluetoothBeacon(UniqueCardId card) {
        String query = "SerialNumber=? and WebServiceURL=?";
        Cursor cursor = null;
        try {
            open();
            cursor = database.query("BluetoothLE", bluetoothColumns, query, new String[]{card.a, card.b}, null, null, null);
            // Returning from inside try still runs the finally block, so the cursor and the
            // connection are released.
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
     * Returns the ids of all cards, newest insert first (ROWID DESC). The fourth UniqueCardId
     * argument is always null here.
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
     * Matches on pass type id as well as serial number and URL, unlike getCardPreferences. Only
     * the first matching row is loaded. With no row, or on any failure, the returned Properties is
     * empty.
     */
    public final Properties getCardProperties(UniqueCardId card) {
        String selection = "SerialNumber=" + DatabaseUtils.sqlEscapeString(card.a)
                + " and WebServiceURL=" + DatabaseUtils.sqlEscapeString(card.b)
                + " and PasstypeId=" + DatabaseUtils.sqlEscapeString(card.c);
        Properties properties = new Properties();
        Cursor cursor2 = null;
        try {
            open();
            cursor2 = database.query(
                    "CardPreferences", CardDatabaseHelper.PreferenceColumns.columns,
                    selection, null, null, null, null);
            cursor2.moveToFirst();
            if (!cursor2.isAfterLast()) {
                String propertyValue = cursor2.getString(cursor2.getColumnIndex("Properties"));
                properties.load(new StringReader(propertyValue));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor2 != null) cursor2.close(); close(); }
        logProperties("getCardProperties", properties);
        return properties;
    }

    /**
     * A null serial number or URL deletes nothing.
     */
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
     * Reads every RelevantDate row. A failure partway through returns the dates read so far.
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
     * Same as getCardProperties, but matches on serial number and URL only. Only the first
     * matching row is loaded, and the result is empty when none is found.
     */
    public final Properties getCardPreferences(UniqueCardId card) {
        String selection = "SerialNumber=" + DatabaseUtils.sqlEscapeString(card.a)
                + " and WebServiceURL=" + DatabaseUtils.sqlEscapeString(card.b);
        Properties properties = new Properties();
        Cursor cursor2 = null;
        try {
            open();
            cursor2 = database.query(
                    "CardPreferences", CardDatabaseHelper.PreferenceColumns.columns,
                    selection, null, null, null, null);
            cursor2.moveToFirst();
            if (!cursor2.isAfterLast()) {
                String propertyValue = cursor2.getString(cursor2.getColumnIndex("Properties"));
                properties.load(new StringReader(propertyValue));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally { if(cursor2 != null) cursor2.close(); close(); }
        logProperties("getCardProperties", properties);
        return properties;
    }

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

    /**
     * A null serial number or URL deletes nothing.
     */
    public final void deleteBluetoothBeacons(String serialNumber, String webServiceUrl) {
        if (serialNumber == null || webServiceUrl == null) return;
        serialNumber = DatabaseUtils.sqlEscapeString(serialNumber);
        webServiceUrl = DatabaseUtils.sqlEscapeString(webServiceUrl);
        open();
        database.delete("BluetoothLE", "SerialNumber= " + serialNumber + " and WebServiceURL=" + webServiceUrl, null);
        close();
    }

    /**
     * Builds one entry per download record row. A later row with a key equal to an earlier one
     * replaces it in the map.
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
                long time = cursor.getLong(cursor.getColumnIndex("Date"));
                long size = cursor.getLong(cursor.getColumnIndex("DownloadSize"));
                long time2 = cursor.getLong(cursor.getColumnIndex("DownloadTime"));
                downloadMap.put(cardId, new CardDownloadStats(cardId, time, size, time2));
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
}
