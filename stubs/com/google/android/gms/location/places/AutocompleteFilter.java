// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (legacy Places API), which can't
// be had here: the country SupportPlaceAutocompleteFragment keeps its answers to.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public static final class Builder {
        private String country;

        public Builder() {
        }

        /** An ISO 3166-1 alpha-2 country code, e.g. "BR". */
        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
