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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    private static final String TAG = "af";

    private static final String JSON_KEY_REFERRER = "referrer";
    private static final String JSON_KEY_NUMBER_OF_VISITS = "number_of_visits";
    private static final String JSON_KEY_SPEND_TOTAL = "spend_total";
    private static final String JSON_KEY_POINTS = "points";
    private static final String JSON_KEY_PACKAGE_NAME = "app_package_name";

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
        Log.d(TAG, "customerDataScan apikey: " + (authHeader == null ? "null" : "***"));
        JSONObject customerData = new JSONObject();
        try {
            customerData.put(JSON_KEY_REFERRER, referrer);
            customerData.put(JSON_KEY_NUMBER_OF_VISITS, 1);
            customerData.put(JSON_KEY_SPEND_TOTAL, spend_total);
            customerData.put(JSON_KEY_POINTS, points);
            if (!CardHelper.isNotHomeActivity(context)) {
                customerData.put(JSON_KEY_PACKAGE_NAME, context.getPackageName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "customerDataScan - payload: " + customerData.toString());

        try {
            b.x body = b.x.a(MediaTypes.JSON_TYPE, customerData.toString());
            String url = Uri.parse(domain).buildUpon()
                    .appendPath("/restapi/customerdata/scan")
                    .build().toString();
            Log.d(TAG, "customerDataScan - url: " + url);

            // Undo the percent-encoding added while building the URL.
            try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

            b.w.a_2 requestBuilder = new b.w.a_2()
                    .b("Authorization", authHeader)
                    .a(url)
                    .a("POST", body);
            b.w request = requestBuilder.a();
            b.y response = getHttpClient(context).a(request).a();
            int code = response.c;
            Log.d(TAG, "customerDataScan - code: " + response.c);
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
        Uri mapsUri = Uri.parse("http://maps.google.com/maps");
        Uri.Builder b = mapsUri.buildUpon();
        b.appendQueryParameter("q", "loc:" +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude()));
        return b.build();
    }

    public static Uri makeDirectionsUri(Location currentLocation, Location destination) {
        Uri mapsUri = Uri.parse("http://maps.google.com/maps");
        Uri.Builder b = mapsUri.buildUpon();
        b.appendQueryParameter("saddr", Double.toString(currentLocation.getLatitude()) + "," +
                Double.toString(currentLocation.getLongitude()));
        b.appendQueryParameter("daddr", Double.toString(destination.getLatitude()) + "," +
                Double.toString(destination.getLongitude()));
        return b.build();
    }

    private static BaseCard resolveCardDependencies(Context context, BaseCard bc) throws IOException {
        if (context == null || bc == null) {
            return bc;
        }

        if (bc.dependencies == null) {
            return bc;
        }

        ArrayList<UniqueCardId> cardsToDownload = bc.dependencies;
        broadcastDownloadCount(context, cardsToDownload.size());

        BaseCard finalBc = null;
        for (UniqueCardId id : cardsToDownload) {
            if (((PurpleApp) context.getApplicationContext())
                    .getCardBySerialAndWebUrl(id.serialNumber, id.webServiceUrl) == null) {
                finalBc = downloadCard(context, id.downloadUrl, null).card;
            } else {
                broadcastDownloadCompleted(context);
            }
        }

        if (finalBc != null) {
            bc = finalBc;
        }

        return bc;
    }

    public static final class MediaTypes {
        public static final b.s JSON_TYPE = b.s.a("application/json; charset=utf-8");
    }

    public static DownloadResult downloadCard(Context context, String urlOrSerialNumber,
                                              BaseCard existingCard) throws IOException {

        long downloadStartTime = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int networkTimeout = prefs.getInt("network_timeout", 45) * 1000;
        Uri.Builder b;

        if (existingCard == null) {
            b = Uri.parse(getTimeoutMillisUrl(context, urlOrSerialNumber)).buildUpon();
        } else {
            b = Uri.parse(urlOrSerialNumber + CardHelper2.urlEncodeCoords(context, existingCard))
                    .buildUpon();
        }

        b.appendQueryParameter("_c_deviceid", CardHelper.getUniqueDeviceId(context));

        String url = b.build().toString();
        if (!isValidUrl(url)) {
            return null;
        }

        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53 jbch");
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

        if (code < 300) {
            // Success!
            if (mimeType != null && mimeType.equals("application/vnd.apple.pkpass")) {
                BaseCard retCard = null;

                long cardDownloadStartTime = System.currentTimeMillis();

                // Handle the pkpass download
                String output = context.getFilesDir() + "/" +
                        UUID.randomUUID() + ".pkpass";
                downloadToFile(context, conn, output);

                if (existingCard == null) {
                    retCard = CardHelper.addCard(context, output, urlOrSerialNumber,
                            true, false);
                    retCard = resolveCardDependencies(context, retCard);

                    if (retCard != null) {
                        long delta = System.currentTimeMillis() - cardDownloadStartTime;

                        CardDownloadStats downloadRecord =
                                new CardDownloadStats(retCard.id,
                                        conn.getDate(),
                                        conn.getContentLength(),
                                        delta);
                        PassDatabase.getInstance().saveDownloadRecord(downloadRecord);
                    }
                } else {
                    existingCard.delete(context);

                    BaseCard bcById = ((PurpleApp) context.getApplicationContext())
                            .getCardById(existingCard.id);
                    if (bcById != null) {
                        bcById.delete(context);
                    }

                    retCard = CardHelper.addCard(context, output,
                            urlOrSerialNumber, false, false);

                    if (retCard != null) {
                        long delta = System.currentTimeMillis() - cardDownloadStartTime;

                        CardDownloadStats downloadRecord =
                                new CardDownloadStats(retCard.id,
                                        conn.getDate(),
                                        conn.getContentLength(),
                                        delta);
                        PassDatabase.getInstance().saveDownloadRecord(downloadRecord);
                    }

                    deleteDependencyCards(context, retCard, existingCard);

                    retCard = resolveCardDependencies(context, retCard);
                }

                conn.disconnect();
                if (retCard == null) {
                    retCard = existingCard;
                }

                result = new DownloadResult(
                        code, message, retCard, urlOrSerialNumber, existingCard != null, true);
            } else if (mimeType.equals("application/json")) {
                String jsonResponse = readResponse(conn);
                conn.disconnect();

                com.google.a.e gson = new com.google.a.e();
                com.google.a.l rootObject = gson
                        .a(jsonResponse.trim(), com.google.a.l.class);

                com.google.a.i actionElement = rootObject.b(JSON_KEY_ACTION);
                String action;
                if (actionElement == null) {
                    action = "";
                } else {
                    String strElement = actionElement.toString();
                    Log.d(ApiRequests.class.getSimpleName(), "Action: " + strElement);
                    action = actionElement.c();
                }

                if (action.equals("download") || action.isEmpty()) {
                    HashMap<String, String> installUrlsParams = new HashMap<>();
                    ArrayList<UniqueCardId> installUrls =
                            parseInstallUrls(context, jsonResponse, installUrlsParams);
                    downloadFromUrls(context, installUrls, existingCard);
                }

                result = new DownloadResult(code, message, existingCard,
                        urlOrSerialNumber, existingCard != null, false);
            } else {
                throw new ConnectException();
            }
        } else {
            conn.disconnect();
            result = new DownloadResult(
                    code, message, existingCard, urlOrSerialNumber,
                    existingCard != null, (code < 305));
        }

        Log.d(TAG, "handleCardsDownload" + " - " + "Elapsed Time: " +
                (System.currentTimeMillis() - downloadStartTime));

        return result;
    }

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

    public static HttpURLConnection getApiConnection(String apiKey, String url, final int timeout)
            throws IOException {
        if (apiKey == null || apiKey.isEmpty() || url == null || url.isEmpty()) {
            Log.e(TAG, "getApiConnection - Invalid input parameters");
            return null;
        }

        Log.d(TAG, "getApiConnection - url: " + url);
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        HttpURLConnection.setFollowRedirects(true);
        conn.addRequestProperty("Authorization", apiKey);
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("Accept", "application/json");

        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(true);
        return conn;
    }

    public static ArrayList<UniqueCardId> parseInstallUrls(Context context, String jsonResponse,
                                                           HashMap<String, String> parameters) {
        ArrayList<UniqueCardId> mCardIds = new ArrayList<>();
        com.google.a.e gson = new com.google.a.e();
        com.google.a.l rootObject = gson.a(jsonResponse.trim(), com.google.a.l.class);

        com.google.a.g installUrlsArray = rootObject.c(JSON_KEY_INSTALL_URLS);
        if (installUrlsArray == null) {
            return mCardIds;
        }

        for (int x = 0; x < installUrlsArray.a(); x++) {
            com.google.a.i installUrlsElement = installUrlsArray.a(x);
            if (installUrlsElement == null || !(installUrlsElement instanceof com.google.a.l)) {
                continue;
            }

            com.google.a.l nextObject = installUrlsElement.h();

            com.google.a.i serialNumberElement = nextObject.b(JSON_KEY_SERIAL_NUMBER);
            String mSerialNumber = serialNumberElement != null ?
                    serialNumberElement.c() : null;

            com.google.a.i webServiceUrlElement = nextObject.b(JSON_KEY_WEB_SERVICE_URL);
            String mWebServiceUrl = webServiceUrlElement != null ?
                    webServiceUrlElement.c() : null;

            com.google.a.i passTypeIdentifierStrElement = nextObject.b(JSON_KEY_TYPE_ID);
            String mPassTypeIdentifierStr = passTypeIdentifierStrElement != null ?
                    passTypeIdentifierStrElement.c() : null;

            com.google.a.i installUrlElement = nextObject.b(JSON_KEY_INSTALL_URL);
            String mDownloadUrl = installUrlElement != null ?
                    installUrlElement.c() : null;

            Uri.Builder baseUrl = Uri.parse(mDownloadUrl).buildUpon();
            for (String key : parameters.keySet()) {
                baseUrl.appendQueryParameter(key, parameters.get(key));
            }

            mDownloadUrl = baseUrl.toString();

            UniqueCardId uniqueCardId = new UniqueCardId(mSerialNumber, mWebServiceUrl,
                    mPassTypeIdentifierStr, mDownloadUrl);
            if (((PurpleApp) context.getApplicationContext()).getCardByUniqueId(uniqueCardId) == null) {
                Log.d(ApiRequests.class.getSimpleName(), "mDownloadUrl: " + mDownloadUrl);
                mCardIds.add(uniqueCardId);
            }
        }

        Log.d(TAG, "getHandleCardsJsonInstallUrls - mCardIds.size: " + mCardIds.size());
        broadcastDownloadCount(context, mCardIds.size());
        return mCardIds;
    }

    private static final String JSON_KEY_OBJECTS = "objects";
    private static final String JSON_KEY_CATNAME = "catname";

    /**
     * Retrieves a list of categories from the market API.
     */
    public static LinkedList<String> getCategories(HttpResponseCache responseCache, String apiKey, String baseUrl,
                                                   String category, final int timeout) {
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
        HttpResponseCache.CachedResponse cachedResponse = responseCache.get(url);
        if (cachedResponse != null) {
            responseStr = cachedResponse.body;
        }

        try {
            if (responseStr == null) {
                HttpURLConnection connection = getApiConnection(apiKey, url, timeout);
                if (connection != null) {
					responseStr = readResponse(connection);
					Log.d(TAG, "getCategories - response: " + responseStr);

					int code = connection.getResponseCode();
					if (code < 300) {
						responseCache.put(url, responseStr);
					}
				}
            }

            resultList = parseCategories(responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public static JSONObject getCustomerData(Context context, String apiKey, String domain, String referrer) {
        String url = Uri.parse(domain).buildUpon()
                .path("/restapi/customerdata/summary")
                .appendQueryParameter("referrer", referrer)
                .build().toString();

        // Undo the percent-encoding added while building the URL.
        try {
			url = URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        try {
            b.w request = new b.w.a_2()
                    .b("Authorization", apiKey)
                    .a(url)
                    .a();
            b.y response = getHttpClient(context).a(request).a();
            b.z body = response.g;
            byte[] bodyBytes = body.d();
            b.s contentType = body.a();
            Charset charset = b.a.i.c_4;
            if (contentType != null && contentType.a != null) {
                charset = Charset.forName(contentType.a);
            }

            String charsetName = charset.name();
            String bodyStr = new String(bodyBytes, charsetName);
            Log.d(TAG, "getCustomerData - code: " + response.c);
            Log.d(TAG, "getCustomerData - body: " + bodyStr);
            return new JSONObject(bodyStr);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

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

    private static void deleteDependencyCards(Context context, BaseCard newCard, BaseCard oldCard) {
        if (context == null || newCard == null || newCard.dependencies == null || oldCard == null) {
            return;
        }

        if (oldCard.dependencies == null) {
            return;
        }

        // Dependencies of the old card that the new card no longer has
        ArrayList<UniqueCardId> deleteIds = new ArrayList<>(oldCard.dependencies);
        deleteIds.removeAll(newCard.dependencies);

        for (UniqueCardId uniqueCardId : deleteIds) {
            BaseCard deleteCard = ((PurpleApp) context.getApplicationContext())
                    .getCardBySerialAndWebUrl(uniqueCardId.serialNumber,
                            uniqueCardId.webServiceUrl);
            if (deleteCard != null) {
                Log.d(ApiRequests.class.getSimpleName(),
                        "Deleting dependency card: " + deleteCard.name);
                CardHelper.deleteCardWithDependents(context, deleteCard, false);
            }
        }
    }

    public static void reportLocation(Context context, Server server, double latitude, double longitude) {
        Uri uri = Uri.parse(server.url).buildUpon()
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
            b.t client = getHttpClient(context);
            final b.s JSON = b.s.a("application/json; charset=utf-8");
            b.x body;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("app_package_name", context.getApplicationInfo().packageName);
                jsonObject.put("lat", latitude);
                jsonObject.put("long", longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "reportLocation - payload: " + jsonObject.toString());
            body = b.x.a(JSON, jsonObject.toString());
            b.w request = new b.w.a_2()
                    .a(url)
                    .a("POST", body)
                    .a();
            client.a(request).a();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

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
    public static void sendIxMessage(Context context, String baseUrl, Bundle data, String locale) throws IOException {
        if (baseUrl == null || baseUrl.isEmpty() || data == null) {
            return;
        }

        Uri uri = Uri.parse(baseUrl).buildUpon()
                .path("/restapi/interactionmessage/")
                .build();

        Log.d(TAG, "sendIxMessage - uri: " + uri.toString());

        MessageParams messageParams = new MessageParams(data);
        HttpURLConnection connection = getApiConnection(messageParams.apiKey, uri.toString(), getTimeoutMillis(context));
        if (connection == null) {
            return;
        }
        connection.setRequestMethod("POST");

        OutputStream os = connection.getOutputStream();
        JSONObject jsonObject = messageParams.toJson(context, locale);
        os.write(jsonObject.toString().getBytes());
        os.flush();
        os.close();

        String response = readResponse(connection);
        int responseCode = connection.getResponseCode();
        Log.d(TAG, "sendIxMessage - responseCode: " + responseCode);
        Log.d(TAG, "sendIxMessage - response: " + response);

        Bundle bundle = new Bundle();
        bundle.putString("client_params", jsonObject.toString());

        GCMIntentService.startAction(context, "action_ix_message_received", bundle);
    }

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

    public static void downloadFromUrls(Context context,
                                        ArrayList<UniqueCardId> mInstallUrls,
                                        BaseCard existingCard) throws IOException {
        Log.d(ApiRequests.class.getSimpleName(), "downloadFromUrlsArrayList - json returned");
        for (UniqueCardId uniqueCardId : mInstallUrls) {
            Log.d(ApiRequests.class.getSimpleName(), "downloadFromUrlsArrayList - " +
                    "mInstallUrl: " + uniqueCardId.downloadUrl);
            if (((PurpleApp) context.getApplicationContext())
                    .getCardByUniqueId(uniqueCardId) == null) {
                BaseCard downloadedCard = downloadCard(context, uniqueCardId.downloadUrl, existingCard).card;
                if (downloadedCard != null) {
                    boolean isPrivate = downloadedCard.isPrivate;
                }
            } else {
                broadcastDownloadCompleted(context);
            }
        }
    }

    public static String getSyncUrl(Context context) {
        String url;

        // Append the version number and build number to the request.
        Uri.Builder b = Uri.parse(getDomain(context) + "/cbp/updateconfigs/").buildUpon();
        b.appendQueryParameter("&_cbpversion=", CardHelper.getVersionName(context));
        context.getApplicationContext();
        b.appendQueryParameter("&_cbpbuild=", PurpleApp.getVersion());
        b.appendQueryParameter("&_adbrand=",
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

    public static ArrayList<BaseCard> getStaleCards(Context context, String bundleId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int networkTimeout = prefs.getInt("network_timeout", 45) * 1000;
        ArrayList<BaseCard> staleCards = new ArrayList<>();
        Server server = ((PurpleApp) context.getApplicationContext()).getServerManager(context)
                .getDefaultServer();
        if (server == null) {
            Log.d(TAG, "getStaleCards - No default server set. Aborting.");
            return staleCards;
        }

        Uri.Builder uriBuilder = Uri.parse(server.url +
                "/api/v1/campaign/passtrackers/updatecheck/").buildUpon();
        uriBuilder.appendQueryParameter("deviceid", CardHelper.getUniqueDeviceId(context));
        if (bundleId != null && !bundleId.isEmpty()) {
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
                    String[] results = GCMIntentService.parsePushToken(pushToken);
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

    public static String getGooglePlayUrl(Context context) {
        String url = "https://play.google.com/store/apps/details?id=" +
                context.getApplicationInfo().packageName;
        Log.d(TAG, "getGooglePlayUrl: " + url);
        return url;
    }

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
            b.t client = getHttpClient(context);
            b.x body;

            body = b.x.a(b.s.a("application/json; charset=utf-8"), "{}");
            b.w request = new b.w.a_2()
                    .a(url)
                    .a("POST", body)
                    .a();
            client.a(request).a();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int getTimeoutMillis(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("network_timeout", 45) * 1000;
    }

    private static String getTimeoutMillisUrl(Context context, String url) {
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

    private static String getDomain(Context context) {
        if (context == null) {
            Log.e(TAG, "getDomain - invalid input parameters");
            return "";
        }

        return CardHelper.getServer(context).url;
    }

    private static String getMarketUrlForFlavor(Context context) {
        if (context == null) {
            Log.e(TAG, "getMarketUrlForFlavor - invalid input parameters");
            return "";
        }

        StringBuilder url = new StringBuilder();

        url.append(((PurpleApp) context.getApplicationContext()).getServerManager(context)
                .getDefaultServer().url).append("/market/");

        return url.toString();
    }

    private static void broadcastDownloadCompleted(Context context) {
        Intent intent = new Intent();
        intent.setAction("networkutils_download_completed");
        context.sendBroadcast(intent);

        Intent dlIntent = new Intent();
        dlIntent.setAction("dlintentservice_download_completed");
        context.sendBroadcast(dlIntent);
    }

    private static b.t getHttpClient(Context context) {
        b.t.a_2 requestBuilder = new b.t.a_2();
        requestBuilder.u = true;

        long connectTimeout = getTimeoutMillis(context);
        TimeUnit connectUnit = TimeUnit.MILLISECONDS;
        if (connectTimeout < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (connectUnit == null) {
            throw new IllegalArgumentException("unit == null");
        }
        long connectMillis = connectUnit.toMillis(connectTimeout);
        if (connectMillis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (connectMillis == 0L && connectTimeout > 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        requestBuilder.w = (int) connectMillis;

        long readTimeout = getTimeoutMillis(context);
        TimeUnit readUnit = TimeUnit.MILLISECONDS;
        if (readTimeout < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (readUnit == null) {
            throw new IllegalArgumentException("unit == null");
        }
        long readMillis = readUnit.toMillis(readTimeout);
        if (readMillis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (readMillis == 0L && readTimeout > 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        requestBuilder.x = (int) readMillis;

        return new b.t(requestBuilder, (byte) 0);
    }
}
