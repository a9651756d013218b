// Stand-in for Google Maps' model.Marker: a marker on a GoogleMap stand-in, removable from it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;

    public Marker(Collection<Marker> owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set on the MarkerOptions");
        }
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
