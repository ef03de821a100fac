/*
 * Draws one BallPulseIndicator inside the view's padding and ties its animation to whether the
 * view is attached and shown. The view is the indicator's drawable callback and accepts it in
 * verifyDrawable, so the indicator's own invalidations redraw the view; onSizeChanged sizes it,
 * onDraw draws it, and the attach, detach and visibility hooks start or stop it.
 */
package com.qualaro.android.booket.utilities.avloadingindicatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.qualaro.android.booket.utilities.avloadingindicatorview.indicators.BallPulseIndicator;

/**
 * Shows a BallPulseIndicator, animated while the view is attached and visible.
 */
public class AVLoadingIndicatorView extends View {

    private final Indicator indicator = new BallPulseIndicator();

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering the view as callback is what lets invalidateSelf inside the indicator reach
        // this view.
        indicator.setCallback(this);
    }

    public void setIndicatorColor(int color) {
        indicator.setColor(color);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds start at 0,0 with the padding taken off each side; onDraw shifts the canvas by
        // the padding to match.
        indicator.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        indicator.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before detaching, which ends its animators even while the view is still visible.
        indicator.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // The View constructor may report a visibility before the indicator field is set.
        if (indicator == null)
            return;
        // isShown also checks the visibility of every ancestor, not just this view.
        if (isAttachedToWindow() && isShown())
            indicator.start();
        else
            indicator.stop();
    }
}
