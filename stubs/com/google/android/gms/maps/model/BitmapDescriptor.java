// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps), which can't be had here:
// a marker icon; the map stand-in draws nothing, it only keeps the Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only (the real descriptor is opaque): the Bitmap it was made from, for a test to check. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
