/*
 * Singleton of display helpers, created by its own static initializer, so instance is set once the
 * class loads.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class Dimens {

    public static Dimens instance = null;

    private Dimens() {
        instance = this;
    }

    static {
        new Dimens();
    }

    public final int dpToPx(Context context, int dp) {
        // Scales dp by xdpi divided by 160 and rounds the result; for xdpi 320 and dp 10 this
        // gives 20.
        return Math.round(context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT * (float)dp);
    }

    public final int getThemeColor(Context context, int colorAttr) {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{colorAttr};
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attrs);
        // Falls back to 0 when the attribute holds no color.
        int color = array.getColor(0, 0);
        // Recycling returns the TypedArray to the framework's pool, so it must come after the
        // color is read.
        array.recycle();
        return color;
    }
}
