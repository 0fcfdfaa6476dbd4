/*
 * TextView that applies a font file named by the customFont XML attribute and loaded from the
 * app's assets. Each constructor calls applyCustomFont after super, so a font given here replaces
 * the typeface set by the base constructor.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordenor.lockscreen.R;

public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
        applyCustomFont(null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(attrs);
    }

    /**
     * The customFont attribute names a file under assets/fonts, e.g. "a.ttf" →
     * "fonts/a.ttf". createFromAsset throws if the file is missing. Without attributes the default
     * typeface stays.
     */
    private void applyCustomFont(AttributeSet attrs) {
        if (attrs != null) {
            // The attribute is read from the styleable that MyShimmerTextView also uses.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);
            String typeface = ta.getString(R.styleable.MyTextView_customFont);
            if (typeface != null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/" + typeface));
            }
            // Runs after the string is read, since a recycled TypedArray must not be used again.
            ta.recycle();
        }
    }
}
