// Stand-in for com.google.android.gms.location.LocationServices (fused location and location settings),
// which can't be had here. A device's location: FusedLocationApi hands on to
// android.location.LocationManager (its GPS and network providers), which a Robolectric run feeds through
// ShadowLocationManager; SettingsApi answers SUCCESS when either provider is enabled, else
// RESOLUTION_REQUIRED with a resolution that opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceFusedLocation();

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            Context context = client.getContext();
            LocationManager manager = locationManager(client);
            Status status;
            // The LocationSettingsRequest is ignored: either provider being on gives SUCCESS, even
            // for a high-accuracy request with GPS off, which the real check can answer with
            // RESOLUTION_REQUIRED.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS);
            } else {
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution);
            }
            return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
        }
    };

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class DeviceFusedLocation implements FusedLocationProviderApi {
        private final Map<LocationListener, Bridge> bridges = new HashMap<>();

        /** The newest last known fix of the GPS and network providers, or null. */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            }
            return newest;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // The client need not be connected here, unlike the real call, which throws
            // IllegalStateException on a disconnected client; any earlier registration of the same
            // listener is stopped first, so one listener is never fed twice.
            removeLocationUpdates(client, listener);
            LocationManager manager = locationManager(client);
            Bridge bridge = new Bridge(manager, listener, request.numUpdates);
            bridges.put(listener, bridge);
            // Priority and maxWaitTime are ignored, and both providers get the smaller interval as
            // their minimum time (defaults 3600000 and 600000 give 600000); the real fused
            // provider chooses its sources by priority and can batch fixes up to maxWaitTime.
            long minTime = Math.min(request.interval, request.fastestInterval);
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, minTime, 0f, bridge, Looper.getMainLooper());
                }
            }
            if (request.expirationDuration != Long.MAX_VALUE) {
                bridge.handler.postDelayed(bridge, request.expirationDuration);
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Bridge bridge = bridges.get(listener);
            if (bridge != null) {
                bridge.stop();
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        /** Hands the LocationManager's fixes to the app's listener; runs (as a Runnable) when the request expires. */
        private final class Bridge implements android.location.LocationListener, Runnable {
            final Handler handler = new Handler(Looper.getMainLooper());
            private final LocationManager manager;
            private final LocationListener listener;
            private int remainingUpdates;

            Bridge(LocationManager manager, LocationListener listener, int numUpdates) {
                this.manager = manager;
                this.listener = listener;
                this.remainingUpdates = numUpdates;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (--remainingUpdates <= 0) {
                    stop();
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void run() {
                stop();
            }

            void stop() {
                handler.removeCallbacks(this);
                manager.removeUpdates(this);
                if (bridges.get(listener) == this) {
                    bridges.remove(listener);
                }
            }
        }
    }
}
