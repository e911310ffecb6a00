/*
 * Forces a square shape after normal measuring.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton as wide as it is high.
 */
public class SquareImageButton extends ImageButton {

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides take the measured height, so the width given by the layout is ignored, for
        // example 48 high → 48 wide.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }
}
