// Stand-in for com.google.maps.android.clustering.ClusterManager (Google Maps Android utility library),
// which can't be had here: keeps the items; cluster() has the renderer show them (one marker per item, see
// DefaultClusterRenderer). As the map's marker-click listener it hands a tap on an item's marker to the
// item click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private boolean animation = true;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        // Only swaps the renderer here: the old one's markers stay and nothing is redrawn until
        // cluster(), whereas the library's setRenderer clears the old renderer and reclusters.
        this.renderer = renderer;
    }

    /** Kept only: markers appear without animation here. */
    public void setAnimation(boolean animate) {
        this.animation = animate;
    }

    /** Kept only: items are never grouped here, so no cluster is ever clicked. */
    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.onClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (T item : items) {
            clusters.add(new SingleItemCluster<>(item));
        }
        renderer.onClustersChanged(clusters);
    }

    /** One marker per item whatever the zoom, so there is nothing to recluster. */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer instanceof DefaultClusterRenderer) {
            T item = ((DefaultClusterRenderer<T>) renderer).getClusterItem(marker);
            if (item != null && onClusterItemClickListener != null) {
                return onClusterItemClickListener.onClusterItemClick(item);
            }
        }
        return false;
    }

    private static final class SingleItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final T item;

        SingleItemCluster(T item) {
            this.item = item;
        }

        @Override
        public LatLng getPosition() {
            return item.getPosition();
        }

        @Override
        public Collection<T> getItems() {
            return Collections.singletonList(item);
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
