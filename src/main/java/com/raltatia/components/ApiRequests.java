/*
 * Static helpers that talk to the configured card server: they download pass files and the cards
 * they depend on, post scans, locations and messages, and build URLs for maps, the market, banners
 * and sync. downloadCard is the core path. It adds the device id and coordinates to the URL and
 * fetches it. A pkpass body is saved to a fresh file and handed to CardHelper.addCard; a JSON body
 * lists install URLs that are downloaded one by one through downloadCard again. Progress goes out
 * as paired broadcasts, first an expected count, then one completion per card fetched or already
 * installed. Timeouts come from the network_timeout preference, in seconds.
 */
package com.raltatia.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.services.GCMIntentService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static. The only shared state is reached through the
 * Context, namely default shared preferences, the application object's card lookups and
 * broadcasts.
 */
public class ApiRequests {
    private static final String TAG = "ApiRequests";

    /**
     * Keys of the JSON payload that sendCustomerDataScan posts.
     */
    private static final String JSON_KEY_REFERRER = "referrer";
    private static final String JSON_KEY_NUMBER_OF_VISITS = "number_of_visits";
    private static final String JSON_KEY_SPEND_TOTAL = "spend_total";
    private static final String JSON_KEY_POINTS = "points";
    private static final String JSON_KEY_PACKAGE_NAME = "app_package_name";

    /**
     * Keys read from a JSON download response: the action, the installurls array, and per entry
     * the serial number, web service URL, type id and download URL that parseInstallUrls turns
     * into a UniqueCardId.
     */
    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_INSTALL_URLS = "installurls";
    private static final String JSON_KEY_SERIAL_NUMBER = "sn";
    private static final String JSON_KEY_WEB_SERVICE_URL = "wsurl";
    private static final String JSON_KEY_TYPE_ID = "typeid";
    private static final String JSON_KEY_INSTALL_URL = "url";

    /**
     * Posts a customer data scan to the server and returns the HTTP status code, or -1 on failure.
     */
    public static int sendCustomerDataScan(Context context, String authHeader, String domain,
                                           String referrer, String spend_total, int points) {
        // Only whether authHeader is present is logged; its value is masked.
        Log.d(TAG, "customerDataScan apikey: " + (authHeader == null ? "null" : "***"));
        JSONObject customerData = new JSONObject();
        try {
            customerData.put(JSON_KEY_REFERRER, referrer);
            // Each scan reports exactly one visit.
            customerData.put(JSON_KEY_NUMBER_OF_VISITS, 1);
            customerData.put(JSON_KEY_SPEND_TOTAL, spend_total);
            customerData.put(JSON_KEY_POINTS, points);
            // The package name is added only when CardHelper.isNotHomeActivity(context) returns
            // false.
            if (!CardHelper.isNotHomeActivity(context)) {
                customerData.put(JSON_KEY_PACKAGE_NAME, context.getPackageName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "customerDataScan - payload: " + customerData.toString());

        try {
            RequestBody body = RequestBody.create(MediaTypes.JSON_TYPE, customerData.toString());
            String url = Uri.parse(domain).buildUpon()
                    .appendEncodedPath("restapi/customerdata/scan")
                    .build().toString();
            Log.d(TAG, "customerDataScan - url: " + url);

            // Undo the percent-encoding added while building the URL.
            try {
				// UTF-8 is a charset every Java runtime must support, so this catch is not
				// expected to run; if it did, the still-encoded URL would be used.
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

            Request.Builder requestBuilder = new Request.Builder()
                    .header("Authorization", authHeader)
                    .url(url)
                    .method("POST", body);
            Request request = requestBuilder.build();
            // execute() is synchronous, so this method blocks the calling thread and, on Android,
            // cannot be called from the main thread.
            Response response = getHttpClient(context).newCall(request).execute();
            // Any HTTP status, including 4xx and 5xx, is returned as is; -1 is returned only when
            // building or sending the request throws an IOException.
            int code = response.code();
            Log.d(TAG, "customerDataScan - code: " + response.code());
            return code;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Makes a URI to pass into the Google Maps API.
     */
    public static Uri makeLocationUri(Location location) {
        // The builder percent-encodes the value; latitude 51.5 and longitude -0.12 give
        // q=loc%3A51.5%2C-0.12.
        Uri mapsUri = Uri.parse("http://maps.google.com/maps");
        Uri.Builder b = mapsUri.buildUpon();
        b.appendQueryParameter("q", "loc:" +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude()));
        return b.build();
    }

    /**
     * Builds a maps URI with the start point in saddr and the end point in daddr, each as
     * "latitude,longitude" in Double.toString form.
     */
    public static Uri makeDirectionsUri(Location currentLocation, Location destination) {
        Uri mapsUri = Uri.parse("http://maps.google.com/maps");
        Uri.Builder b = mapsUri.buildUpon();
        b.appendQueryParameter("saddr", Double.toString(currentLocation.getLatitude()) + "," +
                Double.toString(currentLocation.getLongitude()));
        b.appendQueryParameter("daddr", Double.toString(destination.getLatitude()) + "," +
                Double.toString(destination.getLongitude()));
        return b.build();
    }

    /**
     * Downloads each card that bc lists as a dependency and is not yet installed, and returns bc
     * itself. The download goes through downloadCard with no existing card, so that card's own
     * dependencies are resolved in turn, depth first. An IOException from any download stops the
     * loop and reaches the caller. Null input or a null dependency list returns bc without any
     * broadcast.
     */
    private static BaseCard resolveCardDependencies(Context context, BaseCard bc) throws IOException {
        if (context == null || bc == null) {
            return bc;
        }

        if (bc.dependencies == null) {
            return bc;
        }

        ArrayList<UniqueCardId> cardsToDownload = bc.dependencies;
        // The count is broadcast before the loop and includes dependencies that are already
        // installed, because each of those still sends one completion below. The number of
        // completions then matches the count.
        broadcastDownloadCount(context, cardsToDownload.size());

        for (UniqueCardId id : cardsToDownload) {
            // Installed cards are matched by serial number and web service URL only; the pass type
            // id is not compared.
            if (((PurpleApp) context.getApplicationContext())
                    .getCardBySerialAndWebUrl(id.serialNumber, id.webServiceUrl) == null) {
                downloadCard(context, id.downloadUrl, null);
            } else {
                broadcastDownloadCompleted(context);
            }
        }

        return bc;
    }

    /**
     * Shared OkHttp media type for JSON request bodies, with an explicit UTF-8 charset.
     */
    public static final class MediaTypes {
        public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Fetches a card or a card list from urlOrSerialNumber, which is used as a URL throughout, and
     * installs or updates the cards it gets. existingCard null means a fresh install; otherwise
     * the card is updated in place and sent with its auth token. Returns null when the built URL
     * fails isValidUrl. Network errors throw IOException, and a 1xx/2xx response that is neither a
     * pkpass nor JSON throws ConnectException.
     */
    public static DownloadResult downloadCard(Context context, String urlOrSerialNumber,
                                              BaseCard existingCard) throws IOException {

        long downloadStartTime = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds seconds: the default 45 gives 45000 ms, used below for both the
        // connect and read timeouts.
        int networkTimeout = prefs.getInt("network_timeout", 45) * 1000;
        Uri.Builder b;

        // A fresh download gets _coords added only if the URL lacks it. An update instead appends
        // CardHelper.urlEncodeCoords' result to the URL as raw text.
        if (existingCard == null) {
            b = Uri.parse(appendLocationQueryParameter(context, urlOrSerialNumber)).buildUpon();
        } else {
            b = Uri.parse(urlOrSerialNumber + CardHelper.urlEncodeCoords(context, existingCard))
                    .buildUpon();
        }

        // The device id is added after the coordinates, so every card request carries it.
        b.appendQueryParameter("_c_deviceid", CardHelper.getUniqueDeviceId(context));

        String url = b.build().toString();
        // Validation runs on the final URL, after all query parameters are added.
        if (!isValidUrl(url)) {
            return null;
        }

        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53 jbch");
        // The token header is sent only when updating an existing card whose token is non-empty.
        if (existingCard != null && existingCard.authenticationToken != null
                && !existingCard.authenticationToken.isEmpty()) {
            conn.setRequestProperty("Authorization", "ApplePass " + existingCard.authenticationToken);
        }
        conn.setConnectTimeout(networkTimeout);
        conn.setReadTimeout(networkTimeout);

        conn.connect();

        int code = conn.getResponseCode();
        String message = conn.getResponseMessage();
        String mimeType = conn.getContentType();
        Log.d(TAG, "Response Code: " + code);
        Log.d(TAG, "Response Message: " + message);
        Log.d(TAG, "MimeType: " + mimeType);

        DownloadResult result = null;

        // Below 300 covers 1xx and 2xx. Redirects are followed above, so a 3xx seen here is one
        // that was not followed.
        if (code < 300) {
            // Success!
            if (mimeType != null && mimeType.startsWith("application/vnd.apple.pkpass")) {
                BaseCard retCard = null;

                long cardDownloadStartTime = System.currentTimeMillis();

                // Handle the pkpass download
                String output = context.getFilesDir() + "/" +
                        UUID.randomUUID() + ".pkpass";
                downloadToFile(context, conn, output);

                // New cards are added first and then have their dependencies resolved. The timing
                // taken after that therefore includes every dependency download.
                if (existingCard == null) {
                    retCard = CardHelper.addCard(context, output, urlOrSerialNumber,
                            true, false);
                    retCard = resolveCardDependencies(context, retCard);

                    if (retCard != null) {
                        // delta runs from before the file download to now. If the pass takes 300
                        // ms and two dependencies take 500 ms each, about 1300 ms is recorded. In
                        // the update branch it is measured before dependencies are fetched.
                        long delta = System.currentTimeMillis() - cardDownloadStartTime;

                        CardDownloadStats downloadRecord =
                                new CardDownloadStats(retCard.uniqueId,
                                        conn.getDate(),
                                        conn.getContentLength(),
                                        delta);
                        PassDatabase.getInstance().saveDownloadRecord(downloadRecord);
                    }
                } else {
                    // addCard replaces the installed card in place (files, rows; preferences and registration stay)
                    retCard = CardHelper.addCard(context, output,
                            urlOrSerialNumber, false, false);

                    if (retCard != null) {
                        long delta = System.currentTimeMillis() - cardDownloadStartTime;

                        CardDownloadStats downloadRecord =
                                new CardDownloadStats(retCard.uniqueId,
                                        conn.getDate(),
                                        conn.getContentLength(),
                                        delta);
                        PassDatabase.getInstance().saveDownloadRecord(downloadRecord);
                    }

                    // Dependencies the new version dropped are deleted before the new list is
                    // downloaded. A card still listed is kept and then seen as installed, so it is
                    // not fetched again.
                    deleteDependencyCards(context, retCard, existingCard);

                    retCard = resolveCardDependencies(context, retCard);
                }

                conn.disconnect();
                // If addCard returned null, the result falls back to existingCard, which stays
                // null for a fresh install.
                if (retCard == null) {
                    retCard = existingCard;
                }

                // The last argument marks the download as successful; the fourth-to-last flag
                // tells whether this was an update.
                result = new DownloadResult(
                        code, message, retCard, urlOrSerialNumber, existingCard != null, true);
            } else if (mimeType != null && mimeType.startsWith("application/json")) {
                // The body is read in full before the connection is closed, since parsing needs
                // the whole string.
                String jsonResponse = readResponse(conn);
                conn.disconnect();

                Gson gson = new Gson();
                JsonObject rootObject = gson
                        .fromJson(jsonResponse.trim(), JsonObject.class);

                JsonElement actionElement = rootObject.get(JSON_KEY_ACTION);
                String action;
                if (actionElement == null) {
                    action = "";
                } else {
                    Log.d(ApiRequests.class.getSimpleName(), "Action: " + actionElement.toString());
                    action = actionElement.getAsString();
                }

                // A missing action counts as "download". Any other action downloads nothing but
                // still yields a successful result.
                if (action.equals("download") || action.isEmpty()) {
                    // The empty map means install URLs are used as sent, with no extra query
                    // parameters.
                    HashMap<String, String> installUrlsParams = new HashMap<>();
                    ArrayList<UniqueCardId> installUrls =
                            parseInstallUrls(context, jsonResponse, installUrlsParams);
                    // Cards are fetched as fresh installs (null existing card), each through
                    // downloadCard and so with its own dependencies.
                    downloadFromUrls(context, installUrls, null);
                }

                // The result carries existingCard, not the cards just downloaded from the list.
                result = new DownloadResult(code, message, existingCard,
                        urlOrSerialNumber, existingCard != null, true);
            } else {
                // ConnectException is an IOException, so callers see it like any other network
                // failure.
                throw new ConnectException();
            }
        } else {
            conn.disconnect();
            // For 3xx and above, success is true only for 300 to 304. A 304 Not Modified counts as
            // success; a 404 or 500 does not.
            result = new DownloadResult(
                    code, message, existingCard, urlOrSerialNumber,
                    existingCard != null, (code < 305));
        }

        Log.d(TAG, "handleCardsDownload" + " - " + "Elapsed Time: " +
                (System.currentTimeMillis() - downloadStartTime));

        return result;
    }

    /**
     * Builds "<server domain>/cbp/bannerinfo/?packageName=<package>" and lets
     * AppConfig.appendLocale add the locale. A null context gives an empty domain, leaving only
     * the path.
     */
    public static String getBannerUrl(Context context) {
        String url = AppConfig.appendLocale(getDomain(context) +
                "/cbp/bannerinfo/?packageName=" + context.getApplicationInfo().packageName);
        Log.d(TAG, "getBannerUrl: " + url);
        return url;
    }

    /**
     * Prepends "http://" to a URL that starts with "www".
     */
    public static String ensureHttpScheme(String url) {
        if (url.startsWith("www")) {
            url = "http://" + url;
        }

        return url;
    }

    /**
     * Returns the body as one string for 1xx/2xx codes and an empty string otherwise.
     * getResponseCode sends the request if it has not gone yet. Lines are joined without
     * separators, so a body of "a\nb" comes back as "ab". The reader uses the platform default
     * charset, which is UTF-8 on Android.
     */
    public static String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder sbResponse = new StringBuilder();
        int code = conn.getResponseCode();
        Log.d(TAG, "getResponse - Response code: " + code);

        if (code < 300) {
            InputStreamReader isReader = new InputStreamReader((InputStream) conn.getContent());
            BufferedReader bufReader = new BufferedReader(isReader);

            String inputLine;
            while ((inputLine = bufReader.readLine()) != null) {
                sbResponse.append(inputLine);
            }

            bufReader.close();
            isReader.close();
        }

        return sbResponse.toString();
    }

    /**
     * Returns an unconnected connection with JSON and auth headers set, or null when apiKey or url
     * is null or empty. The caller chooses the method and any output before reading.
     */
    public static HttpURLConnection getApiConnection(String apiKey, String url, final int timeout)
            throws IOException {
        if (apiKey == null || apiKey.isEmpty() || url == null || url.isEmpty()) {
            Log.e(TAG, "getApiConnection - Invalid input parameters");
            return null;
        }

        Log.d(TAG, "getApiConnection - url: " + url);
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        // setFollowRedirects is static: it sets the default for every HttpURLConnection created
        // afterwards in the process, not just this one.
        HttpURLConnection.setFollowRedirects(true);
        conn.addRequestProperty("Authorization", apiKey);
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("Accept", "application/json");

        // The same millisecond value bounds both connecting and each read.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(true);
        return conn;
    }

    /**
     * Turns the installurls array of a JSON response into card ids that are not yet installed.
     * Each download URL gets the given parameters as query parameters. Missing sn, wsurl or typeid
     * fields become null in the id. Once the array is parsed, the size of the kept list is
     * broadcast, even when it is zero. A response without installurls returns an empty list and
     * sends no broadcast.
     */
    public static ArrayList<UniqueCardId> parseInstallUrls(Context context, String jsonResponse,
                                                           HashMap<String, String> parameters) {
        ArrayList<UniqueCardId> mCardIds = new ArrayList<>();
        Gson gson = new Gson();
        JsonObject rootObject = gson.fromJson(jsonResponse.trim(), JsonObject.class);

        JsonArray installUrlsArray = rootObject.getAsJsonArray(JSON_KEY_INSTALL_URLS);
        if (installUrlsArray == null) {
            return mCardIds;
        }

        for (int x = 0; x < installUrlsArray.size(); x++) {
            JsonElement installUrlsElement = installUrlsArray.get(x);
            // Entries that are not JSON objects, such as strings or numbers, are skipped rather
            // than failing the whole list.
            if (installUrlsElement == null || !(installUrlsElement instanceof JsonObject)) {
                continue;
            }

            JsonObject nextObject = installUrlsElement.getAsJsonObject();

            JsonElement serialNumberElement = nextObject.get(JSON_KEY_SERIAL_NUMBER);
            String mSerialNumber = serialNumberElement != null ?
                    serialNumberElement.getAsString() : null;

            JsonElement webServiceUrlElement = nextObject.get(JSON_KEY_WEB_SERVICE_URL);
            String mWebServiceUrl = webServiceUrlElement != null ?
                    webServiceUrlElement.getAsString() : null;

            JsonElement passTypeIdentifierStrElement = nextObject.get(JSON_KEY_TYPE_ID);
            String mPassTypeIdentifierStr = passTypeIdentifierStrElement != null ?
                    passTypeIdentifierStrElement.getAsString() : null;

            JsonElement installUrlElement = nextObject.get(JSON_KEY_INSTALL_URL);
            String mDownloadUrl = installUrlElement != null ?
                    installUrlElement.getAsString() : null;

            Uri.Builder baseUrl = Uri.parse(mDownloadUrl).buildUpon();
            for (String key : parameters.keySet()) {
                baseUrl.appendQueryParameter(key, parameters.get(key));
            }

            mDownloadUrl = baseUrl.toString();

            UniqueCardId uniqueCardId = new UniqueCardId(mSerialNumber, mWebServiceUrl,
                    mPassTypeIdentifierStr, mDownloadUrl);
            // Cards already installed are left out here, so the broadcast count covers only cards
            // that still need downloading.
            if (((PurpleApp) context.getApplicationContext()).getCardByUniqueId(uniqueCardId) == null) {
                Log.d(ApiRequests.class.getSimpleName(), "mDownloadUrl: " + mDownloadUrl);
                mCardIds.add(uniqueCardId);
            }
        }

        Log.d(TAG, "getHandleCardsJsonInstallUrls - mCardIds.size: " + mCardIds.size());
        broadcastDownloadCount(context, mCardIds.size());
        return mCardIds;
    }

    /**
     * Keys of the market category response: the objects array and each object's category name.
     */
    private static final String JSON_KEY_OBJECTS = "objects";
    private static final String JSON_KEY_CATNAME = "catname";

    /**
     * Retrieves a list of categories from the market API.
     */
    public static LinkedList<String> getCategories(HttpResponseCache responseCache, String apiKey, String baseUrl,
                                                   String category, final int timeout) {
        // Returns an empty list on bad input or any failure, never null. A cached response for the
        // exact URL skips the network. Otherwise the API is queried, and a successful body is
        // cached before parsing.
        LinkedList<String> resultList = new LinkedList<>();
        if (apiKey == null || apiKey.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, "getMarketCategories - Invalid input parameters");
            return resultList;
        }

        Uri.Builder b = Uri.parse(baseUrl).buildUpon();
        b.path("/api/v1/market/category/");
        b.appendQueryParameter("parent", category);
        b.appendQueryParameter("limit", Integer.toString(100));
        String responseStr = null;
        final String url = b.toString();
        // The cache key is the full URL string, including the parent and limit parameters.
        HttpResponseCache.CachedResponse cachedResponse = responseCache.getResponse(url);
        if (cachedResponse != null) {
            responseStr = cachedResponse.response;
        }

        try {
            if (responseStr == null) {
                HttpURLConnection connection = getApiConnection(apiKey, url, timeout);
                if (connection != null) {
					responseStr = readResponse(connection);
					Log.d(TAG, "getCategories - response: " + responseStr);

					// Only 1xx/2xx bodies are cached. An error status yields an empty body, which
					// parseCategories rejects with a JSONException, so an empty list is returned.
					int code = connection.getResponseCode();
					if (code < 300) {
						responseCache.addResponse(url, responseStr);
					}
				}
            }

            // resultList is replaced only after parsing succeeds, so an exception leaves it empty
            // rather than partly filled.
            if (responseStr != null) resultList = parseCategories(responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Fetches the customer summary for a referrer and returns it as a JSONObject, or null on a
     * network error or a body that is not a JSON object. path() replaces any path already on the
     * domain.
     */
    public static JSONObject getCustomerData(Context context, String apiKey, String domain, String referrer) {
        String url = Uri.parse(domain).buildUpon()
                .path("/restapi/customerdata/summary")
                .build().toString();

        // Undo the percent-encoding added while building the URL, then add the referrer encoded.
        try {
			url = URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // Because the referrer is added after decoding, it stays encoded; "a b" is sent as
        // "a%20b".
        url = Uri.parse(url).buildUpon().appendQueryParameter("referrer", referrer).build().toString();

        try {
            Request request = new Request.Builder()
                    .header("Authorization", apiKey)
                    .url(url)
                    .build();
            Response response = getHttpClient(context).newCall(request).execute();
            // The body is read whatever the status, so an error response that happens to be JSON
            // is returned like a success.
            String bodyStr = response.body().string();
            Log.d(TAG, "getCustomerData - code: " + response.code());
            Log.d(TAG, "getCustomerData - body: " + bodyStr);
            return new JSONObject(bodyStr);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the same count under two action names, so receivers registered for either one get it.
     */
    private static void broadcastDownloadCount(Context context, int downloadCount) {
        Intent intent = new Intent();
        intent.setAction("networkutils_download_completed");
        intent.putExtra("networkutils_download_count", downloadCount);
        context.sendBroadcast(intent);

        Intent dlIntent = new Intent();
        dlIntent.setAction("dlintentservice_download_completed");
        dlIntent.putExtra("networkutils_download_count", downloadCount);
        context.sendBroadcast(dlIntent);
    }

    /**
     * Deletes the installed cards that oldCard depended on but newCard no longer lists. Nothing
     * happens if either card or either dependency list is null. The difference relies on
     * UniqueCardId equality.
     */
    private static void deleteDependencyCards(Context context, BaseCard newCard, BaseCard oldCard) {
        if (context == null || newCard == null || newCard.dependencies == null || oldCard == null) {
            return;
        }

        if (oldCard.dependencies == null) {
            return;
        }

        // Dependencies of the old card that the new card no longer has
        ArrayList<UniqueCardId> deleteIds = new ArrayList<>(oldCard.dependencies);
        // Old dependencies [A, B, C] and new ones [B] leave [A, C] to delete.
        deleteIds.removeAll(newCard.dependencies);

        for (UniqueCardId uniqueCardId : deleteIds) {
            BaseCard deleteCard = ((PurpleApp) context.getApplicationContext())
                    .getCardBySerialAndWebUrl(uniqueCardId.serialNumber,
                            uniqueCardId.webServiceUrl);
            if (deleteCard != null) {
                Log.d(ApiRequests.class.getSimpleName(),
                        "Deleting dependency card: " + deleteCard.description);
                // Each dropped dependency is deleted together with its own dependents; ids that
                // are not installed are skipped.
                CardHelper.deleteCardWithDependents(context, deleteCard, false);
            }
        }
    }

    /**
     * Posts the package name and coordinates to "/cbp/location/<device id>/" on the server domain,
     * with no Authorization header. The response is ignored and IO errors are only logged. path()
     * replaces any path on the domain.
     */
    public static void reportLocation(Context context, Server server, double latitude, double longitude) {
        Uri uri = Uri.parse(server.domain).buildUpon()
                .path("/cbp/location/" + CardHelper.getUniqueDeviceId(context) + "/")
                .build();
        String url = uri.toString();

        // Undo the percent-encoding added while building the URL.
        try {
			url = URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        try {
            OkHttpClient client = getHttpClient(context);
            RequestBody body;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("app_package_name", context.getApplicationInfo().packageName);
                jsonObject.put("lat", latitude);
                jsonObject.put("long", longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "reportLocation - payload: " + jsonObject.toString());
            body = RequestBody.create(MediaTypes.JSON_TYPE, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .build();
            client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialer with extra parsed as a URI, for example "tel:..."; no call is placed. If no
     * app handles it, the error is only logged.
     */
    public static void dialNumber(Context context, String extra) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(extra));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an IX message event synchronously to the interaction message API.
     */
    public static void sendIxMessage(Context context, String baseUrl, Bundle data, String message) throws IOException {
        // Posts an interaction message built from the push data bundle, then broadcasts the posted
        // JSON. It returns quietly when input is missing or when MessageParams yields no API key.
        // IO errors are thrown to the caller.
        if (baseUrl == null || baseUrl.isEmpty() || data == null) {
            return;
        }

        Uri uri = Uri.parse(baseUrl).buildUpon()
                .path("/restapi/interactionmessage/")
                .build();

        Log.d(TAG, "sendIxMessage - uri: " + uri.toString());

        MessageParams messageParams = new MessageParams(data);
        // getApiConnection returns null when the bundle gives no API key, which ends the call
        // without sending.
        HttpURLConnection connection = getApiConnection(messageParams.apiKey, uri.toString(), getTimeoutMillis(context));
        if (connection == null) {
            return;
        }
        // The method and doOutput must be set before getOutputStream, which opens the connection.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        OutputStream os = connection.getOutputStream();
        JSONObject jsonObject = messageParams.toJson(context, message);
        // getBytes() uses the platform default charset, UTF-8 on Android, matching the JSON
        // content type.
        os.write(jsonObject.toString().getBytes());
        os.flush();
        os.close();

        // An error status gives an empty response rather than an exception, so the broadcast below
        // still goes out.
        String response = readResponse(connection);
        int responseCode = connection.getResponseCode();
        Log.d(TAG, "sendIxMessage - responseCode: " + responseCode);
        Log.d(TAG, "sendIxMessage - response: " + response);

        // The broadcast carries the JSON that was sent, not the server's reply.
        Bundle bundle = new Bundle();
        bundle.putString("client_params", jsonObject.toString());

        GCMIntentService.broadcastGcmPayload(context, "action_ix_message_received", bundle);
    }

    /**
     * Streams the body to output in 16 KB chunks and then sends one completion broadcast. A
     * non-success status throws IOException before the file is created.
     */
    private static void downloadToFile(Context context, HttpURLConnection conn, String output)
            throws IOException {
        // Handle the pkpass download
        long startTime = System.currentTimeMillis();

        int code = conn.getResponseCode();
        if (code < 300) {
            InputStream fromServer = conn.getInputStream();
            OutputStream toFile = new FileOutputStream(output);

            byte[] buffer = new byte[16384];
            int bytesRead = 0;
            while ((bytesRead = fromServer.read(buffer)) != -1) {
                toFile.write(buffer, 0, bytesRead);
            }

            toFile.close();
            fromServer.close();
            Log.d(TAG, "handleDownload - download complete.");

            broadcastDownloadCompleted(context);
        } else {
            throw new IOException();
        }

        Log.d(TAG, "handleDownload" + " - " + "Elapsed Time: " +
                (System.currentTimeMillis() - startTime));
    }

    /**
     * Downloads the list in order. Cards already installed only send a completion, so the count
     * broadcast earlier still matches. An IOException from one download stops the rest.
     */
    public static void downloadFromUrls(Context context,
                                        ArrayList<UniqueCardId> mInstallUrls,
                                        BaseCard existingCard) throws IOException {
        Log.d(ApiRequests.class.getSimpleName(), "downloadFromUrlsArrayList - json returned");
        for (UniqueCardId uniqueCardId : mInstallUrls) {
            Log.d(ApiRequests.class.getSimpleName(), "downloadFromUrlsArrayList - " +
                    "mInstallUrl: " + uniqueCardId.downloadUrl);
            if (((PurpleApp) context.getApplicationContext())
                    .getCardByUniqueId(uniqueCardId) == null) {
                downloadCard(context, uniqueCardId.downloadUrl, existingCard);
            } else {
                broadcastDownloadCompleted(context);
            }
        }
    }

    /**
     * Gives "<domain>/cbp/updateconfigs/?_cbpversion=<version
     * name>&_cbpbuild=<build>&_adbrand=<brand>" with the locale added by AppConfig.appendLocale.
     */
    public static String getSyncUrl(Context context) {
        String url;

        // Append the version number and build number to the request.
        Uri.Builder b = Uri.parse(getDomain(context) + "/cbp/updateconfigs/").buildUpon();
        b.appendQueryParameter("_cbpversion", CardHelper.getVersionName(context));
        b.appendQueryParameter("_cbpbuild", PurpleApp.getVersion());
        // The brand comes from the active_brand preference, falling back to the app_brand string
        // resource.
        b.appendQueryParameter("_adbrand",
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("active_brand",
                                context.getString(R.string.app_brand)));
        url = AppConfig.appendLocale(b.toString());
        Log.d(TAG, "getSyncUrl: " + url);

        return url;
    }

    /**
     * Opens an email app for a mailto: URI.
     */
    public static void composeEmail(Context context, String uri) {
        // Only ActivityNotFoundException is caught. MailTo.parse rejects input that is not a
        // mailto: URI with android.net.ParseException, which is unchecked.
        try {
            MailTo mailto = MailTo.parse(uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
            intent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
            intent.putExtra(Intent.EXTRA_CC, mailto.getCc());
            intent.setType("message/*");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates a string for a valid URL.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }

        String URL_MATCHER = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        Pattern p = Pattern.compile(URL_MATCHER, Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(url);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieves the URL of the market page.
     */
    public static String getMarketUrl(Context context) {
        // In debug mode a non-empty debugServer preference wins, giving "<debugServer>/market/".
        // Otherwise the server domain plus "/market/" is used. Both are passed through
        // AppConfig.buildUrl.
        StringBuilder marketUrl = new StringBuilder();
        boolean debugPath = false;
        if (AppConfig.isDebugMode()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s = prefs.getString("debugServer", "");
            if (!s.isEmpty()) {
                marketUrl.append(s);
                debugPath = true;
            }
        }

        if (debugPath) {
            marketUrl.append("/market/");
        } else {
            marketUrl.append(getMarketUrlForFlavor(context));
        }

        String result = AppConfig.buildUrl(context, marketUrl.toString());
        Log.d(TAG, "getMarketUrl: " + result);
        return result;
    }

    /**
     * Asks the server which pass trackers for this device need an update and returns the matching
     * installed cards. The list is empty when no server is set, and it holds whatever was found
     * before any JSON or IO error. server.domain must be an https URL for the HttpsURLConnection
     * cast to succeed.
     */
    public static ArrayList<BaseCard> getStaleCards(Context context, String bundleId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int networkTimeout = prefs.getInt("network_timeout", 45) * 1000;
        ArrayList<BaseCard> staleCards = new ArrayList<>();
        Server server = CardHelper.getServer(context);
        if (server == null) {
            Log.d(TAG, "getStaleCards - No default server set. Aborting.");
            return staleCards;
        }

        Uri.Builder uriBuilder = Uri.parse(server.domain +
                "/api/v1/campaign/passtrackers/updatecheck/").buildUpon();
        uriBuilder.appendQueryParameter("deviceid", CardHelper.getUniqueDeviceId(context));
        if (bundleId != null && !bundleId.isEmpty()) {
            // bundlename is sent only for a non-empty bundleId; otherwise the query covers the
            // device alone.
            uriBuilder.appendQueryParameter("bundlename", bundleId);
        }

        try {
            URL u = new URL(uriBuilder.toString());
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            HttpURLConnection.setFollowRedirects(true);
            c.addRequestProperty("Authorization", server.apiKey);
            c.addRequestProperty("Content-Type", "application/json");
            c.setConnectTimeout(networkTimeout);
            String response = readResponse(c);
            Log.d(TAG, "getStaleCards - mResponse: " + response);

            JSONObject jsonObject = new JSONObject(response.trim());
            JSONArray jsonArray = jsonObject.getJSONArray("passtrackers");
            if (jsonArray != null) {
                for (int x = 0; x < jsonArray.length(); x++) {
                    JSONObject jsonElement = jsonArray.getJSONObject(x);
                    String pushToken = jsonElement.getString("pushtoken");
                    // The parsed token gives the web service URL at index 0 and the serial number
                    // at index 1. A null result, or a card that is not installed, is skipped.
                    String[] results = GCMIntentService.parseGcmPayload(pushToken);
                    if (results != null) {
                        BaseCard bc = ((PurpleApp) context.getApplicationContext())
                                .getCardBySerialAndWebUrl(results[1], results[0]);
                        if (bc != null) {
                            staleCards.add(bc);
                        }
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return staleCards;
    }

    /**
     * Collects category names in first-seen order without duplicates: names [A, B, A] give [A, B].
     * An object lacking catname makes getString throw, failing the whole parse.
     */
    private static LinkedList<String> parseCategories(String response) throws JSONException {
        LinkedList<String> mResultList = new LinkedList<>();
        String catString;
        JSONObject jsonObject = new JSONObject(response.trim());
        JSONArray objects = jsonObject.getJSONArray(JSON_KEY_OBJECTS);
        for (int x = 0; x < objects.length(); x++) {
            JSONObject object = objects.getJSONObject(x);
            catString = object.getString(JSON_KEY_CATNAME);
            if (catString != null) {
                if (!mResultList.contains(catString)) {
                    mResultList.add(catString);
                }
            }
        }

        return mResultList;
    }

    /**
     * Store listing URL built from this app's package name.
     */
    public static String getGooglePlayUrl(Context context) {
        String url = "https://play.google.com/store/apps/details?id=" +
                context.getApplicationInfo().packageName;
        Log.d(TAG, "getGooglePlayUrl: " + url);
        return url;
    }

    /**
     * Posts an empty JSON object to "/cbp/genesis/<device id>/<package>/" on the domain, with no
     * Authorization header. The response is ignored and IO errors are only logged.
     */
    public static void reportGenesis(Context context, String domain) {
        String url = Uri.parse(domain).buildUpon()
                .path("/cbp/genesis/" + CardHelper.getUniqueDeviceId(context) + "/" +
                        context.getPackageName() + "/")
                .build().toString();

        // Undo the percent-encoding added while building the URL.
        try {
			url = URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        try {
            OkHttpClient client = getHttpClient(context);
            RequestBody body;

            body = RequestBody.create(MediaTypes.JSON_TYPE, "{}");
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .build();
            client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The preference is in seconds and defaults to 45, giving 45000 ms.
     */
    private static int getTimeoutMillis(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("network_timeout", 45) * 1000;
    }

    /**
     * Adds a _coords parameter unless the URL already has one or no location is known. The last
     * known location is tried first, then the saved one. Latitude 10.5 and longitude 20.25 add
     * _coords=%7B%22lat%22%3A10.5%2C%22long%22%3A20.25%7D. A null context or url returns url
     * unchanged.
     */
    private static String appendLocationQueryParameter(Context context, String url) {
        if (context == null || url == null) {
            Log.e(CardHelper.class.getSimpleName(),
                    "addCoordIfNeeded - Invalid input parameters");
            return url;
        }

        Uri uri = Uri.parse(url);
        String coordParam = uri.getQueryParameter("_coords");
        if (coordParam == null) {
            Location location = LocationUtils.getBestLastLocation(context, true);
            if (location == null) {
                location = LocationUtils.getSavedLocation(context);
                if (location == null) {
                    Log.d(ApiRequests.class.getSimpleName(),
                            "appendLocationQueryParameter - url: " + url);
                    return url;
                }
            }

            JSONObject mParamsObject = new JSONObject();
            try {
                mParamsObject.put("lat", location.getLatitude());
                mParamsObject.put("long", location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("_coords", mParamsObject.toString());

            Log.d(ApiRequests.class.getSimpleName(),
                    "appendLocationQueryParameter - UriBuilder: " + builder.toString());
            return builder.toString();
        }

        Log.d(ApiRequests.class.getSimpleName(),
                "appendLocationQueryParameter - url: " + url);

        return url;
    }

    /**
     * Returns the configured server's domain, or an empty string for a null context.
     */
    private static String getDomain(Context context) {
        if (context == null) {
            Log.e(TAG, "getDomain - invalid input parameters");
            return "";
        }

        return CardHelper.getServer(context).domain;
    }

    /**
     * Returns "<server domain>/market/", or an empty string for a null context.
     */
    private static String getMarketUrlForFlavor(Context context) {
        if (context == null) {
            Log.e(TAG, "getMarketUrlForFlavor - invalid input parameters");
            return "";
        }

        StringBuilder url = new StringBuilder();

        url.append(CardHelper.getServer(context).domain).append("/market/");

        return url.toString();
    }

    /**
     * Same two actions as broadcastDownloadCount, but without a count extra; receivers treat each
     * as one finished download.
     */
    private static void broadcastDownloadCompleted(Context context) {
        Intent intent = new Intent();
        intent.setAction("networkutils_download_completed");
        context.sendBroadcast(intent);

        Intent dlIntent = new Intent();
        dlIntent.setAction("dlintentservice_download_completed");
        context.sendBroadcast(dlIntent);
    }

    /**
     * Builds a new client on every call, with no pool or cache shared between requests. Redirects
     * are followed, and the preference timeout applies to both connect and read.
     */
    private static OkHttpClient getHttpClient(Context context) {
        return new OkHttpClient.Builder().followRedirects(true)
                .connectTimeout(getTimeoutMillis(context), TimeUnit.MILLISECONDS)
                .readTimeout(getTimeoutMillis(context), TimeUnit.MILLISECONDS)
                .build();
    }
}
