/*
 * Debounces autocomplete filtering: each request cancels the pending one and schedules a new one
 * after autoCompleteDelay ms, and only the last request in a burst reaches the base filtering. An
 * optional ProgressBar is shown when a request is made and hidden when filtering completes.
 */
package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * With the default of 0 the message is posted with no delay, but filtering still runs later
     * through the handler rather than inline.
     */
    private int autoCompleteDelay = 0;
    private ProgressBar loadingIndicator;
    /**
     * A Handler created without a Looper is bound to the Looper of the thread that builds the
     * view; it runs the base class filtering when a delayed message arrives.
     */
    private final Handler filterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A threshold of 1 starts filtering after the first character typed.
        setThreshold(1);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        // Dropping the pending message means that with a 500 ms delay, typing "a", "ab" and "abc"
        // 200 ms apart filters only "abc", 500 ms after the last key.
        filterHandler.removeMessages(100);
        filterHandler.sendMessageDelayed(filterHandler.obtainMessage(100, text), autoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }

        super.onFilterComplete(count);
    }
}
