/*
 * Keeps app-wide settings in static fields and builds the URLs and fallback page used against the
 * remote portal. buildUrl turns a relative path into a request URL by adding fixed markers,
 * version and build values, the last known location and a random key. It then passes the URL to
 * appendLocale, which adds language and country. Debug mode and the base URL are plain static
 * values, so the last setter or loadDebugMode call wins.
 */
package com.raltatia.components;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;

import com.raltatia.purple.PurpleApp;

import java.util.Locale;
import java.util.UUID;

public final class AppConfig {
    public static boolean debugMode = false;
    private static String baseUrl = "https://portal.example";

    public static final String[] supportEmails = new String[] { "support@mail.example", "contact@mail.example" };

    public static String buildUrl(Context c, String relativeUrl) {
        // make sure we get the right separator when appending things
        final String separator = (relativeUrl.indexOf('?') == -1)  ? "?" : "&";
        String fullUrl;

        fullUrl = relativeUrl + separator + "origin=app";

        // append cbpbuild to let remote side know about build details
        fullUrl += "&_cbpversion=" + CardHelper.getVersionName(c);
        fullUrl += "&_cbpbuild=" + PurpleApp.getVersion();

        // append locational data
        Location l = LocationUtils.getBestLastLocation(c, true);
        if (l != null) {
            fullUrl += LocationUtils.getCoordsQuery(l.getLatitude(), l.getLongitude());
            // The replace scans the whole URL, so any "&_icoords=" in it becomes "&_coords=", not
            // only the text just appended.
            fullUrl = fullUrl.replace("&_icoords=", "&_coords=");
        }

        // unique query key
        fullUrl += "&_cbpkey=" + UUID.randomUUID();

        return appendLocale(fullUrl);
    }

    /**
     * Translation support on the remote side
     * @return url with the default locale's language and country appended as query parameters
     * @param urlInput Url to extend, with or without a querystring
     */
    public static String appendLocale(String urlInput) {
        StringBuilder urlOutput = new StringBuilder();
        urlOutput.append(urlInput);

        if (urlInput == null) {
            return urlOutput.toString();
        }

        // Each parameter re-checks the builder for "?" so the second one joins with "&": under
        // locale en_US, "page" becomes "page?language=en&country=US". An empty language or country
        // is skipped.
        String language = Locale.getDefault().getLanguage();
        if (language != null && !language.isEmpty()) {
            urlOutput.append(urlOutput.indexOf("?") != -1 ? "&" : "?");
            urlOutput.append("language=");
            urlOutput.append(CardHelper.urlEncode(language));
        }

        String country = Locale.getDefault().getCountry();
        if (country != null && !country.isEmpty()) {
            urlOutput.append(urlOutput.indexOf("?") != -1 ? "&" : "?");
            urlOutput.append("country=");
            urlOutput.append(CardHelper.urlEncode(country));
        }
        return urlOutput.toString();
    }

    public static void loadDebugMode(Context c) {
        // A missing preference reads as false; call this before isDebugMode to pick up the stored
        // value.
        debugMode = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("debugMode", false);
    }

    public static void setDebugMode(boolean b) {
        debugMode = b;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static Typeface loadRobotoTypeface(Context c) {
        return Typeface.createFromAsset(c.getAssets(), "Roboto-Regular.ttf");
    }

    public static String prefixWithPackage(Context c, String name) {
        // Gives "<package>.name"; a null context returns an empty string.
        return c == null ? "" : c.getApplicationInfo().packageName + "." + name;
    }

    /**
     * The application context must be a PurpleApp or the cast below throws; the message text is
     * read from remote config.
     */
    public static String getErrorPageHtml(Context c) {

        // Page showing the network error text with a shadow on a dark background
        return "<!DOCTYPE html><html><head>" +
                "<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style>body {" +
                "background-color: #444; " +
                "width: 100%; height: 100%;"
                + "}" +
                "div.div_text_shadow {" +
                "color: #222;font-size: 40px;text-shadow: #666 1px 1px 0px;margin: 10px;position: absolute;top: 25%;" +
                "}" +
                "</style></head><body>" +
                "<div class=div_text_shadow>" +
                ((PurpleApp) c.getApplicationContext()).getRemoteConfig().getString("error_network_unavailable", "configns:firebase") +
                "</div></body></html>";
    }
}
