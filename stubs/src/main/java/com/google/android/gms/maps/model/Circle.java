// Stand-in for Google Maps' model.Circle: a circle on a GoogleMap stand-in, removable from it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private float strokeWidth;

    public Circle(Collection<Circle> owner, CircleOptions options) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center set on the CircleOptions");
        }
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
