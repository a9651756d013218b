/*
 * Keeps the list of per-card user configs as one serialized object in a file whose path is
 * remembered in default shared preferences. The constructor loads the list. Lookups probe it with
 * a config built from a card id, and addConfig replaces any config whose card id is equal. Changes
 * reach disk only when save is called. toJson merges each card's JSON with its config flags.
 */
package com.raltatia.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public final class CardUserConfigStore implements Serializable {
    private String filePath;
    public ArrayList<CardUserConfig> configs = new ArrayList<>();

    /**
     * With a null context the fields keep their defaults: configs is empty and filePath stays
     * null.
     */
    public CardUserConfigStore(Context context) {
        if (context == null) return;

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        filePath = defaults.getString("pref_card_user_configs_file_path", "");
        // With no stored path, a path under the app files directory is built and committed
        // synchronously, and the list starts empty; otherwise the file is read, and a null read
        // yields an empty list.
        if (filePath.isEmpty()) {
            filePath = context.getFilesDir() + "/carduserconfigs.txt";
            defaults.edit().putString("pref_card_user_configs_file_path", filePath).commit();
            configs = new ArrayList<>();
        } else {
            Object obj = CardHelper.readObjectFromFile(filePath);
            // An unchecked cast: the file must hold an ArrayList of CardUserConfig, or a later use
            // of an element fails.
            configs = obj != null ? (ArrayList<CardUserConfig>) obj : new ArrayList<CardUserConfig>();
        }
        logConfigs(context.getClass());
    }

    private void logConfigs(Class c) {
        if (c == null) return;
        if (configs == null || configs.isEmpty()) return;
        for (CardUserConfig config : configs)
            Log.d(c.getSimpleName(), "toLogcat - " + config.toString());
    }

    public final com.google.gson.JsonArray toJson(ArrayList<BaseCard> cards) {
        com.google.gson.JsonArray json = new com.google.gson.JsonArray();
        if (cards == null) {
            Log.e(CardUserConfigStore.class.getSimpleName(), "extJson - invalid input parameter");
            return json;
        }
        for (BaseCard card : cards) {
            com.google.gson.JsonObject jsonCardObj = card.toJson();
            // A card with no config gets notifications enabled and network unrestricted, the same
            // values as the CardUserConfig field initializers.
            CardUserConfig cardConfig = configs != null && !configs.isEmpty() ? getConfig(card.uniqueId) : null;
            if (cardConfig != null) {
                jsonCardObj.addProperty("notifications_enabled", cardConfig.showNotifications);
                jsonCardObj.addProperty("restrict_network", cardConfig.restrictNetwork);
            } else {
                jsonCardObj.addProperty("notifications_enabled", true);
                jsonCardObj.addProperty("restrict_network", false);
            }
            json.add(jsonCardObj);
        }
        return json;
    }

    public final CardUserConfig getConfig(UniqueCardId cardId) {
        if (cardId == null) {
            Log.e(CardUserConfigStore.class.getSimpleName(), "get - invalid input parameter");
            return null;
        }
        // The probe finds a stored config because equality compares card ids only.
        int index = configs.indexOf(new CardUserConfig(cardId));
        return index != -1 ? configs.get(index) : null;
    }

    public final void save() {
        // Writes the whole list, replacing the file's previous contents.
        CardHelper.writeObjectToFile(filePath, configs);
    }

    public final boolean addConfig(CardUserConfig config) {
        if (config == null) {
            Log.e(CardUserConfigStore.class.getSimpleName(), "add - invalid input parameter");
            return false;
        }
        if (config == null) {
            Log.e(CardUserConfigStore.class.getSimpleName(), "delete - invalid input parameter");
        } else
            configs.remove(config);
        // Removing the equal config first and then appending moves it to the end. With [A,B],
        // adding B' gives [A,B'], and adding C gives [A,B,C]; the result is ArrayList.add's, which
        // is true.
        return configs.add(config);
    }

    public final boolean containsConfig(UniqueCardId cardId) {
        if (cardId == null) {
            Log.e(CardUserConfigStore.class.getSimpleName(), "contains - invalid input parameter");
            return false;
        }
        return configs.contains(new CardUserConfig(cardId));
    }
}
