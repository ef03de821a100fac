/*
 * Shows a book as a cover image that slides aside to reveal a FlipViewPager of pages, and slides
 * back when the reader returns to the starting page. One of the three show methods stores the
 * direction and page count, picks the cover image (index 1 for left-to-right, the last item for
 * RTL), sets the cover's aspect ratio, loads the cover with Glide and installs the pager adapter,
 * starting RTL books on the last adapter page. When the cover finishes loading, or when it is
 * tapped, animateCover shifts the image container, shows the pager, then hides the cover and flips
 * to the first spread. The page-change listener sets pageFlipped once the reader moves off the
 * starting page and calls resetCover on the way back. The show methods use the views found in
 * onFinishInflate, and animateCover reads halfWidth, which stays 0 until the first layout pass.
 */
package com.qualaro.android.booket.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.adapters.EBookPageAdapter;
import com.qualaro.android.booket.modules.CCB;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.ServerUrls;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

/**
 * Shows a book as a cover image over a flip pager; tapping the cover, or loading the cover image,
 * slides it aside and opens the pager. BookDialogUtils.isRtlDirection reads the direction string.
 */
public class CuteBook extends RelativeLayout {


    /**
     * Child views looked up once in onFinishInflate; every field is null before that callback.
     */
    class CuteBookViews {
        FlipViewPager flipPager;
        ImageView coverImage;
        LinearLayout imageContainer;
        RatioLayout coverLayout;
        ProgressBar coverLoading;
    }

    private CuteBookViews views;

    private Context context;
    /**
     * Half the view width, captured on the first layout; for a 1000-px-wide view it is 500, so
     * animateCover moves the cover by 250 minus half the pager's horizontal margin.
     */
    private int halfWidth;
    private int height;
    /**
     * Makes the size capture and the closed-book visibility reset in onLayout run only once, so a
     * later relayout does not hide an open pager.
     */
    private boolean laidOut;

    /**
     * Becomes true once the pager reaches the page next to the starting page; resetCover is called
     * only when it is true, so being placed on the starting page initially does not close the
     * book.
     */
    private boolean pageFlipped;

    private String imageSource;
    /**
     * Kept so the cover tap listener and the page listener know the reading direction chosen by
     * the last show call.
     */
    private String direction;
    /**
     * Size of the source list from the last show call; the RTL branch of the page listener
     * compares pager positions against half of it.
     */
    private int pageCount;

    public CuteBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this view as the parent adds the layout's children directly here, so
        // onFinishInflate can find them by id.
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_cute_book, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        views = new CuteBookViews();
        views.flipPager = (FlipViewPager) findViewById(R.id.flipViewPager);
        views.coverImage = (ImageView) findViewById(R.id.image);
        views.imageContainer = (LinearLayout) findViewById(R.id.imageLayout);
        views.coverLayout = (RatioLayout) findViewById(R.id.coverLayout);
        views.coverLoading = (ProgressBar) findViewById(R.id.coverLoading);

        views.flipPager.setOnChangePageListener(new FlipViewPager.OnChangePageListener() {
            @Override
            public void onPageChanged(int page) {
                // going back to the cover page after a flip folds the book closed again
                if (!BookDialogUtils.isRtlDirection(direction)) {
                    if (page == 0 && pageFlipped) {
                        resetCover();
                    }

                    if (page == 1) {
                        pageFlipped = true;
                    }
                } else {
                    // For RTL the starting page is pageCount / 2; with 10 items, reaching page 4
                    // sets pageFlipped and returning to page 5 closes the book again.
                    if (page == pageCount / 2 && pageFlipped) {
                        resetCover();
                    }

                    if (page == pageCount / 2 - 1) {
                        pageFlipped = true;
                    }
                }
            }
        });

        // The direction is read when the tap happens, so it follows the most recent show call.
        views.coverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateCover(direction);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!laidOut) {
            halfWidth = getWidth() / 2;
            height = getHeight();

            // The book starts closed: only the cover is visible until animateCover or a loaded
            // cover opens it.
            views.flipPager.setVisibility(GONE);
            views.coverImage.setVisibility(VISIBLE);

            laidOut = true;
        }
    }

    /**
     * The list needs at least two entries, since index 1 supplies the aspect ratio and, for
     * left-to-right books, the cover image.
     */
    public void showJpegPages(List<EBookPage> jpegPages, String direction) {
        this.direction = direction;
        pageCount = jpegPages.size();
        if (!BookDialogUtils.isRtlDirection(direction)) {
            imageSource = jpegPages.get(1).image.jpeg;
        } else {
            imageSource = jpegPages.get(jpegPages.size() - 1).image.jpeg;
        }

        // imageHeight / imageWidth
        final float ratio = jpegPages.get(1).info.height / jpegPages.get(1).info.width;

        views.coverLayout.setRatio(ratio);

        views.coverLoading.setVisibility(VISIBLE);
        // The image path is appended to the API base URL; SIZE_ORIGINAL asks Glide for the
        // full-resolution image, with a white drawable shown while it loads.
        Glide.with(context)
                .load(ServerUrls.getApiBaseUrl() + imageSource)
                .apply(new RequestOptions()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .placeholder(R.drawable.white_color))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide continue its normal failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        views.coverLoading.setVisibility(GONE);
                        // After a 100 ms pause the book opens itself; the isBookOpen check skips
                        // this if a tap already opened it, so the slide does not run twice.
                        MainApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isBookOpen()) {
                                    animateCover(direction);
                                }
                            }
                        }, 100);

                        // Returning false lets Glide go on to set the drawable into coverImage.
                        return false;
                    }
                })
                .into(views.coverImage);

        // The adapter starts at page 0, which matches the left-to-right starting page.
        views.flipPager.setAdapter(new com.qualaro.android.booket.adapters.MergedPageAdapter(jpegPages, ratio), 0);

        if (BookDialogUtils.isRtlDirection(direction)) {
            // RTL books start on the last adapter page, the mirror of page 0.
            views.flipPager.setCurrentPage(views.flipPager.getAdapter().getCount() - 1, 0);
        }
    }

    /**
     * Same flow as showJpegPages, except that the webp field is read as a number and the pages go
     * to EBookPageAdapter.
     */
    public void showWebpPages(List<EBookPage> pages, String direction) {
        this.direction = direction;
        pageCount = pages.size();
        if (!BookDialogUtils.isRtlDirection(direction)) {
            imageSource = pages.get(1).image.webp;
        } else {
            imageSource = pages.get(pages.size() - 1).image.webp;
        }

        // imageHeight / imageWidth
        final float ratio = pages.get(1).info.height / pages.get(1).info.width;

        views.coverLayout.setRatio(ratio);

        views.coverLoading.setVisibility(VISIBLE);
        Glide.with(context)
                .load(Integer.valueOf(imageSource))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        views.coverLoading.setVisibility(GONE);
                        MainApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isBookOpen()) {
                                    animateCover(direction);
                                }
                            }
                        }, 100);

                        return false;
                    }
                })
                .into(views.coverImage);

        views.flipPager.setAdapter(new EBookPageAdapter(pages, ratio), 0);
        if (BookDialogUtils.isRtlDirection(direction)) {
            views.flipPager.setCurrentPage(views.flipPager.getAdapter().getCount() - 1, 0);
        }
    }

    /**
     * Unlike the other show methods, the aspect ratio is supplied by the caller, and the activity
     * is passed on to the pager adapter.
     */
    public void showCcbPages(Activity activity, List<CCB> pages, String direction, float ratio) {
        this.direction = direction;
        pageCount = pages.size();
        views.coverLayout.setRatio(ratio);

        views.coverLoading.setVisibility(VISIBLE);
        if (!BookDialogUtils.isRtlDirection(direction)) {
            imageSource = pages.get(1).image;
        } else {
            imageSource = pages.get(pages.size() - 1).image;
        }

        Glide.with(context)
                .load(Integer.valueOf(Integer.parseInt(imageSource)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        views.coverLoading.setVisibility(GONE);
                        MainApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isBookOpen()) {
                                    animateCover(direction);
                                }
                            }
                        }, 100);

                        return false;
                    }
                })
                .into(views.coverImage);

        views.flipPager.setAdapter(new com.qualaro.android.booket.adapters.MergedBooksAdapter(activity, pages, ratio), 0);
        if (BookDialogUtils.isRtlDirection(direction)) {
            views.flipPager.setCurrentPage(views.flipPager.getAdapter().getCount() - 1, 0);
        }
    }

    /**
     * The pager is visible exactly while the book is open: animateCover shows it and resetCover
     * hides it.
     */
    public boolean isBookOpen() {
        return views.flipPager.getVisibility() == VISIBLE;
    }

    public void animateCover(String direction) {
        if (!BookDialogUtils.isRtlDirection(direction)) {
            // A positive translationX moves the cover right, toward the spine of a left-to-right
            // spread.
            ObjectAnimator translate = ObjectAnimator.ofFloat(views.imageContainer, "translationX",
                    new float[]{halfWidth / 2 - FlipViewPager.getFlipLayoutHorizontalMargin() / 2});

            translate.setDuration(300L);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());
            translate.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    // The pager is shown under the cover first; 300 ms later the cover is hidden
                    // and the pager flips to page 1, so the page turn is seen after the cover has
                    // moved.
                    views.flipPager.setVisibility(VISIBLE);
                    MainApplication.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            views.imageContainer.setVisibility(GONE);
                            views.flipPager.flipToPage(1);
                        }
                    }, 300);
                }

                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                }
            });
            translate.start();

        } else {
            // The RTL branch mirrors the left-to-right slide with a negative offset, moving the
            // cover left.
            ObjectAnimator translate = ObjectAnimator.ofFloat(views.imageContainer, "translationX",
                    new float[]{-(halfWidth / 2 - FlipViewPager.getFlipLayoutHorizontalMargin() / 2)});

            translate.setDuration(300L);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());
            translate.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    views.flipPager.setVisibility(VISIBLE);
                    MainApplication.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            views.imageContainer.setVisibility(GONE);
                            // Count minus 2 is the page next to the last one, the RTL counterpart
                            // of page 1.
                            views.flipPager.flipToPage(views.flipPager.getAdapter().getCount() - 2);
                        }
                    }, 300);
                }

                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                }
            });
            translate.start();
        }
    }

    /**
     * Slides the cover back to its resting position.
     */
    public void resetCover() {
        ObjectAnimator translate = ObjectAnimator.ofFloat(views.imageContainer, "translationX", new float[]{0.0F});
        translate.setDuration(300L);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        translate.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                // These visibility changes happen when the animation starts rather than when it
                // ends, so the cover is already drawn while it slides back over the hidden pager.
                views.imageContainer.setVisibility(VISIBLE);
                views.flipPager.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        });
        translate.start();
    }
}
