// Stand-in for com.google.maps.android.clustering.Cluster (Google Maps Android utility library), which
// can't be had here.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
