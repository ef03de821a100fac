package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose height is its width times the ratio. With no ratio set (0) it measures as a
 * plain FrameLayout.
 */
public class RatioLayout extends FrameLayout {

    private float ratio;

    public RatioLayout(Context context) {
        super(context);
    }

    public RatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ratio is height / width.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of zero or less leaves both specs unchanged.
        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, width 400 and ratio 0.75 give height 300. The cast drops any fraction.
            int height = (int) (width * ratio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // Width is forced to EXACTLY as well, so an AT_MOST spec takes its full size.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
