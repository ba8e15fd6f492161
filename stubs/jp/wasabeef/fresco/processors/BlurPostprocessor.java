// Stand-in for jp.wasabeef.fresco.processors.BlurPostprocessor (fresco-processors), which is not served
// here: the source is sampled down by `sampling`, blurred with a box blur of `radius` pixels (two passes,
// horizontal then vertical), and scaled back up into dest. Pixel arrays only, no Canvas.
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * No getPostprocessorCacheKey here, so Fresco caches no blurred result by key, unlike the library,
 * which builds a key from radius and sampling.
 */
public class BlurPostprocessor extends BasePostprocessor {
    private static final int DEFAULT_RADIUS = 25;
    private static final int DEFAULT_SAMPLING = 1;

    private final int radius;
    private final int sampling;

    public BlurPostprocessor(Context context) {
        this(context, DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }

    public BlurPostprocessor(Context context, int radius) {
        this(context, radius, DEFAULT_SAMPLING);
    }

    public BlurPostprocessor(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = Math.max(1, sampling);
    }

    @Override
    public void process(Bitmap dest, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int smallWidth = Math.max(1, width / sampling);
        int smallHeight = Math.max(1, height / sampling);
        int[] small = new int[smallWidth * smallHeight];
        for (int y = 0; y < smallHeight; y++) {
            for (int x = 0; x < smallWidth; x++) {
                small[y * smallWidth + x] = pixels[Math.min(height - 1, y * sampling) * width + Math.min(width - 1, x * sampling)];
            }
        }
        // Two box passes only come close to the library's blur, which is a RenderScript or stack
        // blur, so edges and falloff differ slightly.
        small = boxBlur(small, smallWidth, smallHeight, radius, true);
        small = boxBlur(small, smallWidth, smallHeight, radius, false);

        int destWidth = dest.getWidth();
        int destHeight = dest.getHeight();
        int[] out = new int[destWidth * destHeight];
        for (int y = 0; y < destHeight; y++) {
            int sy = Math.min(smallHeight - 1, y * smallHeight / destHeight);
            for (int x = 0; x < destWidth; x++) {
                out[y * destWidth + x] = small[sy * smallWidth + Math.min(smallWidth - 1, x * smallWidth / destWidth)];
            }
        }
        dest.setPixels(out, 0, destWidth, 0, 0, destWidth, destHeight);
    }

    /** Each pixel becomes the mean (per ARGB channel) of the 2*radius+1 pixels around it on one axis, edges clamped. */
    private static int[] boxBlur(int[] in, int width, int height, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int j = Math.max(0, Math.min(length - 1, i + k));
                    int c = horizontal ? in[line * width + j] : in[j * width + line];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = 2 * radius + 1;
                int c = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                if (horizontal) {
                    out[line * width + i] = c;
                } else {
                    out[i * width + line] = c;
                }
            }
        }
        return out;
    }
}
