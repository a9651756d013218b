/*
 * Reads the flavored_properties XML resource once, at construction, and exposes the settings as
 * fields, plus lookups over configured servers and card presets. loadFromXml walks the pull-parser
 * events: flavor-variables and notification-defaults set scalar values from attributes. The
 * card-presets, servers and sync-query-parameters start tags switch on flags so that nested card,
 * server and parameter elements are collected, and the matching end tags switch them off. Values
 * absent from the XML keep the defaults declared on the fields. NotificationDefaults is static, so
 * each new instance overwrites the values seen by all callers.
 */
package com.raltatia.components;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.raltatia.database.PassDatabase;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Flavor specific settings read from the flavored_properties xml resource
 */
public class FlavoredProperties {
    private static final String TAG = "FlavoredProperties";

    /**
     * Static defaults shared across the process; the field initializers apply until an instance
     * reads a notification-defaults element.
     */
    public static final class NotificationDefaults {
        public static boolean notifyUpdates = false;
        public static boolean notifyLocation = false;
        public static boolean notifyRewards = true;
        public static boolean notifyMessages = true;
        public static boolean notifyAnnouncements = true;
        public static boolean notifyExclusiveOffers = true;
    }

    /**
     * A null namespace makes getAttributeValue match attributes by name without a namespace check.
     */
    private static final String XML_NAMESPACE = null;

    // current variables
    public Class homeActivity = CardsNewHomeActivity.class;
    public boolean avoidNetwork = false;
    public boolean customPlacement = false;
    public boolean webviewFancyLoader = false;
    private boolean homeActionbarEnabled = false;
    /**
     * Stays 5 unless the XML gives httpQueueLimit.
     */
    public int httpQueueLimit = 5;
    /**
     * The default is 5 × 1024 × 1024 = 5,242,880.
     */
    int resourceCacheSize = 5 * 1024 * 1024;

    /**
     * Filled in XML order; a server equal to one already present is not added again.
     */
    public final ArrayList<Server> servers = new ArrayList<>();

    // card presets
    private final ArrayList<CardPreset> cardPresets = new ArrayList<>();

    /**
     * Maps parameter name to value; a repeated name keeps the last value read.
     */
    public final HashMap<String, String> syncQueryParameters = new HashMap<>();

    /**
     * Returns the default, cast to castType, when the attribute is missing or empty. Boolean and
     * the five numeric wrapper types are parsed from the text, and any other type receives the raw
     * string through cast. For httpQueueLimit="10" with Integer.class the result is 10. A value of
     * "abc" there throws NumberFormatException, which loadFromXml does not catch, so it leaves the
     * constructor. A castType other than String and those wrappers throws ClassCastException.
     * Boolean parsing gives true only for "true" in any case.
     */
    @SuppressWarnings("unchecked")
    private static <T> T parseAttribute(XmlResourceParser parser, String name, Class<T> castType, Object defaultValue) {
        Object result;
        final String attribute = parser.getAttributeValue(XML_NAMESPACE, name);

        // check for attribute existence
        if (attribute == null || attribute.isEmpty()) {
            return castType.cast(defaultValue);
        }

        if (castType.equals(Boolean.class)) {
            result = Boolean.parseBoolean(attribute);
        } else if (castType.equals(Integer.class)) {
            result = Integer.parseInt(attribute);
        } else if (castType.equals(Long.class)) {
            result = Long.parseLong(attribute);
        } else if (castType.equals(Double.class)) {
            result = Double.parseDouble(attribute);
        } else if (castType.equals(Short.class)) {
            result = Short.parseShort(attribute);
        } else if (castType.equals(Float.class)) {
            result = Float.parseFloat(attribute);
        } else {
            return castType.cast(attribute);
        }
        return castType.cast(result);
    }

    public FlavoredProperties(Context c) {
        loadFromXml(c);
    }

    private void loadFromXml(Context c) {
        if (c == null) {
            Log.e(TAG, "initFromXml - Invalid input parameters");
            return;
        }
        // getIdentifier returns 0 when the flavor has no such resource; then every field keeps its
        // declared default.
        int resourceId = c.getResources().getIdentifier("flavored_properties", "xml", c.getPackageName());
        if (resourceId == 0) {
            return;
        }
        try (XmlResourceParser xmlParser = c.getResources().getXml(resourceId)) {
            boolean whiteLabelServersActive = false;
            boolean whiteLabelCardPresetsActive = false;
            boolean syncQueryParametersActive = false;

            // next() reports only tags, text and the document end, skipping comments and
            // processing instructions.
            int eventType = xmlParser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlParser.getName().equalsIgnoreCase("flavor-variables")) {
                        // The current class name is the default, so without the attribute the
                        // class stays the same. An unknown class name is printed and also keeps
                        // the previous class.
                        String homeActivityName = parseAttribute(xmlParser, "homeActivity", String.class, homeActivity.getName());
                        try {
                            homeActivity = Class.forName(homeActivityName);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        avoidNetwork = parseAttribute(xmlParser, "avoidNetwork", Boolean.class, avoidNetwork);
                        customPlacement = parseAttribute(xmlParser, "customPlacement", Boolean.class, customPlacement);
                        httpQueueLimit = parseAttribute(xmlParser, "httpQueueLimit", Integer.class, httpQueueLimit);
                        webviewFancyLoader = parseAttribute(xmlParser, "webviewFancyLoader", Boolean.class, webviewFancyLoader);
                        homeActionbarEnabled = parseAttribute(xmlParser, "homeActionbarEnabled", Boolean.class, homeActionbarEnabled);
                        resourceCacheSize = parseAttribute(xmlParser, "resourceCacheSize", Integer.class, resourceCacheSize);
                    } else if (xmlParser.getName().equalsIgnoreCase("notification-defaults")) {
                        NotificationDefaults.notifyUpdates = parseAttribute(xmlParser, "notification_updates", Boolean.class, NotificationDefaults.notifyUpdates);
                        NotificationDefaults.notifyLocation = parseAttribute(xmlParser, "notification_location", Boolean.class, NotificationDefaults.notifyLocation);
                        NotificationDefaults.notifyRewards = parseAttribute(xmlParser, "notification_rewards", Boolean.class, NotificationDefaults.notifyRewards);
                        NotificationDefaults.notifyMessages = parseAttribute(xmlParser, "notification_messages", Boolean.class, NotificationDefaults.notifyMessages);
                        NotificationDefaults.notifyAnnouncements = parseAttribute(xmlParser, "notification_announcement", Boolean.class, NotificationDefaults.notifyAnnouncements);
                        NotificationDefaults.notifyExclusiveOffers = parseAttribute(xmlParser, "notification_exclusive_offer", Boolean.class, NotificationDefaults.notifyExclusiveOffers);
                    } else if (xmlParser.getName().equalsIgnoreCase("card-presets")) {
                        whiteLabelCardPresetsActive = true;
                    } else if (xmlParser.getName().equalsIgnoreCase("servers")) {
                        whiteLabelServersActive = true;
                    } else if (whiteLabelCardPresetsActive && xmlParser.getName().equalsIgnoreCase("card")) {
                        final String name = xmlParser.getAttributeValue(XML_NAMESPACE, "name");
                        final String url = xmlParser.getAttributeValue(XML_NAMESPACE, "url");
                        final String icon = xmlParser.getAttributeValue(XML_NAMESPACE, "icon");
                        final String updateOnInstall = xmlParser.getAttributeValue(XML_NAMESPACE, "updateOnInstall");
                        final String showInDrawer = xmlParser.getAttributeValue(XML_NAMESPACE, "showInDrawer");

                        CardPreset.CardPresetBuilder cardPresetBuilder = new CardPreset.CardPresetBuilder();

                        String cardName = name;
                        // A name like "@string/label" is looked up as a string resource and
                        // replaced by its text. When no such resource exists, the raw name, prefix
                        // included, is kept.
                        if (name.contains("@string/")) {
                            String cleanedName = name.replace("@string/", "");
                            int resId = c.getResources().getIdentifier(cleanedName, "string", c.getPackageName());
                            if (resId != 0) {
                                cardName = c.getString(resId);
                            }
                        }

                        cardPresetBuilder.name = cardName;
                        cardPresetBuilder.url = url;
                        cardPresetBuilder.icon = icon;
                        // A missing attribute gives null, which parseBoolean turns into false.
                        cardPresetBuilder.updateOnInstall = Boolean.parseBoolean(updateOnInstall);
                        cardPresetBuilder.showInDrawer = Boolean.parseBoolean(showInDrawer);

                        cardPresets.add(new CardPreset(cardPresetBuilder));
                    } else if (xmlParser.getName().equalsIgnoreCase("sync-query-parameters")) {
                        syncQueryParametersActive = true;
                    } else if (syncQueryParametersActive && xmlParser.getName().equalsIgnoreCase("parameter")) {
                        String k = parseAttribute(xmlParser, "name", String.class, "");
                        String v = parseAttribute(xmlParser, "value", String.class, "");
                        // The placeholder value "deviceid", in any case, is swapped for the device
                        // id from CardHelper before storing.
                        if (v.equalsIgnoreCase("deviceid")) {
                            v = CardHelper.getUniqueDeviceId(c);
                        }

                        Log.d(TAG, "sync query parameters - k: " + k);
                        Log.d(TAG, "sync query parameters - v: " + v);
                        syncQueryParameters.put(k, v);
                    } else if (whiteLabelServersActive && xmlParser.getName().equalsIgnoreCase("server")) {
                        Server.ServerBuilder sb = new Server.ServerBuilder();
                        String name = parseAttribute(xmlParser, "name", String.class, "");

                        // Only "@string/" names produce a resource id, from getIdentifier, which
                        // is 0 when the resource is absent. A plain name leaves nameResId at -1,
                        // and its text is not stored on the server.
                        int instanceNameResId = -1;
                        if (name.contains("@string/")) {
                            name = name.replace("@string/", "");
                            instanceNameResId = c.getResources().getIdentifier(name, "string", c.getPackageName());
                            Log.d(TAG, "getResourceId: " + instanceNameResId);
                        } else {
                            Log.d(TAG, "getResourceId: -1");
                        }

                        sb.nameResId = instanceNameResId;
                        sb.domain = parseAttribute(xmlParser, "domain", String.class, "");
                        sb.apiKey = parseAttribute(xmlParser, "api-key", String.class, "");
                        // Splits on a comma plus any following whitespace, so "DE, AT,CH" gives
                        // DE, AT and CH. A missing attribute yields one empty string rather than
                        // an empty array.
                        sb.countries = parseAttribute(xmlParser, "countries", String.class, "").split(",\\s*");
                        // The market radius falls back to 5 when the attribute is absent.
                        sb.marketRadius = parseAttribute(xmlParser, "market-radius", Integer.class, 5);
                        sb.isDefault = parseAttribute(xmlParser, "default", Boolean.class, false);

                        Server s = new Server(sb);
                        Log.d(TAG, "Flavored Properties server");
                        Log.d(TAG, s.toString());
                        Log.d(TAG, s.domain);
                        // Duplicate detection relies on Server's equals.
                        if (!servers.contains(s)) {
                            servers.add(s);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Closing the container tags turns off collection, so same-named elements
                    // after them are ignored.
                    if (xmlParser.getName().equalsIgnoreCase("card-presets")) {
                        whiteLabelCardPresetsActive = false;
                    } else if (xmlParser.getName().equalsIgnoreCase("servers")) {
                        whiteLabelServersActive = false;
                    } else if (xmlParser.getName().equalsIgnoreCase("server")) {
                        // ignore
                    } else if (xmlParser.getName().equalsIgnoreCase("sync-query-parameters")) {
                        syncQueryParametersActive = false;
                    }
                }
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first server flagged default, in XML order, or null when none is flagged.
     */
    public final Server getDefaultServer() {
        for (Server s : servers) {
            if (s.isDefault) {
                return s;
            }
        }
        return null;
    }

    /**
     * Checks presets in XML order and returns the first whose URL parses to the card's unique id,
     * or failing that, whose URL equals the card's description ignoring case. A null context or
     * card, or no match, gives null.
     */
    public final CardPreset getCardPreset(Context c, BaseCard card) {
        if (c == null || card == null) {
            Log.e(TAG, "getCardPreset - invalid input parameters");
            return null;
        }

        for (CardPreset cp : cardPresets) {
            UniqueCardId uniqueCardId = CardHelper.parseCardIdFromUrl(cp.url);
            if (uniqueCardId != null && uniqueCardId.equals(card.uniqueId)) {
                return cp;
            } else if (cp.url.equalsIgnoreCase(card.description)) {
                return cp;
            }
        }
        Log.d(TAG, "getCardPreset - no preset found");
        return null;
    }

    public final ArrayList<CardPreset> getNavigationMenuItems(Context c) {
        ArrayList<CardPreset> visibleCardPresets = new ArrayList<>();
        if (c == null) {
            Log.e(TAG, "getNavigationMenuItems - invalid input parameters");
            return visibleCardPresets;
        }

        for (CardPreset cp : cardPresets) {
            if (cp.showInDrawer) {
                // presets that are purple:// links are shown only if the card is installed
                if (cp.url.startsWith("purple://goto")) {
                    UniqueCardId uniqueCardId = CardHelper.parseCardIdFromUrl(cp.url);
                    if (uniqueCardId == null) {
                        continue;
                    }
                    // initInstance runs before getInstance so the database singleton exists for
                    // the lookup.
                    PassDatabase.initInstance(c);
                    if (!PassDatabase.getInstance().hasCard(uniqueCardId)) {
                        continue;
                    }
                }

                // parse whitelabel-configured normal web pages
                else if (!cp.url.startsWith("http")) {
                    String url = cp.url;
                    boolean actionIsNative = true;
                    if (c != null && url != null && !url.isEmpty()) {
                        // The share and rate strings mark built-in drawer actions that need no
                        // card; any other text is treated as a local card name.
                        if (!url.equalsIgnoreCase(c.getString(R.string.navigation_drawer_action_share_app))
                                && !url.equalsIgnoreCase(c.getString(R.string.navigation_drawer_action_rate_app))) {
                            actionIsNative = false;
                        }
                    } else {
                        Log.e(TAG, "isNativeAction - invalid input parameters");
                        actionIsNative = false;
                    }

                    // If it is local resource, check if it exists
                    if (!actionIsNative
                            && ((PurpleApp) c.getApplicationContext()).getCardByName(c, cp.url) == null) {
                        continue;
                    }
                }
                visibleCardPresets.add(cp);
            }
        }
        return visibleCardPresets;
    }

    @Override
    public String toString() {
        // Leaves out customPlacement and the sync query parameters.
        return "FlavoredProperties{" +
                "cHomeActivity=" + homeActivity +
                ", cAvoidNetwork=" + avoidNetwork +
                ", cWvFancyLoader=" + webviewFancyLoader +
                ", cHomeActionbarEnabled=" + homeActionbarEnabled +
                ", cHttpQueueLimit=" + httpQueueLimit +
                ", cResourceCacheSize=" + resourceCacheSize +
                ", mServers=" + servers +
                ", cCardPresets=" + cardPresets +
                '}';
    }
}
