// Stand-in for the Android support library (not served by Maven Central): LinearSmoothScroller, an animated scroll that brings one item into view.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    private final float millisPerPixel;

    public LinearSmoothScroller(Context context) {
        this.millisPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
    }

    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    public PointF computeScrollVectorForPosition(int targetPosition) {
        return this.layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) this.layoutManager).computeScrollVectorForPosition(targetPosition) : null;
    }

    /**
     * The target is always laid out, so, as in the real one, it scrolls the least distance that
     * shows the whole item, decelerating over the time calculateSpeedPerPixel gives.
     */
    @Override
    void start(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        View target = recyclerView.viewForPosition(getTargetPosition());
        if (target == null || recyclerView.container == null) {
            return;
        }
        boolean horizontal = recyclerView.isHorizontal();
        View box = recyclerView.container;
        int boxStart = horizontal ? box.getScrollX() : box.getScrollY();
        int boxSize = horizontal ? box.getWidth() - box.getPaddingLeft() - box.getPaddingRight()
                : box.getHeight() - box.getPaddingTop() - box.getPaddingBottom();
        int viewStart = horizontal ? target.getLeft() : target.getTop();
        int viewEnd = horizontal ? target.getRight() : target.getBottom();
        int dest = boxStart;
        if (viewStart < boxStart) {
            dest = viewStart;
        } else if (viewEnd > boxStart + boxSize) {
            dest = viewEnd - boxSize;
        }
        if (dest == boxStart) {
            return;
        }
        int time = (int) Math.ceil(Math.abs(dest - boxStart) * this.millisPerPixel);
        recyclerView.animateScroll(dest, (long) Math.ceil(time / .3356), new DecelerateInterpolator(1.5f));
    }
}
