package com.nordenor.lockscreen.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.romainpiel.shimmer.ShimmerTextView;
import com.nordenor.lockscreen.StyleResources.TextStyleable;

public class MyShimmerTextView extends ShimmerTextView {

    public MyShimmerTextView(Context context) {
        super(context);
        applyCustomFont(null);
    }

    public MyShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }

    public MyShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(attrs);
    }

    /**
     * The first MyTextView attribute names a file under assets/fonts, e.g. "a.ttf" →
     * "fonts/a.ttf". createFromAsset throws if the file is missing. Without attributes the default
     * typeface stays.
     */
    private void applyCustomFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, TextStyleable.MyTextView);
            String typeface = ta.getString(0);
            if (typeface != null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/" + typeface));
            }
            // Returns the TypedArray to the shared pool; it must not be read after this.
            ta.recycle();
        }
    }
}
