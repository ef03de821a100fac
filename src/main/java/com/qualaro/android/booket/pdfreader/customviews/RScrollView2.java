package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Scrolls its child on both axes. The child is measured without a height limit, and with the
 * width of its own layout params (at most this view's width when it wraps or matches). Scrolling
 * stays within the part of the child that lies outside the view.
 */
public class RScrollView2 extends FrameLayout {

    /**
     * A move must exceed this many pixels before this view takes over a drag.
     */
    private final int touchSlop;
    /**
     * The scroll last asked for, before clamping. It is kept so a later layout can reach it once
     * the child has grown.
     */
    private int requestedScrollX;
    private int requestedScrollY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public RScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // FrameLayout's layout params extend MarginLayoutParams, so this cast holds for children
        // added the usual way.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        // A fixed height is used exactly. WRAP_CONTENT and MATCH_PARENT are both negative, so
        // either one leaves the child free to take its full height, which is what scrolls.
        int childHeightMeasureSpec = lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Children sit at the top-left corner, whatever the layout direction, so that scroll
     * positions run from 0 to the overflow.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every visible child sits at the same corner, but only child 0 sets the scroll bounds and
        // ranges.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = getPaddingLeft() + lp.leftMargin;
            int childTop = getPaddingTop() + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        // A scroll asked for before the child grew is reached once the child is laid out.
        applyScroll();
    }

    @Override
    public void scrollTo(int x, int y) {
        requestedScrollX = x;
        requestedScrollY = y;
        applyScroll();
    }

    private void applyScroll() {
        // Clamps the request to 0..overflow. Example: a child 1500 tall in a view 1000 tall with
        // no padding gives a max of 500, so a request of 800 lands at 500 and a request of -20
        // lands at 0.
        super.scrollTo(Math.max(0, Math.min(requestedScrollX, getMaxScrollX())),
                Math.max(0, Math.min(requestedScrollY, getMaxScrollY())));
    }

    private int getMaxScrollX() {
        if (getChildCount() == 0)
            return 0;
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getMaxScrollY() {
        if (getChildCount() == 0)
            return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The scrollbar range is the child's size; the extent stays the view's own size.
        return getChildCount() == 0 ? super.computeHorizontalScrollRange() : getChildAt(0).getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildCount() == 0 ? super.computeVerticalScrollRange() : getChildAt(0).getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A drag is taken over only along an axis that can scroll, so a horizontal swipe on an
        // unzoomed page still reaches the pager around it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Distances are measured from the DOWN point until a drag starts.
                float dx = Math.abs(event.getX() - lastX);
                float dy = Math.abs(event.getY() - lastY);
                // The larger movement must pass the slop on an axis that has overflow. A diagonal
                // that is mostly horizontal on a page without horizontal overflow is left to the
                // parent.
                if ((dx > touchSlop && dx > dy && getMaxScrollX() > 0) || (dy > touchSlop && dy > dx && getMaxScrollY() > 0)) {
                    dragging = true;
                    // Restarting from here keeps the first scroll step from jumping by the slop
                    // already travelled.
                    lastX = event.getX();
                    lastY = event.getY();
                    // From here on, the parent does not intercept this gesture, so a pager cannot
                    // take it back halfway.
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // DOWN is consumed only when something can scroll. Returning false stops the rest
                // of the gesture from reaching this method.
                return getMaxScrollX() > 0 || getMaxScrollY() > 0;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger right lowers the scroll X so the content follows the finger.
                // scrollTo clamps the result.
                scrollTo(getScrollX() - (int) (event.getX() - lastX), getScrollY() - (int) (event.getY() - lastY));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared so the next gesture starts undecided.
                dragging = false;
                return true;
        }
        return false;
    }
}
