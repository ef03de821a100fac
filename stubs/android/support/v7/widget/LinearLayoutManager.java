// Stand-in for the Android support library (not served by Maven Central): LinearLayoutManager, the orientation and direction of a RecyclerView list.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation;
    boolean reverseLayout;
    boolean stackFromEnd;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // No check here; the real one throws IllegalArgumentException for an orientation other
        // than HORIZONTAL or VERTICAL.
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    /** Reads android:orientation, reverseLayout and stackFromEnd, the attributes the real one takes from XML. */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", VERTICAL),
                attrs.getAttributeBooleanValue(null, "reverseLayout", false));
        this.stackFromEnd = attrs.getAttributeBooleanValue(null, "stackFromEnd", false);
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        if (this.stackFromEnd != stackFromEnd) {
            this.stackFromEnd = stackFromEnd;
            if (this.recyclerView != null) {
                this.recyclerView.onLayoutManagerChanged();
            }
        }
    }

    /** Every item is laid out, so the first child is item 0 and every target lies after it. */
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (this.recyclerView == null || this.recyclerView.viewForPosition(0) == null) {
            return null;
        }
        boolean shouldReverse = this.reverseLayout ^ (this.orientation == HORIZONTAL
                && this.recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        int direction = targetPosition < 0 != shouldReverse ? -1 : 1;
        return this.orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }
}
