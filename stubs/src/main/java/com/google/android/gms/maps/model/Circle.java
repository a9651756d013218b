// Stand-in for Google Maps' model.Circle: a circle on a GoogleMap stand-in, removable from it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private double radius;

    public Circle(Collection<Circle> owner, CircleOptions options) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center set on the CircleOptions");
        }
        this.owner = owner;
        this.radius = options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeWidth(float width) {
        // nothing is drawn
    }
}
