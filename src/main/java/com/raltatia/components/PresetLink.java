/*
 * Value holder for a preset link's name, url, parsed uri and icon.
 */
package com.raltatia.components;

import android.net.Uri;

public final class PresetLink {
    final String name;
    final String url;
    final Uri uri;
    final String icon;

    public PresetLink(String name, String url, Uri uri, String icon) {
        this.name = name;
        this.url = url;
        this.uri = uri;
        this.icon = icon;
    }
}
