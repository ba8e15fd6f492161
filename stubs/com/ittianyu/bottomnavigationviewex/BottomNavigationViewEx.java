// Stand-in for com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx (BottomNavigationViewEx 2.x),
// which is not served here: a design-library BottomNavigationView with the library's switches the app
// calls, done as the library does them on design 28 (shifting mode = label visibility mode, item shifting
// = item horizontal translation, animation = the selected label's scaling). enableAnimation(false) draws the
// selected item's label at the size of the others.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.R;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class BottomNavigationViewEx extends BottomNavigationView {
    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * false: the design library's larger label of the selected item takes the text size of the others.
     * true keeps the design library's labels as they are.
     */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        ViewGroup menuView = (ViewGroup) getChildAt(0);
        for (int i = 0; !enable && i < menuView.getChildCount(); i++) {
            TextView small = menuView.getChildAt(i).findViewById(R.id.smallLabel);
            TextView large = menuView.getChildAt(i).findViewById(R.id.largeLabel);
            large.setTextSize(TypedValue.COMPLEX_UNIT_PX, small.getTextSize());
        }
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
