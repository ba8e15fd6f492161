// Stand-in for jp.wasabeef.fresco.processors.ColorFilterPostprocessor (fresco-processors), which is not
// served here: lays the colour over the source, as the library's SRC_ATOP colour filter does (the colour
// blended in by its alpha, each pixel's own alpha kept), into dest. Pixel arrays only, no Canvas; dest may
// be the source itself.
package jp.wasabeef.fresco.processors;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * No getPostprocessorCacheKey here, unlike the library, whose key holds the colour, so Fresco
 * keeps no processed result by key.
 */
public class ColorFilterPostprocessor extends BasePostprocessor {
    private final int color;

    public ColorFilterPostprocessor(int color) {
        this.color = color;
    }

    @Override
    public void process(Bitmap dest, Bitmap source) {
        int width = Math.min(source.getWidth(), dest.getWidth());
        int height = Math.min(source.getHeight(), dest.getHeight());
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int alpha = color >>> 24;
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (red * alpha + ((p >> 16) & 0xff) * (255 - alpha)) / 255;
            int g = (green * alpha + ((p >> 8) & 0xff) * (255 - alpha)) / 255;
            int b = (blue * alpha + (p & 0xff) * (255 - alpha)) / 255;
            pixels[i] = (p & 0xff000000) | r << 16 | g << 8 | b;
        }
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
