// Stand-in for com.google.android.gms.location.LocationSettingsRequest (location settings), which can't be
// had here.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Play services builder, this one has no setAlwaysShow or setNeedBle.
 */
public final class LocationSettingsRequest {
    private final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        this.locationRequests = locationRequests;
    }

    public static final class Builder {
        private final List<LocationRequest> locationRequests = new ArrayList<>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            locationRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(locationRequests));
        }
    }
}
