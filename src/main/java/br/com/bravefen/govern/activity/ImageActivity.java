/*
 * Shows a single zoomable image, which must be given in the "urlImagem" extra; without it the
 * screen closes at once. An optional "urlThumb" is loaded first as a low-resolution placeholder
 * while the full image downloads, with a progress bar tinted in the primary color. On Lollipop and
 * later, shared-element enter and exit use ChangeBounds, and the close button reverses that
 * transition on the way out.
 */
package br.com.bravefen.govern.activity;

import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.transition.ChangeBounds;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import br.com.bravefen.govern.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import me.relex.photodraweeview.PhotoDraweeView;

public class ImageActivity extends AppCompatActivity {
    private PhotoDraweeView photoView;

    private void initView() {
        // This must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image);
        this.photoView = (PhotoDraweeView) findViewById(R.id.photo_drawee_view);
        ProgressBarDrawable drawable = new ProgressBarDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        this.photoView.getHierarchy().setProgressBarImage(drawable);
        ((ImageView) findViewById(R.id.fechar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // supportFinishAfterTransition plays the shared-element exit where the platform
                // supports it and otherwise just finishes.
                ImageActivity.this.supportFinishAfterTransition();
            }
        });
    }

    private void loadImage() {
        // Passing the old controller lets the view reuse it instead of building its drawee state
        // from scratch.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setOldController(this.photoView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                // Once the final image is decoded, its width and height are handed to the zoom
                // view so its scaling matches the real image; the null checks cover a missing
                // image info and a released view.
                if (imageInfo != null && ImageActivity.this.photoView != null) {
                    ImageActivity.this.photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });
        String urlThumb = getIntent().getStringExtra("urlThumb");
        if (urlThumb != null) {
            builder.setLowResImageRequest(ImageRequest.fromUri(urlThumb));
        }
        builder.setImageRequest(ImageRequest.fromUri(getIntent().getStringExtra("urlImagem")));
        this.photoView.setController(builder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the image URL the screen finishes before any layout is inflated.
        if (!getIntent().hasExtra("urlImagem")) {
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transitions are set on the window before the content is created, so the incoming
            // shared element is animated.
            getWindow().setSharedElementEnterTransition(new ChangeBounds());
            getWindow().setSharedElementExitTransition(new ChangeBounds());
            initView();
            loadImage();
        } else {
            initView();
            loadImage();
        }
    }
}
