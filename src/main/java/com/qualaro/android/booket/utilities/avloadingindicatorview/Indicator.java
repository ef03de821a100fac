/*
 * Base drawable for loading indicators: a subclass supplies draw(Canvas, Paint) and its
 * ValueAnimators, while this class owns the single Paint handed to every draw and starts, ends and
 * polls the animators. Color, alpha and color filter all go to that one paint. The animator list
 * stays null until the first start, so stop and isRunning do nothing before it.
 */
package com.qualaro.android.booket.utilities.avloadingindicatorview;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Base of the loading indicators: a drawable that draws with its own paint and runs the
 * animators its subclass creates.
 */
public abstract class Indicator extends Drawable implements Animatable {

    private final Paint paint = new Paint();
    /**
     * Null until start first calls createAnimators; later starts reuse the same list.
     */
    private ArrayList<ValueAnimator> animators;

    public Indicator() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract ArrayList<ValueAnimator> createAnimators();

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, paint);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The animators are created on the first start and reused afterwards.
     */
    @Override
    public void start() {
        if (animators == null)
            animators = createAnimators();
        // Any started animator counts as running, so a second start does not restart the animators
        // from their beginning.
        if (isRunning())
            return;
        for (ValueAnimator animator : animators)
            animator.start();
        // Asks the callback to redraw so the first animated frame appears.
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (animators == null)
            return;
        for (ValueAnimator animator : animators)
            animator.end();
    }

    @Override
    public boolean isRunning() {
        if (animators == null)
            return false;
        for (ValueAnimator animator : animators) {
            if (animator.isStarted())
                return true;
        }
        return false;
    }

    public void addUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener updateListener) {
        animator.addUpdateListener(updateListener);
    }

    public void postInvalidate() {
        invalidateSelf();
    }

    public int getWidth() {
        // Size of the bounds; for AVLoadingIndicatorView these are the view's size less its
        // padding.
        return getBounds().width();
    }

    public int getHeight() {
        return getBounds().height();
    }
}
