/*
 * A ViewPager for PDF pages that adds pinch zoom and pan of the page on screen, and can page
 * vertically. dispatchTouchEvent tracks a drag or zoom mode from raw pointer actions and feeds the
 * scale detector, whose onScale updates zoomScale. It then clamps the pan to bounds taken from the
 * current child's size and writes scale and translation onto that child, and the event always
 * continues to the normal pager dispatch. Reader state arrives through onStateChanged and turns
 * paging off while zoom or annotation mode is on. Zoom returns to scale 1 on a double tap, on
 * leaving zoom mode, on rotation, and for neighbouring pages when the pager itself takes a touch.
 */
package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;

public class RViewPager extends ViewPager implements ScaleGestureDetector.OnScaleGestureListener, PDFReaderManager.ReaderStateListener {

    /**
     * Receives every confirmed single tap, but a double tap only when that double tap ends a zoom;
     * when null, no one is notified.
     */
    PageClickListener clickListener;

    /**
     * Fed only the events that pass the zoom gate in dispatchTouchEvent, so taps are seen only
     * while zoomPermitted is true and RPanel is not annotating.
     */
    GestureDetector gestureDetector;


    private TouchMode touchMode = TouchMode.NONE; // Indicates whether the user is panning or zooming
    private float zoomScale = 1.f; // Scale factor applied to the current child view
    private float lastScaleFactor = 1f; // Scale factor applied in the previous scale step
    private float dragStartX = 0f, dragStartY = 0f; // Starting finger coordinates
    private float panX = 0f, panY = 0f; // Translation of the current child view
    private float maxPanX, maxPanY; // Dynamically computed limits on pan offset for given zoom scale
    private float savedPanX = 0f, savedPanY = 0f; // Pan offset saved at the end of a drag
    /**
     * Span at the start of a pinch or after the last applied scale step; hasSpanChanged compares
     * the live span against it.
     */
    private float lastSpan;
    /**
     * Minimum span change in pixels before onScale applies a step; dpToPixels(0) yields 0, so any
     * nonzero span change counts.
     */
    private float touchSlop;
    /**
     * Gates zoom handling in dispatchTouchEvent. onInterceptTouchEvent and onStateChanged set it,
     * and onTouchEvent clears it. Both touch handlers run inside super.dispatchTouchEvent, after
     * the gate check, so each event sees the value left by earlier events.
     */
    private boolean zoomPermitted;
    private int previousPage = 0;
    private int currentPageIndex = 0;
    private int ebookPage = 0;
    private int lastPageDelta = -9999999;
    private int pageDelta = 0;
    private int childIndex = 0;
    private int unusedIndex = 0;
    /**
     * When true, touches are remapped by swapXY before the pager sees them, and pages are laid out
     * by VerticalPageTransformer.
     */
    private boolean verticalScroll;
    /**
     * Field initialisers run after the superclass constructor has stored the context, so
     * getContext() is usable here.
     */
    final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), this);




    /**
     * Registering with the reader manager singleton routes reader state changes to onStateChanged.
     */
    public RViewPager(final Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new PagerGestureListener());
        touchSlop = dpToPixels(0);
        PDFReaderManager.getInstance().addStateListener(this);
    }

    private boolean scrollEnabled = true;

    public void setOnViewPagerClickListener(PageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d("ZOOM PERMITION", String.valueOf(zoomPermitted));
        // Zoom and pan handling runs only when zoom is permitted and RPanel is not annotating;
        // otherwise the event goes straight to the pager.
        if (zoomPermitted && !RPanel.annotating) {
            // The index of the pointer that changed; on POINTER_UP it
            // picks which remaining finger becomes the new drag anchor.
            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("****************** ", String.valueOf(getCurrentItem()));


                    Log.i("RViewPager", "DOWN");
                    // Anchors the drag so panX = x - dragStartX continues from the saved pan:
                    // savedPanX 100 and a touch at x 300 give dragStartX 200, and moving to x 350
                    // gives panX 150. At scale 1 no drag starts, so a one-finger swipe is left to
                    // paging.
                    if (zoomScale > 1f) {
                        touchMode = TouchMode.DRAG;
                        dragStartX = event.getX() - savedPanX;
                        dragStartY = event.getY() - savedPanY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Saving the pan lets the next ACTION_DOWN resume from where this drag
                    // stopped.
                    touchMode = TouchMode.NONE;
                    savedPanX = panX;
                    savedPanY = panY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning/Dragging
                    if (touchMode == TouchMode.DRAG)
                    {
                        panX = event.getX() - dragStartX;
                        panY = event.getY() - dragStartY;
                    }
                    break;
                // A second finger switches to ZOOM, so MOVE events stop changing the pan while the
                // scale detector works.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = TouchMode.ZOOM;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Re-anchors the drag on the finger that stays down, using the current pan, so
                    // the page does not jump when one finger lifts; only pointer indices 0 and 1
                    // are handled.
                    if (pointerIndex == 0) {
                        dragStartX = event.getX(1) - panX;
                        dragStartY = event.getY(1) - panY;
                    }
                    if (pointerIndex == 1) {
                        dragStartX = event.getX(0) - panX;
                        dragStartY = event.getY(0) - panY;
                    }
                    // Indicate drag after ending zoom
                    touchMode = TouchMode.DRAG;
                    break;
            }
            // The detector sees every gated event, so onScale can change zoomScale before the
            // clamp-and-apply step below uses it.
            scaleDetector.onTouchEvent(event);
            // && binds tighter than ||, so this runs while dragging at scale 1 or above, or at any
            // point during a pinch.
            if (touchMode == TouchMode.DRAG && zoomScale >= 1f || touchMode == TouchMode.ZOOM) {
                // Simplifies to width × (zoomScale − 1) / 2, half the extra width the scaled child
                // gains around its centre. Width 1000 at scale 2 gives 500, so panX stays in
                // [−500, 500]; at scale 1 the limit is 0 and the page cannot move.
                maxPanX = (getCurrentChild().getWidth() - (getCurrentChild().getWidth() / zoomScale)) / 2f * zoomScale;
                maxPanY = (getCurrentChild().getHeight() - (getCurrentChild().getHeight() / zoomScale)) / 2f * zoomScale;
                panX = Math.min(Math.max(panX, -maxPanX), maxPanX);
                panY = Math.min(Math.max(panY, -maxPanY), maxPanY);
                applyZoom();
            }
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

        }
        // The event always continues to the normal dispatch, so the pager and the page views still
        // receive it after zoom handling.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("RViewPager", "onScaleBegin");
        // Seeds the reference span, so the first onScale compares against the span at the start of
        // the pinch.
        lastSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each accepted step applies the detector's factor pushed 2% further in its direction, so
        // the zoom runs slightly ahead of the fingers: zoomScale 1 with factor 1.1 becomes 1.1 ×
        // 1.02 = 1.122.
        if (hasSpanChanged(detector)) {
            float scaleFactor = detector.getScaleFactor();
            Log.d("RViewPager", "000000000000000000000000000000");
            if (scaleFactor > 1f) {
                Log.d("RViewPager", "1111111111111111111111111111");
                // A step is applied only when lastScaleFactor is 0 or has the same sign as this
                // factor; otherwise lastScaleFactor is cleared to 0, so the next step is accepted.
                if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
                    Log.d("RViewPager", "22222222222222222222222222222222");
                    Log.i("RViewPager", "Zoom In    " + String.valueOf(scaleFactor));
                    scaleFactor *= 1.02f;
                    zoomScale *= scaleFactor;
                    Log.d("SCALE___________", String.valueOf(zoomScale));
                    // Holds the zoom in [1, 5], so pinching in never shrinks the page below its
                    // unzoomed size.
                    zoomScale = Math.max(1f, Math.min(zoomScale, 5f));
                    Log.d("SCALE+++++++++++", String.valueOf(zoomScale));
                    lastScaleFactor = scaleFactor;
                } else {
                    lastScaleFactor = 0f;
                }
                // Updating lastSpan only when a step is handled means the next comparison is made
                // against the span of the latest step.
                lastSpan = detector.getCurrentSpan();
            } else if (scaleFactor < 1f) {
                if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
                    // For a closing pinch the factor drops by a further 2%: zoomScale 2 with
                    // factor 0.9 becomes 2 × 0.882 = 1.764.
                    scaleFactor *= 0.98f;
                    zoomScale *= scaleFactor;
                    zoomScale = Math.max(1f, Math.min(zoomScale, 5f));
                    lastScaleFactor = scaleFactor;
                } else {
                    lastScaleFactor = 0f;
                }
                lastSpan = detector.getCurrentSpan();
            }
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("RViewPager", "onScaleEnd");
        // Once the pinch ends, tells the manager whether the page is still zoomed in, that is,
        // whether the scale is above 1.
        PDFReaderManager.getInstance().setZoomEnabled(zoomScale > 1f, null);
    }

    /**
     * Scaling acts around the view's pivot, which by default is its centre, matching the symmetric
     * pan limits computed in dispatchTouchEvent.
     */
    private void applyZoom() {
        Log.d("SCALE ================ ", String.valueOf(zoomScale));
        getCurrentChild().setScaleX(zoomScale);
        getCurrentChild().setScaleY(zoomScale);

        Log.d("Final Child", "   " + String.valueOf(getCurrentChild()));
        Log.d("Final Child Tag", "   " + String.valueOf(getCurrentChild().getTag()));
        Log.d("Final Child get X", "   " + String.valueOf(getCurrentChild().getX()));
        Log.d("Final Child get scale", "   " + String.valueOf(getCurrentChild().getScaleX()));
        Log.d("FocusX   : ", String.valueOf(scaleDetector.getFocusX()));
        Log.d("FocusY   : ", String.valueOf(scaleDetector.getFocusY()));

        getCurrentChild().setTranslationX(panX);
        getCurrentChild().setTranslationY(panY);

    }

    /**
     * Also stores the match in childIndex, which onTouchEvent later uses to pick the child to
     * leave untouched. Child 0 must carry an Integer tag, or the cast fails.
     */
    private View getCurrentChild() {
        // Each page child carries its position as an Integer tag. If neither child 0 nor child 2
        // matches, child 1 is assumed.
        if (getCurrentItem() == ((Integer) getChildAt(0).getTag()).intValue()) {
            childIndex = 0;
        } else if (getChildCount() > 2 && getCurrentItem() == ((Integer) getChildAt(2).getTag()).intValue()) {
            childIndex = 2;
        } else {
            childIndex = 1;
        }

        return getChildAt(childIndex);
    }

    /**
     * Converts using the horizontal physical dpi rather than the density bucket: with xdpi 320, 10
     * dp gives round(10 × 320 / 160) = 20 pixels.
     */
    public int dpToPixels(int dp) {
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * True when the span has moved more than touchSlop since lastSpan; smaller pinch steps are
     * ignored.
     */
    private boolean hasSpanChanged(ScaleGestureDetector detector) {
        float span = detector.getCurrentSpan();
        return Math.abs(lastSpan - span) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Page bookkeeping: previousPage and lastPageDelta keep the values onStateChanged last
        // produced.
        currentPageIndex = PDFReaderManager.getInstance().getCurrentPage().index +1;
        previousPage = ebookPage;
        lastPageDelta = pageDelta;
        // Once the pager itself handles a touch, zoom handling stops for later events until an
        // intercept check or a state change turns it back on.
        zoomPermitted = false;
        // With scrolling off, returning false leaves the event unhandled by the pager, so pages
        // cannot be swiped during zoom or annotation.
        if (scrollEnabled) {
            if (verticalScroll)
                return super.onTouchEvent(swapXY(event));
            // Resets the zoom fields and puts the pages other than childIndex back to scale 1 and
            // zero pan, so pages swiped into view appear unzoomed.
            setChildDefaultZoom(childIndex);
            return super.onTouchEvent(event);
        } else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        zoomPermitted = true;
        // The pager may take over the gesture only when the pan sits at its horizontal limit.
        // Unzoomed, both values are 0 and paging works normally; zoomed, the page must first be
        // panned fully to its left or right edge. maxPanX holds the value from the last clamp.
        if (Math.abs(panX) == Math.abs(maxPanX)) {
            if (scrollEnabled)
                if (verticalScroll) {
                    boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
                    swapXY(event); // return touch coordinates to original reference frame for any child views
                    return intercepted;
                } else
                    return super.onInterceptTouchEvent(event);
            else
                return false;
        } else
            return false;
    }

    /**
     * Maps the point across the axes in proportion, in place: in a 1000×2000 view, (250, 1000)
     * becomes (500, 500). Applying it again restores (250, 1000), which onInterceptTouchEvent
     * relies on.
     */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        float newX = (event.getY() / height) * width;
        float newY = (event.getX() / width) * height;

        event.setLocation(newX, newY);

        return event;
    }

    /**
     * Switching direction also swaps the page transformer; null returns to the stock horizontal
     * layout.
     */
    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;

        if (verticalScroll) {
            setPageTransformer(false, new VerticalPageTransformer());
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }


    /**
     * Helper class that reformats the pages for vertical scroll
     */

    public class VerticalPageTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Resets alpha to full opacity for every page position.
            view.setAlpha(1);
            // Cancel the horizontal slide and move the page vertically instead
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(position * view.getHeight());
        }
    }


    /**
     * Resets the zoom fields and puts children 0 to 2 back to scale 1 with zero translation,
     * skipping any that are absent; the saved pan and drag anchor are left as they are.
     */
    private void resetChildren() {
        panX = 0f;
        panY = 0f;
        zoomScale = 1f;

        if (getChildAt(0) != null) {
            getChildAt(0).setTranslationX(panX);
            getChildAt(0).setTranslationY(panY);
            getChildAt(0).setScaleX(zoomScale);
            getChildAt(0).setScaleY(zoomScale);

        }

        if (getChildAt(1) != null) {
            getChildAt(1).setTranslationX(panX);
            getChildAt(1).setTranslationY(panY);
            getChildAt(1).setScaleX(zoomScale);
            getChildAt(1).setScaleY(zoomScale);

        }

        if (getChildAt(2) != null) {
            getChildAt(2).setTranslationX(panX);
            getChildAt(2).setTranslationY(panY);
            getChildAt(2).setScaleX(zoomScale);
            getChildAt(2).setScaleY(zoomScale);

        }


    }

    /**
     * Like resetChildren, except that the child at childIndex keeps its current scale and
     * translation; only the zoom fields and the other two children are reset.
     */
    private void setChildDefaultZoom(int childIndex) {
        panX = 0f;
        panY = 0f;
        zoomScale = 1f;

        if (childIndex == 0) {
            if (getChildAt(1) != null) {
                getChildAt(1).setTranslationX(panX);
                getChildAt(1).setTranslationY(panY);
                getChildAt(1).setScaleX(zoomScale);
                getChildAt(1).setScaleY(zoomScale);

            }

            if (getChildAt(2) != null) {
                getChildAt(2).setTranslationX(panX);
                getChildAt(2).setTranslationY(panY);
                getChildAt(2).setScaleX(zoomScale);
                getChildAt(2).setScaleY(zoomScale);

            }
        }

        if (childIndex == 1) {
            if (getChildAt(0) != null) {
                getChildAt(0).setTranslationX(panX);
                getChildAt(0).setTranslationY(panY);
                getChildAt(0).setScaleX(zoomScale);
                getChildAt(0).setScaleY(zoomScale);

            }

            if (getChildAt(2) != null) {
                getChildAt(2).setTranslationX(panX);
                getChildAt(2).setTranslationY(panY);
                getChildAt(2).setScaleX(zoomScale);
                getChildAt(2).setScaleY(zoomScale);

            }
        }

        if (childIndex == 2) {
            if (getChildAt(0) != null) {
                getChildAt(0).setTranslationX(panX);
                getChildAt(0).setTranslationY(panY);
                getChildAt(0).setScaleX(zoomScale);
                getChildAt(0).setScaleY(zoomScale);

            }

            if (getChildAt(1) != null) {
                getChildAt(1).setTranslationX(panX);
                getChildAt(1).setTranslationY(panY);
                getChildAt(1).setScaleX(zoomScale);
                getChildAt(1).setScaleY(zoomScale);

            }
        }
    }


    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle together with the vertical-scroll flag.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("verticalScroll", verticalScroll);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            verticalScroll = bundle.getBoolean("verticalScroll");
            state = bundle.getParcelable("superState");
            // The Bundle is unwrapped so the superclass gets back its own state; replaying the
            // manager's current state brings scroll enablement and zoom in line with it after
            // restoration.
            onStateChanged(PDFReaderManager.getInstance().getCurrentState());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onStateChanged(PDFReaderState state) {
        zoomPermitted = true;
        // Paging is allowed only when neither zoom nor annotation mode is active.
        setScrollEnabled(!state.zoomEnable && !state.annotationEnable);
        // Leaving zoom mode while still scaled removes the zoom from all pages.
        if (!state.zoomEnable && zoomScale > 1f) resetChildren();
        // ebookPage is 1-based; pageDelta is its change since previousPage, which onTouchEvent
        // copies from the earlier ebookPage.
        ebookPage = state.currentEBookPage + 1;
        pageDelta = ebookPage - previousPage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either orientation clears zoom, pan, saved pan and drag anchor, because the stored
        // offsets were measured for the old layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resetChildren();
            savedPanX = 0f;
            savedPanY = 0f;
            dragStartX = 0f;
            dragStartY = 0f;

            Log.d("RViewPager", "LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            resetChildren();
            savedPanX = 0f;
            savedPanY = 0f;
            dragStartX = 0f;
            dragStartY = 0f;
            Log.d("RViewPager", "PORTRAIT");
        }
    }

    private class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (clickListener != null) {
                clickListener.onSingleTap(event);
            }

            return super.onSingleTapConfirmed(event);

        }

        @Override
        public boolean onDoubleTap (MotionEvent e) {
            // A double tap acts only while zoomed: it resets every page to scale 1, tells the
            // manager zoom is off, then notifies the listener. At scale 1 nothing happens here.
            if (zoomScale != 1f) {
                resetChildren();
                PDFReaderManager.getInstance().setZoomEnabled(false, null);
                if (clickListener != null) {
                    clickListener.onDoubleTap(e);
                }
            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * Callbacks from the pager's gesture listener; onDoubleTap fires only when a double tap ends a
     * zoom.
     */
    public interface PageClickListener {

        void onSingleTap(MotionEvent ev);

        void onDoubleTap (MotionEvent ev);
    }

    /**
     * NONE between gestures, DRAG while one finger pans a zoomed page, ZOOM while a second finger
     * is down.
     */
    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM;


    }


}
