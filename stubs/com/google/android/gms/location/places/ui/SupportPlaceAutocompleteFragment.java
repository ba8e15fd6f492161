// Stand-in for com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment (legacy Places
// API, a remote service), which can't be had here. Its view is a single search field (an EditText). The
// search runs when the field's IME search action fires (a test: editText.setText("..."), then
// editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)): the text is handed on to android.location.Geocoder
// (getFromLocationName; Robolectric's ShadowGeocoder keeps its answers per instance, so a run feeds this new
// Geocoder through a Geocoder shadow of its own, see ReportsMapTest.DeviceGeocoder). The first
// address in the filter's country (or with no country) becomes the selected Place and the field shows it;
// no such address, no Geocoder, or a Geocoder error -> onError(Status ERROR). The listener hears it on the
// main looper.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class SupportPlaceAutocompleteFragment extends Fragment {
    private static final int MAX_RESULTS = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText input;
    private CharSequence text;
    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;

    public SupportPlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(android.R.string.search_go);
        input.setText(text);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                search(v.getText().toString());
                return true;
            }
        });
        return input;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        input = null;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void search(final String query) {
        Context context = getContext();
        if (context == null || query.trim().isEmpty()) {
            return;
        }
        if (!Geocoder.isPresent()) {
            deliver(null);
            return;
        }
        final Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliver(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    deliver(null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses;
                    try {
                        addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
                    } catch (IOException e) {
                        addresses = null;
                    }
                    deliver(addresses);
                }
            }, "PlaceAutocomplete").start();
        }
    }

    /** Any thread; the listener hears the first address that fits on the main looper. */
    private void deliver(final List<Address> addresses) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Address found = null;
                if (addresses != null) {
                    String country = filter == null ? null : filter.getCountry();
                    for (Address address : addresses) {
                        // An address with no country code passes any filter, so a filtered search
                        // can still select an address whose country is unknown; the real filter
                        // limits its predictions to the given country.
                        if (address.hasLatitude() && address.hasLongitude() && (country == null
                                || address.getCountryCode() == null || country.equalsIgnoreCase(address.getCountryCode()))) {
                            found = address;
                            break;
                        }
                    }
                }
                if (listener == null) {
                    return;
                }
                if (found == null) {
                    listener.onError(new Status(CommonStatusCodes.ERROR));
                } else {
                    Place place = new GeocodedPlace(found);
                    setText(place.getName());
                    listener.onPlaceSelected(place);
                }
            }
        });
    }

    private static final class GeocodedPlace implements Place {
        private final Address address;

        GeocodedPlace(Address address) {
            this.address = address;
        }

        @Override
        public CharSequence getName() {
            return address.getFeatureName() != null ? address.getFeatureName() : getAddress();
        }

        @Override
        public CharSequence getAddress() {
            return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        }

        @Override
        public LatLng getLatLng() {
            return new LatLng(address.getLatitude(), address.getLongitude());
        }
    }
}
