/*
 * Gathers stateless static helpers; the private constructor allows no instances. Shared state
 * lives elsewhere: the default SharedPreferences (device id, GCM registration id, sound settings),
 * the PassDatabase singleton, and the PurpleApp card list, which is changed only under its write
 * lock. addCard parses a pass, writes its database rows, puts it in the app list and starts
 * registration with its web service. deleteCardWithDependents undoes those steps and recurses into
 * cards the card installed. Images are decoded in two passes, bounds first and then with a
 * power-of-two sample size. A picked or photographed image goes from createImageChooserIntent
 * through the fixed temp Uri to handleImageResult, which hands it to the page as base64.
 */
package com.raltatia.components;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltatia.barcode.BarcodeCaptureActivity;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.services.DLIntentService;
import com.raltatia.services.GEOIntentService;
import com.raltatia.services.RegisterIntentService;
import com.raltatia.services.UnregisterIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens, services and the JavaScript bridge: card install and
 * removal, lookups by referral URL, device and app details, files, images and intents.
 */
public final class CardHelper {
    private static final String TAG = CardHelper.class.getSimpleName();
    /**
     * Preference key for the random per-install id kept by getUniqueDeviceId.
     */
    private static final String PREF_DEVICE_ID = "unique_device_id";
    /**
     * Preference key for the cached GCM registration id. A stored empty string makes
     * getRegistrationId register again.
     */
    private static final String PREF_REGISTRATION_ID = "gcm_registration_id";
    /**
     * A fixed name in the cache folder, so each camera capture overwrites the previous one and
     * createTempImageUri always yields the same Uri.
     */
    private static final String TEMP_IMAGE_NAME = "purple_capture.jpg";

    private CardHelper() {
    }

    /* ---------- files ---------- */

    /**
     * Reads one serialized object. A missing or empty file, or any read error, gives null.
     */
    public static Object readObjectFromFile(String path) {
        File file = new File(path);
        // ObjectInputStream reads a header in its constructor and throws EOFException on zero
        // bytes, so an empty file is turned into null here first.
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            // Only the first object in the file is read; anything after it is ignored.
            return input.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // input stays null when opening threw, so only a stream that was actually opened gets
            // closed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as readObjectFromFile.
     */
    public static Object readFile(String path) {
        return readObjectFromFile(path);
    }

    /**
     * Overwrites the file with the serialized object, creating missing parent folders.
     */
    public static void writeObjectToFile(String path, Object object) {
        File file = new File(path);
        // getParentFile is null for a bare file name, which has no folder to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ObjectOutputStream output = null;
        try {
            // FileOutputStream truncates an existing file before writing. Errors are printed and
            // are not passed on to the caller.
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 4 KB chunks and decodes it as UTF-8. addCard uses it to
     * read pass.json from an unpacked folder. The finally block closes the stream even when a read
     * throws.
     */
    private static String readTextFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /* ---------- formatting and logging ---------- */

    public static String formatTimestamp(long millis) {
        // A new SimpleDateFormat per call keeps threads apart, since that class is not
        // thread-safe. Locale.US fixes the digits, and the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String formatPercent(int done, int total) {
        // A total of zero or less gives 0% instead of dividing by zero, and the result is capped
        // at 100. For example, 3 of 8 gives 300 / 8 = 37 by integer division, so "37%"; 9 of 8
        // gives "100%".
        int percent = total <= 0 ? 0 : Math.min(100, done * 100 / total);
        return percent + "%";
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding turns spaces into "+", so "a b&c" becomes "a+b%26c". Java requires
            // UTF-8 support, so the fallback that returns s unchanged is not reached.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static void logIntentExtras(Context context, Intent intent) {
        if (intent == null) {
            Log.d(TAG, "logIntentExtras - intent is null");
            return;
        }
        // Logs the action and data string, then each extra through logBundle under this class's
        // tag.
        Log.d(TAG, "logIntentExtras - action: " + intent.getAction() + " data: " + intent.getDataString());
        logBundle(TAG, intent.getExtras());
    }

    public static void logBundle(String tag, Bundle bundle) {
        // A null bundle logs nothing. Each value is printed through string concatenation, so a
        // null value shows as "null".
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            Log.d(tag, "extra " + key + ": " + bundle.get(key));
        }
    }

    public static void logMemoryUsage(String tag) {
        Runtime runtime = Runtime.getRuntime();
        // Each figure is divided by 1024 and truncated, e.g. 1,500,000 bytes logs as 1464 KB.
        Log.d(tag, "memory - free: " + runtime.freeMemory() / 1024 + " KB, total: " + runtime.totalMemory() / 1024
                + " KB, max: " + runtime.maxMemory() / 1024 + " KB");
    }

    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            try {
                // JSONObject.wrap turns a null extra into JSONObject.NULL and collections, arrays
                // and maps into JSON types. It returns null for values it cannot convert, and put
                // with null removes the key, so such extras are left out. A JSONException skips
                // only that key.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /* ---------- device and application ---------- */

    /**
     * A random id made once per install and kept in the preferences.
     */
    public static String getUniqueDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            // commit writes synchronously, so the id is stored before it is returned. Clearing the
            // app's data makes a new id on the next call.
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Null only when the app's own package cannot be found; the two callers below turn
            // that into "" and 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static TelephonyManager getTelephony(Context context) {
        // Returns null without READ_PHONE_STATE, so the getters below return null instead of
        // making a call that would throw. Each getter still catches SecurityException and returns
        // null.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getImei(Context context) {
        TelephonyManager telephony = getTelephony(context);
        try {
            return telephony == null ? null : telephony.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSimSerialNumber(Context context) {
        TelephonyManager telephony = getTelephony(context);
        try {
            return telephony == null ? null : telephony.getSimSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The number the page set through the bridge, else the SIM's line number.
     */
    public static String getPhoneNumber(Context context) {
        // The preference key comes from a string resource. An empty stored number counts as unset
        // and falls through to the SIM.
        String tel = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.preference_telephone_number), null);
        if (tel != null && !tel.isEmpty()) {
            return tel;
        }
        TelephonyManager telephony = getTelephony(context);
        try {
            return telephony == null ? null : telephony.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The device owner's contact card: name = display name, url = phone, uri = photo thumbnail,
     * icon = e-mail. Never null; fields stay null when unknown or not permitted.
     */
    public static PresetLink getUserProfile(Context context) {
        String name = null;
        String phone = null;
        String email = null;
        Uri photo = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                // The first query reads only the profile's display name and photo thumbnail URI
                // from its first row.
                cursor = resolver.query(ContactsContract.Profile.CONTENT_URI, new String[]{
                        ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_THUMBNAIL_URI}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    photo = cursor.getString(1) == null ? null : Uri.parse(cursor.getString(1));
                }
                // Closed here because cursor is reassigned just below; the finally block then
                // closes only the second cursor.
                if (cursor != null) {
                    cursor.close();
                }
                // The second query walks the profile's data rows, where MIMETYPE tells what DATA1
                // holds. Only the first phone row and the first e-mail row are kept; other kinds
                // are skipped.
                cursor = resolver.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), new String[]{
                        ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.Data.DATA1}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    if (phone == null && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                        phone = cursor.getString(1);
                    } else if (email == null && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                        email = cursor.getString(1);
                    }
                }
            } catch (RuntimeException e) {
                // A failed query is printed, and whatever was found before it is still returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return new PresetLink(name, phone, photo, email);
    }

    public static Bitmap getThumbnailFromUri(ContentResolver resolver, Uri uri) {
        // Decodes the whole image with no sampling. The result is null when either argument is
        // null, when the stream cannot be opened, or when decodeStream finds no image.
        if (resolver == null || uri == null) {
            return null;
        }
        try {
            InputStream input = resolver.openInputStream(uri);
            if (input == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Requires a connected network, not one that is only connecting; false when there is no
        // connectivity service or no active network.
        return info != null && info.isConnected();
    }

    /**
     * True for a single-card flavor, whose home is not the card list.
     */
    public static boolean isNotHomeActivity(Context context) {
        // Compares the flavor's home activity class by identity with CardsNewHomeActivity.
        return ((PurpleApp) context.getApplicationContext()).getCardStore(context).homeActivity != CardsNewHomeActivity.class;
    }

    /**
     * The GCM registration id, fetched once and kept in the preferences. Blocks: call it off the
     * main thread. Empty when it could not be had.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString(PREF_REGISTRATION_ID, "");
        // An empty stored value, whether never set or left by a failed attempt, makes this call
        // contact GCM again.
        if (registrationId.isEmpty()) {
            try {
                registrationId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
                prefs.edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure is not stored, so the next call retries the registration.
                registrationId = "";
            }
        }
        return registrationId;
    }

    /* ---------- cards ---------- */

    /**
     * Installs a pass from a .pkpass file or an unpacked pass folder: parses it into a BaseCard,
     * stores it with its geofences, beacons, relevant dates and preferences, adds it to the app's
     * cards (first, or last when placeFirst is false) and registers a new card with its web
     * service (asking for a new token when preinstalled). An installed card with the same id is
     * replaced in place: its files go, its preferences and registration stay. Null on failure.
     */
    public static BaseCard addCard(Context context, String path, String downloadUrl, boolean placeFirst, boolean preinstalled) {
        if (context == null || path == null) {
            return null;
        }
        try {
            File directory;
            String json;
            // A .pkpass archive is unpacked by CardDirectory, which also returns the pass.json
            // text. Any other path is treated as an already unpacked folder.
            if (path.endsWith(".pkpass")) {
                CardDirectory cardDirectory = new CardDirectory();
                directory = cardDirectory.loadPass(context, path);
                json = cardDirectory.passJson;
            } else {
                directory = new File(path);
                File passFile = new File(directory, "pass.json");
                // A folder without pass.json gives null json, which the check below turns into a
                // null result.
                json = passFile.exists() ? readTextFile(passFile) : null;
            }
            if (directory == null || json == null) {
                Log.e(TAG, "addCard - no pass.json in " + path);
                return null;
            }

            // BaseCard parses the JSON. Its uniqueId links it to an already installed card.
            BaseCard card = new BaseCard(context, json, directory, downloadUrl);
            PurpleApp app = (PurpleApp) context.getApplicationContext();
            BaseCard installed = app.getCardByUniqueId(card.uniqueId);
            // An older copy in another folder has its files deleted. When the folder is the same,
            // nothing is deleted, since the new card uses those files.
            if (installed != null && !installed.directoryPath.equals(card.directoryPath)) {
                installed.deleteFiles(context);
            }

            PassDatabase db = PassDatabase.getInstance();
            List<CardGeofence> geofences = card.parseGeofences(json);
            // The database rows are written before app.setCard publishes the card, so its
            // geofences, beacons and dates are stored by the time it shows in the list.
            db.saveCard(card);
            db.saveGeofences(card.uniqueId, geofences);
            db.saveBluetoothBeacons(card.uniqueId, card.parseBeacons(0, json));
            db.saveRelevantDates(card.uniqueId, card.passRelevantDates);
            // Defaults are seeded only when no preferences exist for the id, so reinstalling a
            // card keeps the user's settings.
            if (db.getCardPreferences(card.uniqueId).isEmpty()) {
                db.saveCardPreferences(card.uniqueId, PassDatabase.defaultCardPreferences());
            }

            app.setCard(card);
            // Only a card new to the device is moved. A replaced card keeps its position whatever
            // placeFirst says, and with placeFirst the card stays where setCard put it.
            if (!placeFirst && installed == null) {
                // The write lock keeps readers from seeing the list between the remove and the
                // add.
                app.lock.writeLock().lock();
                try {
                    // remove relies on BaseCard.equals. The card is appended only if it was found,
                    // so it is never added twice.
                    if (app.cards.remove(card)) {
                        app.cards.add(card);
                    }
                } finally {
                    app.lock.writeLock().unlock();
                }
            }

            // Only a card new to the device that has a web service URL is registered; a replaced
            // card keeps its registration.
            if (installed == null && card.uniqueId.webServiceUrl != null && !card.uniqueId.webServiceUrl.isEmpty()) {
                RegisterIntentService.start(context, card, preinstalled);
            }
            return card;
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime error ends in null. Rows and files written before the error stay.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unregisters the card from its web service and its geofences, removes its rows, files and app
     * entry, and with withDependents also the cards it installed.
     */
    public static void deleteCardWithDependents(Context context, BaseCard card, boolean withDependents) {
        if (context == null || card == null) {
            return;
        }
        PurpleApp app = (PurpleApp) context.getApplicationContext();
        PassDatabase db = PassDatabase.getInstance();

        List<CardGeofence> activeGeofences = new ArrayList<>();
        // Only active geofences are handed to GEOIntentService for removal; the service is not
        // started when there are none.
        for (CardGeofence geofence : db.getGeofences(card.uniqueId.serialNumber, card.uniqueId.webServiceUrl)) {
            if (geofence.active) {
                activeGeofences.add(geofence);
            }
        }
        if (!activeGeofences.isEmpty()) {
            GEOIntentService.startGeofencing(context, activeGeofences, "action_remove_geofences");
        }

        Intent intent = new Intent(context, UnregisterIntentService.class);
        // The card travels inside the intent, so the unregister service still has its data after
        // the rows and files below are deleted.
        intent.putExtra("card", card);
        context.startService(intent);

        db.deleteCard(card.uniqueId);
        card.deleteFiles(context);

        app.lock.writeLock().lock();
        try {
            // loadCardsIfNeeded runs under the same write lock, so the list is populated before it
            // is filtered.
            app.loadCardsIfNeeded();
            Iterator<BaseCard> iterator = app.cards.iterator();
            while (iterator.hasNext()) {
                // matches, not equals, decides removal, and every entry matching the id is
                // removed.
                if (iterator.next().uniqueId.matches(card.uniqueId)) {
                    iterator.remove();
                }
            }
        } finally {
            app.lock.writeLock().unlock();
        }

        // The card is gone from the list first, so a dependency cycle ends here.
        if (withDependents && card.dependencies != null) {
            for (UniqueCardId id : card.dependencies) {
                // Dependents are looked up only by serial number and web service URL. Cards that
                // are not installed are skipped.
                BaseCard dependent = app.getCardBySerialAndWebUrl(id.serialNumber, id.webServiceUrl);
                if (dependent != null) {
                    deleteCardWithDependents(context, dependent, true);
                }
            }
        }
    }

    /**
     * Reads "purple://goto?<payload>", where the payload is "&sn=..&wsu=..&typeid=.." as plain
     * text or hex (BaseCard.buildReferralUrl). Null when the URL is no such link or lacks sn/wsu.
     */
    public static UniqueCardId parseCardIdFromUrl(String url) {
        if (url == null || !url.startsWith("purple://goto") || url.indexOf('?') < 0) {
            return null;
        }
        String payload = url.substring(url.indexOf('?') + 1);
        try {
            // The payload goes through LocationUtils.encodeIfNeeded before it is split. Any
            // RuntimeException there means no id.
            payload = LocationUtils.encodeIfNeeded(payload);
        } catch (RuntimeException e) {
            return null;
        }
        String serialNumber = null;
        String webServiceUrl = null;
        String passTypeIdentifier = null;
        // The leading "&" yields an empty part, which has no "=" and is skipped. Splitting at the
        // first "=" lets values contain "=" but not "&". When a key repeats, the last value wins,
        // and unknown keys are ignored.
        for (String part : payload.split("&")) {
            int separator = part.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = part.substring(0, separator);
            String value = part.substring(separator + 1);
            if (key.equals("sn")) {
                serialNumber = value;
            } else if (key.equals("wsu")) {
                webServiceUrl = value;
            } else if (key.equals("typeid")) {
                passTypeIdentifier = value;
            }
        }
        if (serialNumber == null || serialNumber.isEmpty() || webServiceUrl == null || webServiceUrl.isEmpty()) {
            return null;
        }
        // The download URL is null here, and typeid stays null when absent.
        return new UniqueCardId(serialNumber, webServiceUrl, passTypeIdentifier, null);
    }

    /**
     * The installed card that a purple://goto referral URL names, or null.
     */
    public static BaseCard findCard(Context context, String url) {
        UniqueCardId id = parseCardIdFromUrl(url);
        // A URL that is not a referral link gives null before the app is touched.
        if (context == null || id == null) {
            return null;
        }
        return ((PurpleApp) context.getApplicationContext()).getCardByUniqueId(id);
    }

    public static BaseCard cardForUrl(Context context, String url) {
        // Same as findCard.
        return findCard(context, url);
    }

    /**
     * The push token registered for a card: hex(web service URL) + "_" + serial number, then
     * ":" + the GCM registration id when there is one (see GCMIntentService.parseGcmPayload).
     */
    public static String buildCardKey(Context context, UniqueCardId id) {
        String key;
        try {
            // For serial number "42", this is hex(URL) + "_42"; with registration id R, the result
            // becomes hex(URL) + "_42:" + R.
            key = HexUtil.toHex(id.webServiceUrl) + "_" + id.serialNumber;
        } catch (UnsupportedEncodingException e) {
            // Null only if the charset HexUtil uses is unsupported.
            return null;
        }
        // getRegistrationId may block on the network when no id is stored, so this method can
        // block too.
        String registrationId = getRegistrationId(context);
        return registrationId.isEmpty() ? key : key + ":" + registrationId;
    }

    /* ---------- server ---------- */

    /**
     * The flavor's default server (else its first). In debug mode the "debugServer" set in the
     * debug console replaces its domain. Never null.
     */
    public static Server getServer(Context context) {
        FlavoredProperties properties = ((PurpleApp) context.getApplicationContext()).getCardStore(context);
        Server server = properties.getDefaultServer();
        // Falls back to the first listed server when none is marked default.
        if (server == null && !properties.servers.isEmpty()) {
            server = properties.servers.get(0);
        }
        // Outside debug mode the override is the empty string, so it never applies.
        String debugServer = AppConfig.isDebugMode()
                ? PreferenceManager.getDefaultSharedPreferences(context).getString("debugServer", "") : "";
        // A new server is built when none was found or when a debug override is set. It keeps the
        // apiKey and marketRadius of any server found, and takes the override as its domain, else
        // AppConfig.getBaseUrl().
        if (server == null || !debugServer.isEmpty()) {
            Server.ServerBuilder builder = new Server.ServerBuilder();
            if (server != null) {
                builder.apiKey = server.apiKey;
                builder.marketRadius = server.marketRadius;
            }
            builder.domain = debugServer.isEmpty() ? AppConfig.getBaseUrl() : debugServer;
            builder.isDefault = true;
            server = new Server(builder);
        }
        return server;
    }

    public static Server getSettings(Context context) {
        // Same as getServer.
        return getServer(context);
    }

    /* ---------- user interface and intents ---------- */

    /**
     * Tells that location is off, with an action that opens the location settings.
     */
    public static void showLocationDisabledDialog(final Activity activity, View anchor) {
        if (activity == null || anchor == null) {
            return;
        }
        // A long snackbar whose action opens the system location settings. On a device without
        // that screen, the error is only printed.
        Snackbar.make(anchor, R.string.location_disabled_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.location_disabled_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Asks for the location permission, or, when it is held, to turn location on.
     */
    public static void requestLocationAccess(Activity activity, View anchor) {
        // Only fine location is checked. When it is granted, location is taken to be switched off
        // and the settings snackbar is shown.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LocationUtils.requestLocationPermission(activity, anchor);
        } else {
            showLocationDisabledDialog(activity, anchor);
        }
    }

    public static void startBarcodeCapture(Activity activity) {
        BarcodeCaptureActivity.startDownloadCard(activity);
    }

    private static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, null);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getStoreUrl(context));
        startChooser(context, intent);
    }

    public static void openStoreLink(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(getStoreUrl(context)));
            // This second start is not caught, so a device with neither handler throws
            // ActivityNotFoundException to the caller.
            context.startActivity(intent);
        }
    }

    public static void emailSupport(Activity activity) {
        // ACTION_SENDTO with "mailto:" offers only mail apps. The subject carries the app name,
        // version name and PurpleApp.getVersion().
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, AppConfig.supportEmails);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " "
                + getVersionName(activity) + " (" + PurpleApp.getVersion() + ")");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void shareMessage(Context context, String subject, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The URL is sent only when text is null; when both are given, only text goes.
        intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : url);
        startChooser(context, intent);
    }

    /**
     * Mends a scheme left broken by stripping "purple://" ("http//x", "http:/x") and adds
     * "http://" when there is none.
     */
    public static String fixUrlScheme(String url) {
        if (url == null) {
            return null;
        }
        String fixed = url.replaceFirst("^(?i)(https?):?/{1,2}(?!/)", "$1://");
        if (!fixed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            fixed = "http://" + fixed;
        }
        return fixed;
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl returns "" for names it cannot parse, which gives null here. The
        // extension is lowercased for the lookup, so "a/B.PNG" gives "image/png".
        return extension == null || extension.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * Null when sounds are off; else the chosen ringtone or the default notification sound.
     */
    public static Uri getNotificationSound(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Sound stays off unless the preference was set to true.
        if (!prefs.getBoolean("notifications_sound", false)) {
            return null;
        }
        String ringtone = prefs.getString("notifications_sound_ringtone", null);
        // A stored empty string is parsed as is; only a missing value falls back to the default
        // notification sound.
        return ringtone != null ? Uri.parse(ringtone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Never null: an empty list for an empty query, without a geocoder, or on error.
     */
    public static List<Address> geocodeAddress(Context context, String query, int maxResults) {
        // Geocoder.isPresent is false when the platform has no geocoding backend.
        // getFromLocationName does network I/O, so call this off the main thread.
        if (context == null || query == null || query.trim().isEmpty() || !Geocoder.isPresent()) {
            return Collections.emptyList();
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(query, maxResults);
            return addresses != null ? addresses : Collections.<Address>emptyList();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static boolean isFullscreenActive(Activity activity) {
        // Reads only the window's FLAG_FULLSCREEN, not the system UI visibility flags.
        return activity != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void stretchToFill(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is left unchanged.
        if (params == null) {
            return;
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Margins are cleared only when the params support them. setLayoutParams then requests a
        // new layout.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
        }
        view.setLayoutParams(params);
    }

    /* ---------- images ---------- */

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Finds the largest power of two that keeps both sampled sides at least the requested
        // size. For a 4000x3000 image and 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8
        // would give 500 < 1000, so the result is 4. A requested size of zero or less gives 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledByteArray(byte[] data, int reqWidth, int reqHeight) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and returns no bitmap. Data that is not
        // an image leaves outWidth at -1, which gives a sample size of 1 and a null second decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes an image file sampled down to about the screen's size.
     */
    public static Bitmap decodeSampledFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The target is the screen's pixel size in the current orientation. On a 1080x1920
        // portrait screen, a 4000x3000 photo gets sample size 1, since 3000 / 2 < 1920.
        options.inSampleSize = sampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap decodeSampledResource(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // The same two-pass decode as the other helpers. decodeResource also applies the
        // resource's density scaling.
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * The camera writes here (through the app's FileProvider); the same Uri on every call.
     */
    public static Uri createTempImageUri(Context context) {
        File file = new File(context.getCacheDir(), TEMP_IMAGE_NAME);
        // The authority must equal the authority of the app's FileProvider. getUriForFile throws
        // IllegalArgumentException when the cache folder is not among the provider's paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * A chooser of the gallery (image/*) with the camera, which writes to createTempImageUri.
     */
    public static Intent createImageChooserIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // CATEGORY_OPENABLE limits the pickers to content that can be opened as a stream, which
        // handleImageResult reads.
        pick.addCategory(Intent.CATEGORY_OPENABLE);

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, createTempImageUri(context));
        // The grant flags let the camera app write to the FileProvider Uri.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(pick, null);
        // EXTRA_INITIAL_INTENTS adds the camera as one more choice next to the gallery pickers.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        return chooser;
    }

    /**
     * Hands the picked (or photographed) image to the page as base64 PNG.
     */
    public static void handleImageResult(final Activity activity, final JsBridge bridge, Intent data) {
        if (activity == null || bridge == null) {
            return;
        }
        // A gallery pick returns its Uri in data. The camera writes to EXTRA_OUTPUT and returns
        // none, so the temp Uri is read instead.
        Uri uri = data != null && data.getData() != null ? data.getData() : createTempImageUri(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = null;
        try {
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (input != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                input.close();
                // The whole image is buffered because the sampled decode needs two passes over the
                // data, which a stream cannot give.
                bitmap = decodeSampledByteArray(bytes.toByteArray(), metrics.widthPixels, metrics.heightPixels);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A failed read or decode sends an empty string to the page.
        final String base64 = bitmap == null ? "" : Base64.encodeToString(bitmapToPng(bitmap), Base64.NO_WRAP);
        // The bridge call touches the WebView, which must happen on the UI thread, so this method
        // can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bridge.getWebView() != null) {
                    bridge.notifyJsImageReady(bridge.getWebView(), base64);
                }
            }
        });
    }

	/**
	 * Returns "" when either input is null. Otherwise the result always starts with "?", since the
	 * builder is empty when checked. It is just "?" when there are no Play Services or no
	 * location.
	 */
	public static String urlEncodeCoords(Context context, BaseCard card)
	{
		if (context == null || card == null)
		{
			Log.e(CardHelper.class.getSimpleName(), "urlEncodeCoords - Invalid input parameters");
			return "";
		}

		StringBuilder coordsQuery= new StringBuilder();

		coordsQuery.append(coordsQuery.indexOf("?") == -1 ? "?" : "");

		if (LocationUtils.checkGooglePlayServices(context))
		{
			// Falls back to the saved location when there is no recent one.
			Location location= LocationUtils.getBestLastLocation(context, true);

			if (location == null)
				location= LocationUtils.getSavedLocation(context);

			if (location != null)
				coordsQuery.append(LocationUtils.getCoordsQuery(location.getLatitude(), location.getLongitude()));
		}

		String result= coordsQuery.toString();

		Log.d(CardHelper.class.getSimpleName(), "urlEncodeCoords - result: " + result);

		return result;
	}

	public static void downloadPass(Context context, BaseCard card, boolean silenceNotifications)
	{
		if (context == null || card == null)
			return;

		Log.d(CardHelper.class.getSimpleName(), "card.description: " + card.description);

		String url= card.uniqueId.webServiceUrl + "v1/passes/" + card.uniqueId.passTypeIdentifier + "/" + card.uniqueId.serialNumber;

		DLIntentService.downloadCard(context, url, card, false, silenceNotifications);
	}

	/**
	 * The view's context must be a CardsActivity, because its pageCache is used.
	 */
	public static void showBarcode(View view, final ImageView imageView, BaseCard card, boolean transform, int degrees)
	{
		if (view == null || imageView == null || card == null)
			return;

		BitmapCache bitmapCache= null;
		Bitmap bitmap= null;

		Context context= view.getContext();

		//barcode bitmaps are cached in the activity's page cache
		if (context != null && card != null && card.barcode != null && card.barcode.message != null && !card.barcode.message.isEmpty())
		{
			// Any context other than a CardsActivity fails this cast with a ClassCastException.
			bitmapCache= ((CardsActivity) context).pageCache;

			// The key is built from the serial number and the web service URL, so cards differing
			// in either get separate bitmaps.
			String lookup= card.uniqueId.serialNumber + "_" + card.uniqueId.webServiceUrl + "_" + "barcode";
			bitmap= bitmapCache.getBitmap(lookup);

			if (bitmap == null)
			{
				bitmap = card.makeBarcodeBitmap(context);

				// The cache is checked again before the put, so a bitmap already stored under the
				// key is not replaced. The bitmap goes straight into the cache's inner map.
				if (bitmapCache.getBitmap(lookup) == null)
				{
					if (bitmap != null)
						bitmapCache.bitmapCache.put(lookup, bitmap);
				}
			}
		}

		// Without a barcode message or bitmap, the border is hidden and the image view is left as
		// it was.
		if (bitmap == null)
		{
			View border = view.findViewById(R.id.barcodeBorder);
			if (border != null)
				border.setVisibility(View.INVISIBLE);

			return;
		}

		View border = view.findViewById(R.id.barcodeBorder);
		if (border != null)
			border.setVisibility(View.VISIBLE);

		if (transform)
		{
			Matrix matrix= new Matrix();

			// createBitmap sizes the result to the rotated bounds, so 90 degrees on a 300x100
			// bitmap gives 100x300. With filter set to true, the rotated pixels are smoothed.
			matrix.postRotate(degrees);

			// The rotated copy is built on every call and is not cached.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// CENTER shows the bitmap at its pixel size without scaling, and crops it when it is
			// larger than the view.
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(rotatedBitmap);
		}
		else
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(bitmap);
		}
	}
}
