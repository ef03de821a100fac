package com.qualaro.android.booket;

/**
 * Attribute arrays read by the custom views.
 */
public class Styleables {

    /**
     * The field refers to the same array object as R.styleable.LoadingButton, not a copy.
     */
    public static class LoadingButtonStyleables {
        /**
         * Index order: 0 text, 1 text size, 2 primary colour, 3 secondary colour, 4 style.
         */
        public static final int[] LoadingButton = R.styleable.LoadingButton;
    }
}
