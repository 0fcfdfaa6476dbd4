package com.nordenor.lockscreen;

/**
 * Styleable attribute arrays read by the custom views.
 */
public final class StyleResources {

    public static final class TextStyleable {
        public static final int[] MyTextView = R.styleable.MyTextView;
    }
}
