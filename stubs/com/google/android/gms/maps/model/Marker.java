// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps), which can't be had here: a marker
// GoogleMap.addMarker put on the map, keeping its options and tag.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private Object tag;
    private boolean removed;

    /** The stand-in's own constructor (the real one is internal); GoogleMap.addMarker calls it. */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        // Only sets a flag here, unlike Google Maps, where remove() takes the marker off the map
        // itself.
        removed = true;
    }

    /** Stand-in only: the options the marker was added with (icon included), for a test to check. */
    public MarkerOptions getOptions() {
        return options;
    }

    /** Stand-in only: GoogleMap drops removed markers. */
    public boolean isRemoved() {
        return removed;
    }
}
