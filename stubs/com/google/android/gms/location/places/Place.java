// Stand-in for com.google.android.gms.location.places.Place (legacy Places API, a remote service), which
// can't be had here: a place found by SupportPlaceAutocompleteFragment.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only a name, an address and a position are offered here, while the real Place also gives its id,
 * place types, viewport and more.
 */
public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
