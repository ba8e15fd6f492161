/*
 * Renders a drawable resource into a new ARGB_8888 bitmap, which keeps transparency, sized to the
 * drawable's intrinsic width and height.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * Turns drawable resources into bitmaps, e.g. for map marker icons.
 */
public final class DrawableUtils {

    /**
     * Draws the drawable at its intrinsic size into a new bitmap.
     */
    public static Bitmap getBitmap(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables with no intrinsic size report -1, which createBitmap rejects, so callers must
        // pass a resource with a fixed size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap, so the drawable fills it exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
