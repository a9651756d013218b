// Stand-in for Google Maps' model.BitmapDescriptor: the image of a marker (here: a default marker hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
