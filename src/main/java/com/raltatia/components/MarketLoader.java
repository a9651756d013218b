/*
 * Loads market entries from a REST endpoint on a background AsyncTask and hands them to abstract
 * callbacks that a subclass implements. A caller builds an EntriesLoadTask and executes it with
 * six string params. loadEntries builds the request URL and checks the response cache. On a cache
 * hit it posts the cached entries to the UI thread through onEntriesLoaded, then fetches from the
 * network and merges or stores the reply in the cache. The final LoadResult arrives through
 * onLoadFinished, or onLoadCancelled fires instead. Thumbnails found while parsing go to
 * onThumbnailLoaded unless hasThumbnail already reports one.
 */
package com.raltatia.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MarketLoader {

    public static final String TAG = "MarketLoader";

    /**
     * Held weakly so a running task does not keep the Activity alive; once it is collected, cached
     * entries are simply not posted to onEntriesLoaded.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Read once in the constructor from the "network_timeout" preference, which is in seconds: the
     * default of 45 becomes 45000.
     */
    private final int timeoutMillis;

    /**
     * Non-static inner class, so each task reports to the MarketLoader that created it through
     * MarketLoader.this.
     */
    public final class EntriesLoadTask extends AsyncTask<String, Void, LoadResult> {

        /**
         * withCoupons and withLoyaltyCards together choose the pt_style filter in loadEntries.
         */
        private final boolean withCoupons;

        private final boolean withLoyaltyCards;

        /**
         * Sent as the "images" query parameter on every request.
         */
        private final boolean withImages;

        /**
         * May be null; then no cache lookups, writes or saves happen.
         */
        private final HttpResponseCache cache;

        /**
         * Upper bound of the distance window sent as ltwithin, in whole kilometres.
         */
        private final int radiusKm;

        /**
         * Only used when no text query is given.
         */
        private final Location location;

        /**
         * Runs on the AsyncTask worker thread, so all network I/O in loadEntries happens off the
         * UI thread.
         */
        protected final LoadResult doInBackground(final String... params) {
            return loadEntries(params);
        }

        /**
         * Runs on the UI thread after doInBackground and forwards its result unchanged.
         */
        protected final void onPostExecute(final LoadResult result) {
            super.onPostExecute(result);

            MarketLoader.this.onLoadFinished(result);
        }

        /**
         * Overriding both overloads without calling super gives exactly one onLoadCancelled per
         * cancellation. AsyncTask's default onCancelled(Result) is what calls onCancelled().
         */
        @Override
        protected final void onCancelled(LoadResult res) {
            MarketLoader.this.onLoadCancelled();
        }

        @Override
        protected final void onCancelled() {
            MarketLoader.this.onLoadCancelled();
        }

        /**
         * The radiusMeters given here only sets radiusKm for the distance window. The HTTP
         * connection uses the outer loader's timeout from preferences.
         */
        public EntriesLoadTask(final HttpResponseCache cache, final Location location, final int radiusMeters,
                boolean withCoupons, boolean withLoyaltyCards, boolean withImages) {

            this.location = location;
            // Integer division truncates: 45000 m gives 45 and 1500 m gives 1.
            this.radiusKm = radiusMeters / 1000;

            this.cache = cache;
            this.withCoupons = withCoupons;
            this.withLoyaltyCards = withLoyaltyCards;
            this.withImages = withImages;
        }

        /**
         * params are: [0] passed to ApiRequests.getApiConnection, [1] base URL, [2] text query,
         * [3] to [5] category, subcategory and tricategory. Fewer than six params returns an
         * empty result that is neither failed nor timed out.
         */
        private LoadResult loadEntries(final String... params) {
            boolean timedOut = false;
            boolean failed = false;
            if (params == null || params.length < 6) {
                return new LoadResult(new ArrayList<MarketEntry>(), timedOut, failed);
            }

            // Uri.Builder.path below replaces only the path, so the scheme, host and any query
            // already on the base URL are kept.
            final String baseUrl = params[1];
            final String query = params[2];
            String category = null;
            String subcategory = null;
            String tricategory = null;

            // Left null for a text query, which also keeps the distance window out of the URL.
            Location location = null;

            // a text query ignores the categories and the location
            if (query == null || query.isEmpty()) {
                category = params[3];
                subcategory = params[4];
                tricategory = params[5];
                location = this.location;
            }

            String lastUpdatedTime = null;

            // A LinkedHashSet keeps the server's order and drops entries that MarketEntry
            // considers equal.
            final Set<MarketEntry> result = new LinkedHashSet<>();
            HttpURLConnection connection = null;
            // stays set only when the host cannot be resolved
            failed = true;
            try {
                final Uri.Builder baseUrlBuilder = Uri.parse(baseUrl).buildUpon();
                baseUrlBuilder.path("/restapi/marketentries/");
                if (query != null && !query.isEmpty()) {
                    baseUrlBuilder.appendQueryParameter("q", query);
                }
                if (category != null && !category.isEmpty()) {
                    baseUrlBuilder.appendQueryParameter("category", category);
                }
                if (subcategory != null && !subcategory.isEmpty()) {
                    baseUrlBuilder.appendQueryParameter("subcategory", subcategory);
                }
                if (tricategory != null && !tricategory.isEmpty()) {
                    baseUrlBuilder.appendQueryParameter("tricategory", tricategory);
                }
                if (location != null) {
                    baseUrlBuilder.appendQueryParameter("nearlat", Double.toString(location.getLatitude()));
                    baseUrlBuilder.appendQueryParameter("nearlong", Double.toString(location.getLongitude()));
                }
                // Both flags true or both false adds no pt_style; for example, coupons only gives
                // pt_style=coupon.
                if (!this.withCoupons || !this.withLoyaltyCards) {
                    if (this.withCoupons) {
                        baseUrlBuilder.appendQueryParameter("pt_style", "coupon");
                    } else if (this.withLoyaltyCards) {
                        baseUrlBuilder.appendQueryParameter("pt_style", "loyaltyCard");
                    }
                }
                baseUrlBuilder.appendQueryParameter("images", Boolean.toString(this.withImages));

                // get the response w/o gtwithin and ltwithin
                final String cacheBaseUrl = baseUrlBuilder.build().toString();
                HttpResponseCache.CachedResponse cachedBaseResponse = null;
                if (this.cache != null) {
                    cachedBaseResponse = this.cache.getResponse(cacheBaseUrl);
                }

                String gtwithin = null;
                String ltwithin = null;
                // The distance window continues from the previous cached upper bound, capped at
                // radiusKm. A cached ltwithin of 30 with radiusKm 45 gives gtwithin 30
                // and ltwithin 45. A cached value of 45 or more restarts the window at 0..45.
                if (cachedBaseResponse != null) {
                    final Uri lastCachedUri = Uri.parse(cachedBaseResponse.uri);

                    gtwithin = lastCachedUri.getQueryParameter("gtwithin");
                    String ltw = lastCachedUri.getQueryParameter("ltwithin");
                    if (ltw != null && Integer.parseInt(ltw) < radiusKm) {
                        ltwithin = Integer.toString(radiusKm);
                        gtwithin = ltw;
                    } else {
                        ltwithin = Integer.toString(radiusKm);
                        gtwithin = "0";

                    }
                }

                // The paged URL extends the base URL, so it keeps every filter parameter above.
                final Uri.Builder urlBuilder = Uri.parse(cacheBaseUrl).buildUpon();
                // Fixed page size of 20 entries per request.
                final int pageSize = 20;
                urlBuilder.appendQueryParameter("page_size", Integer.toString(pageSize));

                // Without a cached base response the window defaults to 0..radiusKm; it is
                // appended only for location searches.
                if (location != null) {
                    if (gtwithin == null) {
                        gtwithin = "0";
                    }
                    urlBuilder.appendQueryParameter("gtwithin", gtwithin);

                    if (ltwithin == null) {
                        ltwithin = Integer.toString(this.radiusKm);
                    }
                    urlBuilder.appendQueryParameter("ltwithin", ltwithin);
                }

                // Each distinct window gets its own cache key because gtwithin and ltwithin are
                // part of the URL.
                final String cacheUrl = urlBuilder.build().toString();
                HttpResponseCache.CachedResponse cachedResponse = null;
                if (this.cache != null) {
                    cachedResponse = this.cache.getResponse(cacheUrl);
                }
                // An exact cache hit is shown at once, and its lastUpdated time is kept so the
                // network request can ask only for changes.
                if (cachedResponse != null) {
                    lastUpdatedTime = cachedResponse.lastUpdated;
                    final HttpResponseCache.CachedResponse satisfiedResponse = cachedResponse;
                    Activity activity = MarketLoader.this.activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MarketLoader.this.onEntriesLoaded(new LinkedList<MarketEntry>(parseEntries(satisfiedResponse.response)));
                            }
                        });
                    }
                } else if (cachedResponse == null && cachedBaseResponse != null) {
                    final HttpResponseCache.CachedResponse satisfiedResponse = cachedBaseResponse;
                    Activity activity = MarketLoader.this.activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MarketLoader.this.onEntriesLoaded(new LinkedList<MarketEntry>(parseEntries(satisfiedResponse.response)));
                            }

                        });
                    }
                }

                // updatedAt is added only after an exact hit; otherwise the paged URL is requested
                // as is.
                String apiUrl = cacheUrl;
                if (cachedResponse != null) {
                    final Uri.Builder apiBuilder = Uri.parse(cacheUrl).buildUpon();
                    if (lastUpdatedTime != null && !lastUpdatedTime.isEmpty()) {
                        apiBuilder.appendQueryParameter("updatedAt", lastUpdatedTime);
                    }
                    apiUrl = apiBuilder.build().toString();
                }


                // A null connection skips reading and caching, and the method still returns with
                // failed false and no entries.
                connection = ApiRequests.getApiConnection(params[0], apiUrl, timeoutMillis);
                if (connection != null) {
                    String responseText = ApiRequests.readResponse(connection);

                    // With no base cached, a reply with status below 300 is parsed into the result
                    // and stored under the paged key.
                    if (cachedBaseResponse == null) {
                        if (this.cache != null && connection.getResponseCode() < 300) {
                            result.addAll(parseEntries(responseText));

                            this.cache.addResponse(cacheUrl, responseText);
                        }
                    } else {
                        // With a base cached, the new window's results are appended to the cached
                        // ones. The merged text then replaces the old cache entry under the paged
                        // key.
                        if (this.cache != null && connection.getResponseCode() < 300) {
                            try {
                                responseText = mergeResponses(cachedBaseResponse.response, responseText);

                                result.addAll(parseEntries(responseText));

                                this.cache.removeEntry(cachedBaseResponse);
                                this.cache.addResponse(cacheUrl, responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Saved after every completed request so the new or merged entry is persisted.
                    if (this.cache != null) {
                        this.cache.save();
                    }
                }
                // Only reached when no exception was thrown.
                failed = false;
            } catch (UnknownHostException ignored) {
            } catch (SocketTimeoutException e) {
                failed = false;
                timedOut = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = false;
            }

            // Copying into a LinkedList keeps the set's order.
            final List<MarketEntry> finalResult = new LinkedList<>(result);
            return new LoadResult(finalResult, timedOut, failed);
        }

        /**
         * Appends the second reply's "results" to the first and sets "count" to the new total: 20
         * cached plus 7 new gives 27. Other top-level fields come from the first reply only.
         * Duplicates are kept here and only dropped later by parseEntries' set. It throws
         * JSONException if either reply lacks a results array.
         */
        private String mergeResponses(String responseFromServer, String additionalData) throws JSONException {
            JSONObject responseFromServerMap = new JSONObject(responseFromServer.trim());
            JSONArray responseFromServerArray = responseFromServerMap.getJSONArray("results");

            JSONObject additionalDataMap = new JSONObject(additionalData.trim());
            JSONArray additionalDataArray = additionalDataMap.getJSONArray("results");

            for (int i = 0; i < additionalDataArray.length(); i++) {
                responseFromServerArray.put(additionalDataArray.getJSONObject(i));
            }
            responseFromServerMap.put("count", responseFromServerArray.length());
            return responseFromServerMap.toString();
        }

        /**
         * Turns a reply's "results" array into MarketEntry objects. A missing required field
         * throws JSONException, which is caught outside the loop. Parsing then stops at that
         * entry, and earlier entries are still returned.
         */
        private Set<MarketEntry> parseEntries(String responseText) {
            Set<MarketEntry> result = new LinkedHashSet<>();
            if (responseText == null || responseText.isEmpty()) {
                return result;
            }

            try {
                final JSONObject root = new JSONObject(responseText.trim());
                final JSONArray array = root.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject marketEntry = array.getJSONObject(i);
                    MarketEntry.Builder builder = new MarketEntry.Builder();

                    builder.id = marketEntry.getInt("id");
                    // Title comes from the first element of the optional "user" array.
                    if (marketEntry.has("user")) {
                        builder.title = marketEntry.getJSONArray("user").getString(0);
                    }

                    // Elements 0 to 4 of "list" must all be present.
                    final JSONArray list = marketEntry.getJSONArray("list");
                    builder.entryName = list.getString(0);
                    builder.description = list.getString(1);
                    builder.category = list.getString(2);
                    builder.subcategory = list.getString(3);
                    builder.tricategory = list.getString(4);

                    // Pass type is the third element of "pt".
                    builder.passType = marketEntry.getJSONArray("pt").getString(2);

                    if (marketEntry.has("clientbrand")) {
                        final JSONArray clientbrand = marketEntry.getJSONArray("clientbrand");

                        // A clientbrand entry uses one URL for the smart, download and expanded
                        // links.
                        builder.smartUrl = builder.downloadUrl = builder.expandedUrl = clientbrand.getString(0);
                        builder.previewUrl = clientbrand.getString(1);
                    } else if (marketEntry.has("pubpass")) {
                        final JSONArray pubpass = marketEntry.getJSONArray("pubpass");

                        builder.smartUrl = pubpass.getString(1);
                        builder.downloadUrl = pubpass.getString(2);
                        builder.expandedUrl = pubpass.getString(3);
                        // pubpass needs at least four elements; the preview URL is optional and
                        // defaults to "".
                        builder.previewUrl = pubpass.length() > 4 ? pubpass.getString(4): "";
                    }

                    if (marketEntry.has("geo")) {
                        final JSONArray geo = marketEntry.getJSONArray("geo");

                        builder.latitude = geo.getDouble(0);
                        builder.longitude = geo.getDouble(1);
                        builder.address = geo.getString(2);
                    }

                    // The entry is added before its thumbnail is decoded, so a thumbnail error
                    // cannot drop it.
                    final MarketEntry entry = new MarketEntry(builder);
                    result.add(entry);

                    // Decoding is skipped when the subclass already holds a thumbnail for this id.
                    // Both the sampled Bitmap and the raw bytes are passed on.
                    if (!hasThumbnail(entry.id) && marketEntry.has("thumbnail")) {
                        JSONObject thumbnail = marketEntry.getJSONObject("thumbnail");
                        if (thumbnail.has("b64")) {
                            final byte[] imageBytes = Base64.decode(thumbnail.getString("b64"), Base64.DEFAULT);
                            final Bitmap imageBitmap = CardHelper.decodeSampledByteArray(imageBytes, 50, 50);
                            MarketLoader.this.onThumbnailLoaded(entry.id, imageBitmap, imageBytes);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Holds one load's outcome; the fields are final, but the entries list itself can still be
     * changed.
     */
    public static final class LoadResult {

        public final List<MarketEntry> entries;

        public final boolean timedOut;

        public final boolean failed;

        public LoadResult(List<MarketEntry> entries, boolean timedOut, boolean failed) {
            this.entries = entries;
            this.timedOut = timedOut;
            this.failed = failed;
        }
    }

    public AsyncTask task;

    /**
     * The timeout preference is read here only, so later changes apply to new loaders.
     */
    public MarketLoader(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.timeoutMillis = PreferenceManager.getDefaultSharedPreferences(activity).getInt("network_timeout", 45) * 1000;
    }

    public abstract void onLoadCancelled();

    /**
     * Called during parsing, on the worker thread for network replies or on the UI thread for
     * cached ones.
     */
    public abstract void onThumbnailLoaded(int id, Bitmap thumbnail, byte[] bytes);

    public abstract void onLoadFinished(LoadResult result);

    /**
     * Receives cached entries on the UI thread, possibly before onLoadFinished delivers the
     * network result.
     */
    public abstract void onEntriesLoaded(List<MarketEntry> result);

    /**
     * Consulted from the same threads as onThumbnailLoaded to avoid decoding a thumbnail twice.
     */
    public abstract boolean hasThumbnail(int id);

}
