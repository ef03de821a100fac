package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows one adapter view at a time. A horizontal swipe turns the page: to the left goes to the
 * next position, to the right to the previous one. A page turn fades the new page in.
 */
public class FlipViewPager extends FrameLayout {

    public interface OnChangePageListener {
        void onPageChanged(int page);
    }

    private static final int FLIP_DURATION = 300;

    private ListAdapter adapter;
    /**
     * -1 means no page is shown yet. Every valid page is 0 or more, so none is skipped as equal to
     * it.
     */
    private int currentPage = -1;
    private View pageView;
    private OnChangePageListener onChangePageListener;

    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public FlipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Space the pager keeps free on each side of its pages, in pixels; the pages fill the whole
     * width.
     */
    public static int getFlipLayoutHorizontalMargin() {
        return 0;
    }

    /**
     * Shows activePos at once; the listener hears of later page changes only.
     */
    public void setAdapter(ListAdapter adapter, int activePos) {
        this.adapter = adapter;
        // Resetting first makes activePos show even when it equals the old page.
        this.currentPage = -1;
        removeAllViews();
        pageView = null;
        // This calls showPage directly, so the listener is not told. Duration 0 shows the page
        // with no fade.
        showPage(activePos, 0);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnChangePageListener(OnChangePageListener onChangePageListener) {
        this.onChangePageListener = onChangePageListener;
    }

    /**
     * Turns to the page with the default animation.
     */
    public void flipToPage(int page) {
        setCurrentPage(page, FLIP_DURATION);
    }

    /**
     * Shows the page, fading it in over duration ms; 0 shows it at once. Positions outside the
     * adapter are ignored.
     */
    public void setCurrentPage(int page, int duration) {
        if (showPage(page, duration) && onChangePageListener != null)
            onChangePageListener.onPageChanged(page);
    }

    private boolean showPage(int page, int duration) {
        if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage)
            return false;

        // convertView is null, so every turn inflates a new view and none is reused.
        View view = adapter.getView(page, null, this);
        if (pageView != null)
            removeView(pageView);
        addView(view);
        pageView = view;
        currentPage = page;

        // The fade starts from transparent. With 0, the view keeps the alpha the adapter gave it.
        if (duration > 0) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(duration);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps stay with the page's own views; only a horizontal drag is taken over.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop)
                    dragging = true;
                break;
        }
        // Once the drag passes touch slop, returning true hands the rest of the gesture to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Returning true on DOWN keeps MOVE and UP coming here when no child takes the
                // touch.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                dragging = false;
                // A swipe to the left has negative dx: down at 300 and up at 200 gives -100, the
                // next page. Turns past either end are dropped by showPage.
                if (dx < -touchSlop)
                    flipToPage(currentPage + 1);
                else if (dx > touchSlop)
                    flipToPage(currentPage - 1);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return true;
    }
}
