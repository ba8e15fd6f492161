// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, a renderer), which can't be had here. It
// draws nothing: it keeps the camera, markers, circles, settings and listeners the app sets, and calls the
// listeners as a map would. A camera move (moveCamera or animateCamera, both applied at once) is followed,
// in a later turn of the main looper, by one onCameraIdle. newLatLngBounds fits the bounds into the map
// view's size (the screen's size while the view has none) with Web Mercator maths. A user's taps have no
// real API; clickMarker and clickMap (stand-in only) play them for a test, as the map would on a tap.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private boolean idlePending;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(SupportMapFragment fragment, GoogleMapOptions options) {
        this.fragment = fragment;
        CameraPosition camera = options.getCamera();
        this.cameraPosition = camera != null ? camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
        if (options.getMapToolbarEnabled() != null) {
            uiSettings.setMapToolbarEnabled(options.getMapToolbarEnabled());
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            cameraPosition = fit(update.bounds, update.padding);
        } else {
            float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : clampZoom(update.zoom);
            cameraPosition = new CameraPosition(update.target, zoom, cameraPosition.tilt, cameraPosition.bearing);
        }
        if (!idlePending) {
            idlePending = true;
            handler.post(cameraIdle);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The stub only stores the flag, unlike the real map, which throws a SecurityException
        // when location permission has not been granted.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The stub keeps the padding only to shrink the area fit() works in; the real map also shifts
     * the camera target and its controls into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Circle circle : circles) {
            circle.remove();
        }
        markers.clear();
        circles.clear();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Stand-in only: the markers on the map (not removed), in the order they were added. */
    public List<Marker> getMarkers() {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the circles on the map (not removed). */
    public List<Circle> getCircles() {
        for (Iterator<Circle> it = circles.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<>(circles);
    }

    /**
     * Stand-in only: a tap on the marker. The click listener hears it; unless it returns true, the
     * camera moves to the marker, as the map's default.
     */
    public boolean clickMarker(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // Only the camera moves here; the real map's default also opens the marker's info
            // window.
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    /** Stand-in only: a tap on the map away from any marker. */
    public void clickMap(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    /** The camera that shows the bounds whole, centred, inside the view less its padding (zoom 0 = 256 dp world). */
    private CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        View view = fragment.getView();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // A view with no size yet falls back to the screen's size; the real map throws an
        // IllegalStateException for a bounds update made before it has been laid out.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        float density = metrics.density > 0 ? metrics.density : 1f;
        double widthDp = Math.max(1, width - padding[0] - padding[2] - 2 * boundsPadding) / density;
        double heightDp = Math.max(1, height - padding[1] - padding[3] - 2 * boundsPadding) / density;

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? Math.log(widthDp / 256.0 / lngFraction) / Math.log(2) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? Math.log(heightDp / 256.0 / latFraction) / Math.log(2) : MAX_ZOOM;
        return new CameraPosition(bounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)),
                cameraPosition.tilt, cameraPosition.bearing);
    }
}
