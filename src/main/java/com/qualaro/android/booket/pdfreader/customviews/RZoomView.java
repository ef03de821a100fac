/*
 * A RelativeLayout that listens to reader state from construction until it is detached, records
 * its size and an ebook page margin, and consumes every touch to feed a gesture detector. Saving
 * state only wraps the superclass state in a Bundle. Restoring unwraps it and replays the
 * manager's current state into onStateChanged, whose body is empty.
 */
package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;
import com.qualaro.android.booket.pdfreader.modules.Rectangle;

public class RZoomView extends RelativeLayout implements PDFReaderManager.ReaderStateListener {

    ZoomClickListener clickListener;
    Context context;
    int viewWidth;
    int viewHeight;
    float maxZoom = 2.5f;
    Rectangle ebookPageMargin;



    GestureDetector gestureDetector;

    public RZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, new ZoomGestureListener());
        PDFReaderManager.getInstance().addStateListener(this);

    }

    public void setOnRZoomViewClickListener(ZoomClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters from the manager singleton, so it stops calling back into a view that is no
        // longer attached.
        PDFReaderManager.getInstance().removeStateListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the latest laid-out size; both values stay 0 until the first size change.
        viewWidth = w;
        viewHeight = h;
    }

    public void setEBookPageMargin(Rectangle ebookPageMargin) {
        this.ebookPageMargin = ebookPageMargin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture from ACTION_DOWN onward, which the detector
        // needs in order to receive later events and recognise a double tap.
        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("superState");
            onStateChanged(PDFReaderManager.getInstance().getCurrentState());
        }
        super.onRestoreInstanceState(state);
    }

    private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Reads the current annotation flag, then returns the default result of
            // SimpleOnGestureListener, which is false.
            boolean annotationEnable = PDFReaderManager.getInstance().getCurrentState().annotationEnable;
            return super.onDoubleTap(event);
        }
    }

    @Override
    public void onStateChanged(PDFReaderState state) {

    }

    public interface ZoomClickListener {
    }

}
