/*
 * Forces a 16:9 box by deriving an exact height from the width spec. For example, a width of 1280
 * px gives a height of 1280 * 9 / 16 = 720 px, using integer division.
 */
package com.we.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class RatioFrameLayout extends FrameLayout {

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY));
    }
}
