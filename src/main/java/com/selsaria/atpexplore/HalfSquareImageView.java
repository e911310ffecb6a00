/*
 * Forces a 1:2 width-to-height shape after normal measuring.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView half as wide as it is high.
 */
public class HalfSquareImageView extends ImageView {

    public HalfSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height comes from the normal measure and the width is half of it, for example 200
        // high → 100 wide.
        setMeasuredDimension(getMeasuredHeight() / 2, getMeasuredHeight());
    }
}
