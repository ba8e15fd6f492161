// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (Google Maps Android utility
// library), which can't be had here: puts one marker per item on the map (nothing is grouped), each made
// from the item's position, title and snippet and then handed to onBeforeClusterItemRendered, so a
// subclass's icons apply. The markers shown before are removed first.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        // context and clusterManager go unused here, unlike the library, which adds markers
        // through the manager's marker collections.
        this.map = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and made again on each call, unlike the library, which keeps the
        // markers of items that stay and animates the change.
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }
        markerItems.clear();
        for (Cluster<T> cluster : clusters) {
            for (T item : cluster.getItems()) {
                MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                if (item.getTitle() != null) {
                    markerOptions.title(item.getTitle());
                }
                if (item.getSnippet() != null) {
                    markerOptions.snippet(item.getSnippet());
                }
                onBeforeClusterItemRendered(item, markerOptions);
                markerItems.put(map.addMarker(markerOptions), item);
            }
        }
    }

    /** Called before each item's marker is added; a subclass may change the options (e.g. the icon). */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** The item a marker of this renderer shows, or null. */
    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}
