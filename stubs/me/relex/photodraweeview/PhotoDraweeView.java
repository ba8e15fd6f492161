// Stand-in for me.relex.photodraweeview.PhotoDraweeView (PhotoDraweeView), which is not served here: a
// Fresco SimpleDraweeView showing the whole image fitted inside the view (fit-center), without pinch zoom;
// update() keeps the decoded image size the real view would zoom against.
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private int imageWidth;
    private int imageHeight;

    public PhotoDraweeView(Context context) {
        super(context);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
    }

    public void update(int imageInfoWidth, int imageInfoHeight) {
        // Only stored here and never read, unlike the library's update(), which resets the zoom to
        // fit this size.
        this.imageWidth = imageInfoWidth;
        this.imageHeight = imageInfoHeight;
    }
}
