// Stand-in for com.google.maps.android.clustering.ClusterItem (Google Maps Android utility library), which
// can't be had here.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
