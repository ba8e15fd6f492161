/*
 * Gives the screen width in dp: 1080 pixels at density 3.0 yields 360.
 */
package br.com.bravefen.govern.network;

import android.util.DisplayMetrics;

public final class DisplayMetricsKt {

    public static final float screenWidthDp(DisplayMetrics metrics) {
        return (float)metrics.widthPixels / metrics.density;
    }

}
