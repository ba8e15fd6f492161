// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps), which can't be had here: a circle
// GoogleMap.addCircle put on the map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;
    private boolean removed;

    /** The stand-in's own constructor (the real one is internal); GoogleMap.addCircle calls it. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        removed = true;
    }

    /** Stand-in only: GoogleMap drops removed circles. */
    public boolean isRemoved() {
        return removed;
    }
}
