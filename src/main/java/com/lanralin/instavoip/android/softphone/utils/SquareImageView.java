/*
 * An ImageView that measures normally, then forces a square from the smaller of the measured width
 * and height.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    /**
     * Keeps the smallest side seen over all measure passes and only ever shrinks: a pass at 300 by
     * 200 sets 200, and a later pass at 400 by 400 still yields 200 by 200.
     */
    int squareDim = 1000000000;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height =  getMeasuredHeight();
        int width = getMeasuredWidth();
        int dim = Math.min(width, height);
        if (dim < squareDim)
            squareDim = dim;
        setMeasuredDimension(squareDim, squareDim);
    }

}
