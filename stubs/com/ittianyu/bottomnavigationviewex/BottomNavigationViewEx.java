// Stand-in for com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx (BottomNavigationViewEx 2.x),
// which is not served here: a design-library BottomNavigationView with the library's switches the app
// calls, done as the library does them on design 28 (shifting mode = label visibility mode, item shifting
// = item horizontal translation). enableAnimation is kept only: the views draw no label scaling to switch
// off here.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;

public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean animationEnabled = true;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomNavigationViewEx enableAnimation(boolean enable) {
        this.animationEnabled = enable;
        return this;
    }

    /** false: every item shows its label and all items are the same width. */
    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        return this;
    }

    public BottomNavigationViewEx enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }
}
