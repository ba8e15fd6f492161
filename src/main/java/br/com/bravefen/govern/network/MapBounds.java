/*
 * Builds a square bounding box centred on a point.
 */
package br.com.bravefen.govern.network;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public final class MapBounds {

    /**
     * Each corner lies radius times √2 meters away along a diagonal, so each edge sits about
     * radius meters from the centre. With radius 2500, the corners are about 3536 m out, and
     * LatLngBounds takes the southwest corner first.
     */
    public static final LatLngBounds boundsAround(LatLng center, double radius) {
        // From minimum and maximum locations, construct bounding box.
        LatLng northEast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45.0);
        LatLng southWest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225.0);

        return new LatLngBounds(southWest, northEast);
    }

}
