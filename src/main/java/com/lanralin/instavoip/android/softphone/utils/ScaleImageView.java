/*
 * An ImageView that measures itself as a square whose side is the width offered by the parent, or
 * as zero by zero when it has no drawable.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context){
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs,defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        try {
            if(getDrawable() == null)
                setMeasuredDimension(0,0);
            else {
                //force the view to be square, sized to the available width

                int size = MeasureSpec.getSize(widthMeasureSpec);
                // The spec's mode and the offered height are ignored: a width spec of 480 pixels
                // gives 480 by 480.
                setMeasuredDimension(size,size);
            }
        }
        catch(Exception e){

            // Any exception during the custom measurement falls back to the standard ImageView
            // measurement.
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        }
    }

}
