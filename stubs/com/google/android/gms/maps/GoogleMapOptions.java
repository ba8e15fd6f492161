// Stand-in for com.google.android.gms.maps.GoogleMapOptions (Google Maps), which can't be had here: the
// options SupportMapFragment.newInstance keeps in its arguments.
package com.google.android.gms.maps;

import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions {
    private Boolean liteMode;
    private Boolean mapToolbarEnabled;
    private CameraPosition camera;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        // The flag is only kept and carried through the bundle; GoogleMap reads just the camera
        // and the toolbar setting, so lite mode changes nothing here.
        this.liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public Boolean getLiteMode() {
        return liteMode;
    }

    public Boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (liteMode != null) {
            bundle.putBoolean("liteMode", liteMode);
        }
        if (mapToolbarEnabled != null) {
            bundle.putBoolean("mapToolbarEnabled", mapToolbarEnabled);
        }
        if (camera != null) {
            bundle.putDoubleArray("camera", new double[]{camera.target.latitude, camera.target.longitude,
                    camera.zoom, camera.tilt, camera.bearing});
        }
        return bundle;
    }

    static GoogleMapOptions fromBundle(Bundle bundle) {
        GoogleMapOptions options = new GoogleMapOptions();
        if (bundle != null) {
            if (bundle.containsKey("liteMode")) {
                options.liteMode(bundle.getBoolean("liteMode"));
            }
            if (bundle.containsKey("mapToolbarEnabled")) {
                options.mapToolbarEnabled(bundle.getBoolean("mapToolbarEnabled"));
            }
            double[] c = bundle.getDoubleArray("camera");
            if (c != null) {
                options.camera(new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
            }
        }
        return options;
    }
}
