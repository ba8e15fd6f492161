/*
 * Loads a remote image into a SimpleDraweeView through Fresco, or a fallback resource when no URL
 * is given. Each bitmap passes through a postprocessor that first blurs it and then darkens it
 * with a half-transparent black filter.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Provides static methods for image loading.
 */
public class ImageLoader {

    /**
     * Chains two wasabeef postprocessors into one, since an ImageRequest takes a single
     * postprocessor.
     */
    private static class BlurPostprocessor extends BasePostprocessor {

        private final jp.wasabeef.fresco.processors.BlurPostprocessor blur;
        private final jp.wasabeef.fresco.processors.ColorFilterPostprocessor tint;

        private BlurPostprocessor(Context context) {
            blur = new jp.wasabeef.fresco.processors.BlurPostprocessor(context, 2, 2);
            // Alpha 128 out of 255 lays roughly 50% black over the image.
            tint = new jp.wasabeef.fresco.processors.ColorFilterPostprocessor(Color.argb(128, 0,0,0));
        }

        @Override
        public void process(Bitmap dest, Bitmap source) {
            blur.process(dest, source);
            // The tint reads from and writes to dest, so it works on the already blurred bitmap.
            tint.process(dest, dest);
        }
    }

    public static void load(SimpleDraweeView view, String url, int defaultImage) {
        // A null URL falls back to the defaultImage resource id, and both paths get the same blur
        // and tint.
        ImageRequest request = (url != null ? ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)) : ImageRequestBuilder.newBuilderWithResourceId(defaultImage))
                .setPostprocessor(new BlurPostprocessor(view.getContext()))
                .build();
        // Passing the view's current controller as the old one lets Fresco reuse it instead of
        // building a fresh one.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build();

        view.setController(controller);
    }
}
