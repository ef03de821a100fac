// Stand-in for the Android support library (not served by Maven Central): ViewPager, pages side by side with swipe and settle.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the support ViewPager, this stub keeps no saved instance state, page margin, page widths,
 * edge glow or decor views, and offers no way to remove listeners; touch handling reads only the
 * first pointer's coordinates.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private PageTransformer pageTransformer;
    private int curItem;
    private int offscreenPageLimit = 1;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean firstLayout = true;
    private ValueAnimator settleAnimator;

    private boolean dragging;
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int flingDistance;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        this.minFlingVelocity = (int) (400 * density);
        this.flingDistance = (int) (25 * density);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.observer);
            this.adapter.startUpdate(this);
            for (ItemInfo ii : this.items) {
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
            this.adapter.finishUpdate(this);
            this.items.clear();
            removeAllViews();
            stopSettling();
            this.curItem = 0;
            scrollTo(0, 0);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(this.observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return this.adapter;
    }

    public int getCurrentItem() {
        return this.curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !this.firstLayout, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != this.offscreenPageLimit) {
            this.offscreenPageLimit = limit;
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * reverseDrawingOrder is ignored here; the real one uses it to draw the pages in reverse
     * order.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.pageTransformer = transformer;
        transformPages();
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (this.adapter == null || this.adapter.getCount() <= 0) {
            return;
        }
        if (!always && this.curItem == item && !this.items.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, this.adapter.getCount() - 1));
        boolean changed = this.curItem != item;
        this.curItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener l : allListeners()) {
                l.onPageSelected(item);
            }
        }
        scrollToItem(item, smoothScroll);
    }

    /** Keeps the current page and offscreenPageLimit pages on each side instantiated, as the real pager does. */
    private void populate() {
        if (this.adapter == null) {
            return;
        }
        int count = this.adapter.getCount();
        int start = Math.max(0, this.curItem - this.offscreenPageLimit);
        int end = Math.min(count - 1, this.curItem + this.offscreenPageLimit);
        this.adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = this.items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        if (this.curItem <= end) {
            addItem(this.curItem);
        }
        for (int pos = this.curItem - 1; pos >= start; pos--) {
            addItem(pos);
        }
        for (int pos = this.curItem + 1; pos <= end; pos++) {
            addItem(pos);
        }
        ItemInfo cur = infoForPosition(this.curItem);
        this.adapter.setPrimaryItem(this, this.curItem, cur != null ? cur.object : null);
        this.adapter.finishUpdate(this);
        requestLayout();
    }

    private void addItem(int position) {
        if (infoForPosition(position) == null) {
            this.items.add(new ItemInfo(this.adapter.instantiateItem(this, position), position));
        }
    }

    private void dataSetChanged() {
        int count = this.adapter.getCount();
        int newCur = this.curItem;
        this.adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = this.items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = this.adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                this.adapter.destroyItem(this, ii.position, ii.object);
            } else {
                if (ii.position == this.curItem) {
                    newCur = newPos;
                }
                ii.position = newPos;
            }
        }
        this.adapter.finishUpdate(this);
        this.curItem = Math.max(0, Math.min(newCur, count - 1));
        populate();
        scrollToItem(this.curItem, false);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : this.items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : this.items) {
            if (this.adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private List<OnPageChangeListener> allListeners() {
        List<OnPageChangeListener> all = new ArrayList<>();
        if (this.listener != null) {
            all.add(this.listener);
        }
        all.addAll(this.listeners);
        return all;
    }

    private void setScrollState(int state) {
        if (this.scrollState == state) {
            return;
        }
        this.scrollState = state;
        for (OnPageChangeListener l : allListeners()) {
            l.onPageScrollStateChanged(state);
        }
    }

    private int getClientWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void scrollToItem(int item, boolean smoothScroll) {
        int width = getClientWidth();
        if (width <= 0) {
            return; // onLayout places the page once the pager has a size
        }
        stopSettling();
        int from = getScrollX();
        int dest = item * width;
        if (!smoothScroll || from == dest) {
            scrollTo(dest, 0);
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(from, dest);
        // Settle time grows 200 ms per page, capped at 600, and ignores fling speed, so one page
        // takes 300 ms; the real pager uses 100 ms per page plus 100 (200 ms for one page), or a
        // speed-based time after a fling, also capped at 600.
        animator.setDuration((long) Math.min(600, 100 + 200f * Math.abs(dest - from) / width));
        // The real pager's scroller eases with a quintic curve rather than this
        // DecelerateInterpolator.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animation) {
                    settleAnimator = null;
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        this.settleAnimator = animator;
        setScrollState(SCROLL_STATE_SETTLING);
        animator.start();
    }

    private void stopSettling() {
        ValueAnimator animator = this.settleAnimator;
        this.settleAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    /** Page i sits at i * width; the pager scrolls to curItem * width. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = this.adapter != null ? infoForChild(child) : null;
            if (ii != null) {
                int left = getPaddingLeft() + ii.position * width;
                child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
            }
        }
        if (width > 0) {
            this.firstLayout = false;
            if (!this.dragging && this.settleAnimator == null) {
                scrollTo(this.curItem * width, 0);
            }
        }
        transformPages();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getClientWidth();
        if (width <= 0) {
            return;
        }
        int position = (int) Math.floor(l / (float) width);
        int offsetPixels = l - position * width;
        for (OnPageChangeListener listener : allListeners()) {
            listener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
        transformPages();
    }

    private void transformPages() {
        int width = getClientWidth();
        if (this.pageTransformer == null || this.adapter == null || width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (infoForChild(child) != null) {
                this.pageTransformer.transformPage(child, (child.getLeft() - getPaddingLeft() - getScrollX()) / (float) width);
            }
        }
    }

    private boolean hasPages() {
        return this.adapter != null && this.adapter.getCount() > 0;
    }

    private void trackVelocity(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
    }

    /** Starts a drag once the finger moved past the slop, more sideways than up or down. */
    private boolean startDragIfMoved(MotionEvent event) {
        float dx = event.getX() - this.downX;
        float dy = event.getY() - this.downY;
        // A drag starts once sideways travel beats vertical travel; the real pager needs sideways
        // travel more than twice the vertical and also yields to scrollable children.
        if (Math.abs(dx) > this.touchSlop && Math.abs(dx) > Math.abs(dy)) {
            this.dragging = true;
            this.lastX = event.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
        return this.dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!hasPages()) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = this.lastX = event.getX();
                this.downY = event.getY();
                // Any running settle turns a new touch into a drag here; the real pager does so
                // only while the settle is still farther than a small close-enough distance from
                // its end, and otherwise just finishes it.
                this.dragging = this.settleAnimator != null;
                if (this.dragging) {
                    stopSettling();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.dragging) {
                    startDragIfMoved(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag(event.getActionMasked() == MotionEvent.ACTION_UP, event);
                break;
        }
        return this.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasPages()) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSettling();
                this.downX = this.lastX = event.getX();
                this.downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragging || startDragIfMoved(event)) {
                    int maxScroll = (this.adapter.getCount() - 1) * getClientWidth();
                    int scroll = (int) (getScrollX() + this.lastX - event.getX());
                    this.lastX = event.getX();
                    // Clamped to the first and last page with no overscroll glow; the real pager
                    // draws edge effects at these bounds.
                    scrollTo(Math.max(0, Math.min(scroll, maxScroll)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag(event.getActionMasked() == MotionEvent.ACTION_UP, event);
                break;
        }
        return true;
    }

    /** A fling moves one page in its direction; otherwise the page more than half in view wins. */
    private void endDrag(boolean up, MotionEvent event) {
        if (this.dragging) {
            int target = this.curItem;
            int width = getClientWidth();
            if (up && width > 0) {
                // No maximum is passed; the real pager caps the reading at the platform's maximum
                // fling velocity.
                this.velocityTracker.computeCurrentVelocity(1000);
                float velocity = this.velocityTracker.getXVelocity();
                float pageOffset = getScrollX() / (float) width;
                int page = (int) Math.floor(pageOffset);
                if (Math.abs(event.getX() - this.downX) > this.flingDistance && Math.abs(velocity) > this.minFlingVelocity) {
                    target = velocity > 0 ? page : page + 1;
                } else {
                    // Rounds at half a page; the real pager adds 0.4 when the left page is at or
                    // past curItem and 0.6 otherwise, then truncates, so at an offset of 0.55
                    // forward it stays while this stub moves on.
                    target = Math.round(pageOffset);
                }
            }
            this.dragging = false;
            setCurrentItemInternal(target, true, true);
        }
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }
}
