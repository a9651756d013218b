/*
 * Sets up the SQLite schema that stores wallet cards and their related data. A fresh install runs
 * onCreate, which builds seven tables one statement at a time. An existing database runs
 * onUpgrade, which adds only the tables introduced at schema versions 15 and 16 and leaves the
 * others alone. Cards, SAB, RelevantDate, HttpDownloadRecords and CardPreferences are keyed on
 * SerialNumber plus WebServiceURL, some with an extra column, while Geofences and BluetoothLE are
 * keyed on Id alone. The HttpDownloadRecords and CardPreferences definitions are written in both
 * methods, so a change to either must be made in both places and paired with a higher version
 * number in the constructor.
 */
package com.raltatia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Implementation of a {@link android.database.sqlite.SQLiteOpenHelper SQLiteOpenHelper} for
 * locally storing a wallet card.
 */

public class CardDatabaseHelper extends SQLiteOpenHelper
{
    public static final String TAG = "CardDatabaseHelper";

    /**
     * Columns of the CardPreferences table
     */
    public static final class PreferenceColumns {
        /**
         * Names in the same order as the CardPreferences columns; note the spelling PasstypeId,
         * which differs from PassTypeID in the Cards table.
         */
        public static String[] columns = { "SerialNumber", "WebServiceURL", "PasstypeId", "Properties" };
    }

    /**
     * Creates the helper for the app's database.
     */

    CardDatabaseHelper(Context context) {
        // Opens the database file "Purple" with the default cursor factory at schema version 16;
        // SQLiteOpenHelper compares this number with the stored one and calls onCreate for a new
        // file or onUpgrade when the stored version is lower.
        super(context, "Purple", null, 16);
    }


    /**
     * Sequentially creates all of the required SQL tables.
     * @param db  The Pass SQL Database
     */

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Only the first twelve columns are not null; ShareURL is text and may be null, and the
        // columns from UserData on have no declared type, so SQLite gives them no affinity and
        // keeps each value in whatever type it was inserted as.
        String sql =
                "create table Cards" +
                "(" +
                "OrganizationName text not null ," +
                "Description text not null ," +
                "PassType text not null ," +
                "ForegroundColor text not null ," +
                "LabelColor text not null ," +
                " SerialNumber text not null," +
                "PassTypeID text not null ," +
                "WebServiceURL text not null ," +
                "AuthenticationToken text not null ," +
                "FormatVersion text not null ," +
                "BackgroundColor text not null ," +
                "TeamIdentifier text not null ," +
                "ShareURL text ," +
                "UserData," +
                "Logo," +
                "Thumbnail," +
                "Strip," +
                "Footer," +
                "Background," +
                "HeaderLabel," +
                "HeaderValue," +
                "PrimaryLabel1," +
                "PrimaryValue1," +
                "PrimaryLabel2," +
                "PrimaryValue2," +
                "BarcodeMessage," +
                "BarcodeAltText," +
                "BarcodeFormat," +
                "LogoText," +
                " primary key (WebServiceURL," +
                "SerialNumber)" +
                ");";

        db.execSQL(sql);

        // SAB can hold several rows per card, told apart by Id within one SerialNumber and
        // WebServiceURL pair.
        sql =
            "create table SAB" +
            " (" +
            "Id text not null," +
            "SerialNumber text not null," +
            "WebServiceURL text not null," +
            "Type text not null," +
            "Label text not null," +
            "Value text not null, " +
            "primary key(" +
            "Id," +
            "SerialNumber," +
            "WebServiceURL)" +
            ");";

        db.execSQL(sql);

        // Because the key is Id alone, two cards cannot share a geofence Id. Latitude, Longitude,
        // Radius and Active have text affinity, so a numeric value such as Active = 1 written by
        // CardBackFragment is stored as the text '1'.
        sql = "create table Geofences" +
                " (" +
                "Id text not null,"+
                "SerialNumber text not null," +
                "WebServiceURL text not null," +
                "Latitude text not null," +
                "Longitude text not null," +
                "Radius text not null," +
                "Expiration text not null," +
                "Transition text not null, " +
                "Active text not null, " +
                "primary key(Id)" +
                ");";
        db.execSQL(sql);

        // "long" is not an SQLite type name and matches none of the affinity keywords, so these
        // columns get NUMERIC affinity and integer values stay integers; putting RelevantDate in
        // the key allows several dates per card but not the same date twice.
        sql = "create table RelevantDate" +
                " (" +
                "SerialNumber text not null," +
                "WebServiceURL text not null," +
                "RelevantDate long not null," +
                "Duration long not null," +
                "primary key(" +
                "SerialNumber," +
                "WebServiceURL," +
                "RelevantDate" +
                ")" +
                ");";
        db.execSQL(sql);

        // Active is the only column here with no declared type and no not null rule.
        sql = "create table BluetoothLE" +
                " (" +
                "Id text not null," +
                "SerialNumber text not null," +
                "WebServiceURL text not null," +
                "UUID text not null," +
                "Message text not null," +
                "LastUpdate text not null," +
                "Active," +
                "primary key(Id)" +
                ");";

        db.execSQL(sql);

        // There is one row per SerialNumber, WebServiceURL and PasstypeId triple; a second plain
        // insert for the same triple violates the primary key.
        sql = "create table HttpDownloadRecords" +
                " (" +
                "SerialNumber text not null, " +
                "WebServiceURL text not null, " +
                "PasstypeId text not null, " +
                "Date long not null, " +
                "DownloadSize long not null, " +
                "DownloadTime long not null, " +
                "primary key(" +
                "SerialNumber," +
                "WebServiceURL," +
                "PasstypeId" +
                ")" +
                ");";

        db.execSQL(sql);

        sql = "create table CardPreferences" +
                " (" +
                "SerialNumber text not null, " +
                "WebServiceURL text not null, " +
                "PasstypeId text not null, " +
                "Properties text not null, " +
                "primary key(" +
                "SerialNumber," +
                "WebServiceURL," +
                "PasstypeId" +
                ")" +
                ");";

        db.execSQL(sql);
    }

    /**
     * Upgrades the database by creating the tables that older versions lack.
     * @param db The Pass SQL Database
     * @param oldVersion Old Version ID
     * @param newVersion New Version ID
     */

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {

        // Logged at warning level so schema changes show up in the device log.
        Log.w(CardDatabaseHelper.TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);

        // Each check looks only at oldVersion and the checks run in order. An upgrade from 14
        // therefore creates both tables, and one from 15 creates only CardPreferences. Each
        // statement must match the one in onCreate so that upgraded and fresh installs end with
        // the same tables.
        if(oldVersion < 15) {
            String sql = "create table HttpDownloadRecords" +
                    " (" +
                    "SerialNumber text not null, " +
                    "WebServiceURL text not null, " +
                    "PasstypeId text not null, " +
                    "Date long not null, " +
                    "DownloadSize long not null, " +
                    "DownloadTime long not null, " +
                    "primary key(" +
                    "SerialNumber," +
                    "WebServiceURL," +
                    "PasstypeId" +
                    ")" +
                    ");";

            db.execSQL(sql);
        }

        // An upgrade from 15 to 16 reaches only this block.
        if(oldVersion < 16){
            String sql = "create table CardPreferences" +
                    " (" +
                    "SerialNumber text not null, " +
                    "WebServiceURL text not null, " +
                    "PasstypeId text not null, " +
                    "Properties text not null, " +
                    "primary key(" +
                    "SerialNumber," +
                    "WebServiceURL," +
                    "PasstypeId" +
                    ")" +
                    ");";

            db.execSQL(sql);
        }
    }

}
