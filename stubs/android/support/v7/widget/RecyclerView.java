// Stand-in for the Android support library (not served by Maven Central): RecyclerView, one holder per item in a scrolling line.
package android.support.v7.widget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item gets its own holder when the adapter, the layout manager or the data change; the
 * holders' views sit in a LinearLayout inside a ScrollView or HorizontalScrollView.
 */
public class RecyclerView extends FrameLayout {

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(this.recyclerViews)) {
                recyclerView.fill();
            }
        }
    }

    /**
     * Carries nothing here; the real State reports item count and layout progress to layout
     * managers.
     */
    public static class State {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            if (this.recyclerView != null) {
                smoothScroller.start(this.recyclerView, this);
            }
        }
    }

    public abstract static class SmoothScroller {
        private int targetPosition = -1;
        LayoutManager layoutManager;

        public void setTargetPosition(int targetPosition) {
            this.targetPosition = targetPosition;
        }

        public int getTargetPosition() {
            return this.targetPosition;
        }

        abstract void start(RecyclerView recyclerView, LayoutManager layoutManager);
    }

    private Adapter adapter;
    private LayoutManager layout;
    private final State state = new State();
    private final List<ViewHolder> holders = new ArrayList<>();
    FrameLayout container;
    private LinearLayout content;
    private boolean pendingInitialScroll;
    private ValueAnimator scrollAnimator;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerViews.add(this);
        }
        this.pendingInitialScroll = true;
        fill();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    /**
     * A manager already attached to another RecyclerView is simply taken over here; the real one
     * throws IllegalArgumentException.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) {
            this.layout.recyclerView = null;
        }
        this.layout = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        onLayoutManagerChanged();
    }

    public LayoutManager getLayoutManager() {
        return this.layout;
    }

    public void smoothScrollToPosition(int position) {
        if (this.layout != null) {
            this.layout.smoothScrollToPosition(this, this.state, position);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (this.container != null) {
            boolean horizontal = isHorizontal();
            this.container.scrollBy(horizontal ? x : 0, horizontal ? 0 : y);
        }
    }

    boolean isHorizontal() {
        return ((LinearLayoutManager) this.layout).orientation == LinearLayoutManager.HORIZONTAL;
    }

    /** Builds the scrolling container for the manager's orientation, then lists the items in it. */
    void onLayoutManagerChanged() {
        removeAllViews();
        this.container = null;
        this.content = null;
        // Only a LinearLayoutManager gets a scrolling container, so any other manager shows
        // nothing here; the real one lays out through any manager.
        if (this.layout instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) this.layout;
            boolean horizontal = isHorizontal();
            this.content = new LinearLayout(getContext());
            this.content.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // As in LinearLayoutManager, a short list rests at the end edge when exactly one of
            // reverseLayout and stackFromEnd is set.
            boolean fromEnd = manager.reverseLayout ^ manager.stackFromEnd;
            this.content.setGravity(horizontal ? (fromEnd ? Gravity.END : Gravity.START) : (fromEnd ? Gravity.BOTTOM : Gravity.TOP));
            if (horizontal) {
                HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                scrollView.setFillViewport(true);
                scrollView.addView(this.content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                this.container = scrollView;
            } else {
                ScrollView scrollView = new ScrollView(getContext());
                scrollView.setFillViewport(true);
                scrollView.addView(this.content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                this.container = scrollView;
            }
            addView(this.container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        this.pendingInitialScroll = true;
        fill();
    }

    /** Creates, binds and adds one holder per item; with reverseLayout item 0 comes last. */
    @SuppressWarnings("unchecked")
    void fill() {
        stopScrollAnimation();
        this.holders.clear();
        if (this.content == null) {
            return;
        }
        this.content.removeAllViews();
        if (this.adapter == null) {
            return;
        }
        boolean reverse = ((LinearLayoutManager) this.layout).reverseLayout;
        int count = this.adapter.getItemCount();
        // Every item is created and bound at once, not only those in view as in the real one,
        // which also reuses holders from its pool.
        for (int position = 0; position < count; position++) {
            ViewHolder holder = this.adapter.onCreateViewHolder(this, this.adapter.getItemViewType(position));
            this.adapter.onBindViewHolder(holder, position);
            this.holders.add(holder);
            this.content.addView(holder.itemView, reverse ? 0 : this.content.getChildCount());
            // Called right after each view is added, even while the RecyclerView is off-window;
            // the real one calls it when the item view actually attaches to a window.
            this.adapter.onViewAttachedToWindow(holder);
        }
    }

    View viewForPosition(int position) {
        return position >= 0 && position < this.holders.size() ? this.holders.get(position).itemView : null;
    }

    /** The first layout shows the anchor edge: the end when reverseLayout xor stackFromEnd (mirrored in RTL). */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.pendingInitialScroll && this.content != null && this.container.getWidth() > 0) {
            this.pendingInitialScroll = false;
            LinearLayoutManager manager = (LinearLayoutManager) this.layout;
            boolean toEnd = manager.reverseLayout ^ manager.stackFromEnd;
            if (isHorizontal()) {
                toEnd ^= getLayoutDirection() == LAYOUT_DIRECTION_RTL;
                this.container.scrollTo(toEnd ? this.content.getWidth() : 0, 0);
            } else {
                this.container.scrollTo(0, toEnd ? this.content.getHeight() : 0);
            }
        }
    }

    void animateScroll(int dest, long duration, TimeInterpolator interpolator) {
        stopScrollAnimation();
        final boolean horizontal = isHorizontal();
        ValueAnimator animator = ValueAnimator.ofInt(horizontal ? this.container.getScrollX() : this.container.getScrollY(), dest);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (container != null) {
                    container.scrollTo(horizontal ? value : 0, horizontal ? 0 : value);
                }
            }
        });
        this.scrollAnimator = animator;
        animator.start();
    }

    private void stopScrollAnimation() {
        ValueAnimator animator = this.scrollAnimator;
        this.scrollAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }
}
