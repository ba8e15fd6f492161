// Stand-in for com.google.maps.android.clustering.view.ClusterRenderer (Google Maps Android utility
// library), which can't be had here.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/**
 * Only onClustersChanged here, unlike the library's interface, which has more methods.
 */
public interface ClusterRenderer<T extends ClusterItem> {
    /** Shows these clusters on the map in place of the ones shown before. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);
}
