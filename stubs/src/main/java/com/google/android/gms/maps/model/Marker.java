// Stand-in for Google Maps' model.Marker: a marker on a GoogleMap stand-in, removable from it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible;

    public Marker(Collection<Marker> owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set on the MarkerOptions");
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
