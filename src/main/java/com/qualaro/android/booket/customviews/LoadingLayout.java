package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

/**
 * Wraps a screen's content (its XML children) and shows a loading, message or error state in its
 * place. The XML children are moved into an inner container whose visibility is switched, so the
 * visibility each child has of its own is kept. The container and the state views are made in
 * code and have no ids, so they never clash with the ids the host screen looks up.
 */
public class LoadingLayout extends FrameLayout {

    public interface LoadingLayoutListener {
        void onRetry();
    }

    private FrameLayout contentLayout;
    private ProgressBar progressBar;
    private LinearLayout messageLayout;
    private ImageView messageImage;
    private TextView messageText;
    private Button retryButton;

    private LoadingLayoutListener listener;

    public LoadingLayout(Context context) {
        super(context);
        createViews(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews(context);
    }

    /**
     * The views made here are children 0 to 2 of this layout: content, progress bar, then message
     * layout.
     */
    private void createViews(Context context) {
        contentLayout = new FrameLayout(context);
        // This is added first, so the progress bar and message draw above it in the frame.
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageLayout = new LinearLayout(context);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        messageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        messageLayout.setVisibility(GONE);

        messageImage = new ImageView(context);
        messageLayout.addView(messageImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageLayout.addView(messageText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setText(R.string.retry);
        // The listener is read at click time, so it may be set after construction. With none set,
        // a click does nothing.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onRetry();
            }
        });
        messageLayout.addView(retryButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        MainApplication.applyLightTypeface(messageText);
        MainApplication.applyBoldTypeface(retryButton);

        // This must be the last view added here, because onFinishInflate moves everything after it
        // into contentLayout.
        addView(messageLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children inflated from XML come after the views made in the constructor.
        int first = indexOfChild(messageLayout) + 1;
        // Taking index first each time lets later children shift down, so their order is kept.
        while (getChildCount() > first) {
            View child = getChildAt(first);
            // A view must leave this parent before addView to another, or addView throws.
            removeViewAt(first);
            contentLayout.addView(child);
        }
    }

    public void setOnLoadingLayoutListener(LoadingLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the content and shows only the progress bar.
     */
    public void showLoading() {
        // Hiding messageLayout here also clears an earlier error or empty state.
        contentLayout.setVisibility(GONE);
        messageLayout.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Ends the loading state: the progress bar and any message go, and the content is shown.
     */
    public void hideLoading() {
        // This does the same as showContent.
        showContent();
    }

    /**
     * Shows only the content.
     */
    public void showContent() {
        progressBar.setVisibility(GONE);
        messageLayout.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
    }

    /**
     * Shows the message with the retry button in place of the content.
     */
    public void showError(String message) {
        // Drawable 0 means no image is shown.
        showState(message, 0, true);
    }

    /**
     * Shows the message with the retry button in place of the content.
     */
    public void showMessage(String message) {
        showState(message, 0, true);
    }

    /**
     * Shows the image and message with the retry button in place of the content.
     */
    public void showMessage(String message, int drawableRes) {
        showState(message, drawableRes, true);
    }

    /**
     * Shows the image and message in place of the content, with no retry button.
     */
    public void showEmpty(String message, int drawableRes) {
        showState(message, drawableRes, false);
    }

    private void showState(String message, int drawableRes, boolean retry) {
        contentLayout.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        messageText.setText(message);
        // 0 is never a valid resource id, so it stands for no image. The previous image stays set
        // in the hidden view.
        if (drawableRes != 0) {
            messageImage.setImageResource(drawableRes);
            messageImage.setVisibility(VISIBLE);
        } else {
            messageImage.setVisibility(GONE);
        }
        // Only showEmpty passes false; every other state shows the retry button.
        retryButton.setVisibility(retry ? VISIBLE : GONE);
        messageLayout.setVisibility(VISIBLE);
    }
}
