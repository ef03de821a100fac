/*
 * Shows one page of an e-book. It fetches the page's data through the shared PDFReaderManager and
 * the page image through Glide, and reveals the page once both have arrived. Two flags, dataReady
 * and viewReady, gate readiness. When both are set, the shimmer placeholder is hidden, the
 * PageCallback is told, and the reader's current state (night mode, crop, zoom, filter) is
 * applied. Failed data or image loads retry loadPage with growing delays through one shared
 * counter. Crop and zoom resize the page views and depend on view sizes captured by one-shot
 * global layout listeners, so their work waits until the views are measured.
 */
package com.qualaro.android.booket.pdfreader;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.RatioLayout;
import com.qualaro.android.booket.pdfreader.api.EBookPageRequest.EBookPageListener;
import com.qualaro.android.booket.pdfreader.customviews.RAnnotationView;
import com.qualaro.android.booket.pdfreader.customviews.RScrollView2;
import com.qualaro.android.booket.pdfreader.customviews.RZoomView;
import com.qualaro.android.booket.pdfreader.modules.CropOption;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;
import com.qualaro.android.booket.pdfreader.modules.PageInfo;
import com.qualaro.android.booket.pdfreader.modules.Rectangle;
import com.qualaro.android.booket.pdfreader.modules.ScalePoint;
import com.qualaro.android.booket.pdfreader.modules.ZoomOption;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;
import com.qualaro.android.booket.utilities.GlideRequest;
import com.qualaro.android.booket.utilities.GlideRequestManagers;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.io.File;

import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation;

/**
 * Listens both for its own page data through EBookPageListener and for reader-wide state through
 * ReaderStateListener.
 */
public class PdfPageFragment extends Fragment implements EBookPageListener, PDFReaderManager.ReaderStateListener {

    /**
     * Element 0 of a fresh Throwable's stack trace is the frame that created it, so the number
     * returned is a line inside this method, turned into a string.
     */
    public static String getCallerLineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Joins the line of this method's own Throwable with the result of getCallerLineNumber,
     * separated by a dash.
     */
    public static String getCallerLineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getCallerLineNumber();
    }

    /**
     * Colour matrix for night mode: each colour channel becomes 255 minus its value while alpha
     * passes through unchanged, so white paper turns black and black text turns white.
     */
    private static final float[] NIGHT_MODE_MATRIX = new float[]{-1.0f, 0, 0, 0, 255, // red
            0, -1.0f, 0, 0, 255, // green
            0, 0, -1.0f, 0, 255, // blue
            0, 0, 0, 1.0f, 0}; // alpha

    /**
     * Leaves every channel unchanged; it replaces the inverting filter when night mode is turned
     * off.
     */
    private static final float[] IDENTITY_MATRIX = new float[]{1, 0, 0, 0, 0, // red
            0, 1, 0, 0, 0, // green
            0, 0, 1, 0, 0, // blue
            0, 0, 0, 1, 0}; // alpha

    /**
     * Stores the page and its index in the arguments bundle, which onCreate reads back under the
     * same keys, so the framework can rebuild the fragment with the same page.
     */
    public static final PdfPageFragment newInstance(EBookPage page, int index) {
        final PdfPageFragment f = new PdfPageFragment();
        final Bundle args = new Bundle();
        args.putSerializable("eBookPage", page);
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    /**
     * Shared reader singleton, fetched in onCreate; the load paths ask it for the current book,
     * options and state.
     */
    PDFReaderManager reader;
    /**
     * Position of this page in the book; used for the data request, the root view tag, the page
     * info lookup in bindViews and the detach callback.
     */
    int pageIndex;

    /**
     * Starts as the page passed to newInstance and is replaced by the server result in
     * onPageResult.
     */
    EBookPage page;
    /**
     * Built by the first applyCrop from the zoom view size and the page margins, then reused, so a
     * later change in zoom view size does not alter the crop frame.
     */
    CropOption cropOption;
    /**
     * Built by the first applyZoom from the container size, then reused on later zoom changes.
     */
    ZoomOption zoomOption;

    /**
     * Name of the Glide filter for the webp image: "sepia", "invert" or "pixel"; any other value,
     * or null, means no filter.
     */
    String filterType;

    /**
     * viewReady is set when the image or the hidden-page message is shown, and dataReady when page
     * data is in; loadPage and onDetach clear both.
     */
    boolean viewReady;
    boolean dataReady;
    /**
     * Size of ratioLayoutParent before zoom; zero until setZoomEnabled measures it, and used as
     * the target size when zoom is removed.
     */
    int containerWidth;
    int containerHeight;
    /**
     * Measured size of the zoom view; zero until a layout listener fills it. Crop uses it as the
     * uncropped size, and toScalePoint divides by it.
     */
    int zoomWidth;
    int zoomHeight;

    /**
     * Last tap as fractions of the zoom view size; setZoomEnabled(true) does nothing while this is
     * null.
     */
    ScalePoint tapPoint;
    /**
     * Vertical scroll offset saved when zoom is enabled and restored when zoom is removed.
     */
    int savedScrollY;

    /**
     * Failure count shared by page-data and image loads. Each failure adds one and schedules
     * another loadPage only while the count stays below 5, giving delays of 2, 4, 8 and 16
     * seconds.
     */
    int retryCount = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tried", retryCount);
    }

    /**
     * Lets the host learn when a page is fully shown and when its fragment detaches; onPageReady
     * may come from setPageCallback or from updateLoadState.
     */
    public interface PageCallback {
        void onPageReady(PdfPageFragment fragment);

        void onPageDetached(int pageIndex);
    }

    PageCallback pageCallback;

    /**
     * If the page is already ready when the callback is set, it is notified at once, so a host
     * that attaches late still gets onPageReady.
     */
    public void setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
        if (isReady()) {
            pageCallback.onPageReady(this);
        }
    }

    /**
     * Reads the page and index from the arguments and registers for reader state changes; onDetach
     * removes that listener again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reader = PDFReaderManager.getInstance();
        page = (EBookPage) getArguments().getSerializable("eBookPage");
        pageIndex = getArguments().getInt("index");

        PDFReaderManager.getInstance().addStateListener(this);
    }

    /**
     * The root view is tagged with the page index. Views are bound before loadPage because
     * loadPage touches the shimmer, image, annotation and message views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ebook_page, container, false);
        rootView.setTag(pageIndex);
        bindViews(rootView);
        loadPage();
        return rootView;
    }

    /**
     * Resets the failure count so a view created again starts with the full set of retries.
     */
    @Override
    public void onDestroyView() {
        retryCount = 0;
        super.onDestroyView();
    }

    /**
     * Clears readiness so a later isReady check returns false, tells the host which index went
     * away, and stops listening to state changes.
     */
    @Override
    public void onDetach() {
        viewReady = false;
        dataReady = false;
        if (pageCallback != null) {
            pageCallback.onPageDetached(pageIndex);
        }
        PDFReaderManager.getInstance().removeStateListener(this);
        super.onDetach();
    }

    /**
     * Holder for the page's views, filled by bindViews; views stays null until onCreateView, which
     * setCropEnabled, setZoomEnabled and setNightMode check before use.
     */
    public class PageViews {
        RelativeLayout rootLayout;
        RScrollView2 scrollView;
        LinearLayout ratioLayoutParent;
        RatioLayout ratioLayout;
        RZoomView zoomView;
        ImageView imageView;
        RAnnotationView annotationView;
        View bookmarkBorder;
        RatioLayout shimmerLayout;
        TextView hiddenPageMessage;
    }

    PageViews views;

    /**
     * Restarts loading from scratch: both flags are cleared, the shimmer is shown and the filter
     * is copied from the reader state. In Read mode the page data is requested with this fragment
     * as listener while the webp image loads in parallel. In Preview mode the page passed in
     * serves as the data at once; then either the jpeg is loaded or, for a hidden page, the view
     * counts as ready and a text message replaces the image and annotations.
     */
    public void loadPage() {
        views.shimmerLayout.setVisibility(View.VISIBLE);
        viewReady = false;
        dataReady = false;
        filterType = reader.getCurrentState().filterType;
        views.imageView.setVisibility(View.VISIBLE);
        views.annotationView.setVisibility(View.VISIBLE);
        views.hiddenPageMessage.setVisibility(View.GONE);

        if (reader.getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            reader.loadPage(reader.getCurrentOptions().getBookToken(), pageIndex, this);
            loadImage("webp");
        }
        if (reader.getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            views.annotationView.setBook(reader.getCurrentOptions().getBookToken(), page);
            // Preview pages need no server call, so the data half is marked ready before the image
            // is fetched.
            updateLoadState(0);
            if (!page.is_hidden) {
                loadImage("jpeg");
            } else {
                // A hidden page has no image to wait for, so it is marked view-ready here; with
                // data already ready, this completes readiness.
                updateLoadState(1);
                views.imageView.setVisibility(View.GONE);
                views.annotationView.setVisibility(View.GONE);
                views.hiddenPageMessage.setVisibility(View.VISIBLE);
                // Without search hits only the page count is shown; otherwise the hit count is put
                // in front of it.
                if (page.total_hits == 0) {
                    views.hiddenPageMessage.setText(page.count +"pages found that are not visible in preview.");
                } else {
                    views.hiddenPageMessage.setText(page.total_hits + " Results and " + page.count + "pages found that are not visible in preview.");
                }
            }
        }
    }

    /**
     * Handles the page-data reply from reader.loadPage. The reply is ignored once the activity is
     * gone or finishing, since the views may no longer be usable.
     */
    @Override
    public void onPageResult(ResultHolder result, EBookPage page) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (result.success) {
            // The returned page replaces the argument copy and gets its search hits from the
            // reader; in Read mode total_hits becomes the number of those hits.
            this.page = page;
            this.page.hits = reader.getWordsForPage(page);
            if (reader.getCurrentOptions().getType() == PDFReaderOptions.Type.Read) this.page.total_hits = this.page.hits.size();
            views.annotationView.setBook(reader.getCurrentOptions().getBookToken(), page);
            updateLoadState(0);
        } else {
            // On failure, loadPage is retried after 2^retryCount seconds, counted after the
            // increment. The first failure waits 2 seconds, the fourth waits 16, and the fifth
            // stops retrying. The retry reloads the image as well.
            Log.v("test", "get " + pageIndex + " ebook page failed, tried for " + retryCount);
            retryCount++;
            if (retryCount < 5) {
                MainApplication.postToMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the delayed retry runs the fragment may have been removed,
                        // so it checks again before reloading.
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                            return;
                        }
                        loadPage();
                    }
                }, (int) Math.pow(2, retryCount) * 1000);
            }
        }
    }

    /**
     * Synchronized with updateLoadState so both flags are read as one consistent pair.
     */
    public synchronized boolean isReady() {
        return viewReady && dataReady;
    }

    /**
     * State 0 marks data as ready and state 1 marks the view as ready; other values change neither
     * flag. Either half may arrive first. Once both are set, the shimmer is hidden, the callback
     * is told, and the current reader state is applied through onStateChanged.
     */
    public synchronized void updateLoadState(int state) {
        if (state == 0) {
            dataReady = true;
        }
        if (state == 1) {
            viewReady = true;
            // Right-to-left books are mirrored by turning the root 180 degrees about the vertical
            // axis; other books get a rotation of 0.02 degrees.
            if (BookDialogUtils.isRtlDirection(reader.getCurrentBook().dir)) {
                views.rootLayout.setRotationY(180);
            } else {
                views.rootLayout.setRotationY(0.02f);
            }
            // Records the zoom view's size after its next layout, then removes the listener so it
            // runs once; setCropEnabled and toScalePoint read these values.
            views.zoomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    zoomWidth = views.zoomView.getMeasuredWidth();
                    zoomHeight = views.zoomView.getMeasuredHeight();
                    // The removal method was renamed at Jelly Bean, so older devices use the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        views.zoomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        views.zoomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
        if (viewReady && dataReady) {
            views.shimmerLayout.setVisibility(View.GONE);
            if (pageCallback != null) {
                pageCallback.onPageReady(PdfPageFragment.this);
            }
            onStateChanged(PDFReaderManager.getInstance().getCurrentState());
        }
    }

    /**
     * Sets per-mode image options on the page, then picks a loader by type. For webp, the secured
     * loader is used when the book is not stored offline and a webpSec path exists, and the cached
     * loader otherwise. Jpeg goes to loadJpegImage, and any other type only shows an error toast.
     * Nothing happens when there is no current book.
     */
    public void loadImage(String type) {
        if (PDFReaderManager.getInstance().getCurrentBook() == null) {
            return;
        }
        if (PDFReaderManager.getInstance().getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            page.image.enableCrop = true;
            // In Read mode the image model allows cropping, and zoomMode is set from
            // CryptoUtils.decryptBookData applied to the book token.
            page.image.zoomMode = CryptoUtils.decryptBookData(PDFReaderManager.getInstance().getCurrentBook().token);
        } else if (PDFReaderManager.getInstance().getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            page.image.enableCrop = false;
        }
        if (type.equals("webp")) {
            // Downloaded books skip the secured path and go through loadCachedWebp.
            if(!OfflineEBook.isEBookDownloaded(reader.getCurrentBook().token) && page.image.webpSec != null) loadWebpSecImage();
            else loadCachedWebp();
        } else if (type.equals("jpeg")) {
            loadJpegImage();
        } else {
            MainApplication.showLongErrorToast(getString(R.string.error)); //image type unknown
        }
    }

    /**
     * Loads page.image itself as the Glide model through applyFilter, so the current filter and
     * DATA disk caching apply. A failure schedules the same backoff retry as onPageResult, and
     * success marks the view ready. Does nothing if the fragment is no longer attached.
     */
    public void loadCachedWebp() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        applyFilter(GlideRequestManagers.getRequestManager(this).load(page.image), filterType).listener(
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.v("test", "get " + pageIndex + " webp image failed, tried for " + retryCount);
                        retryCount++;
                        if (retryCount < 5) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                        return;
                                    }
                                    loadPage();
                                }
                            }, (int) Math.pow(2, retryCount) * 1000);
                        }
                        // Returning false lets Glide go on to handle the failure in the target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        updateLoadState(1);
                        // Returning false lets Glide place the drawable into imageView and run the
                        // cross-fade.
                        return false;
                    }
                }
        ).into(views.imageView);
    }

    /**
     * Configures a request to decode at original size with a white placeholder and to cache the
     * source data on disk. It adds a GPU filter when filterType names one of the three known
     * filters and sets a 150 ms cross-fade, then returns the request it was given.
     */
    public GlideRequest applyFilter(GlideRequest request, String filterType) {
        RequestOptions options = new RequestOptions()
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.white_color);
        request.apply(options
                .diskCacheStrategy(DiskCacheStrategy.DATA));
        // A null or unrecognised filter name leaves the image untransformed.
        if (filterType != null) {
            if (filterType.equals("sepia")) {
                Log.v("test", filterType);
                request.transform(new SepiaFilterTransformation());
            } else if (filterType.equals("invert")) {
                Log.v("test", filterType);
                request.transform(new jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation());
            } else if (filterType.equals("pixel")) {
                Log.v("test", filterType);
                request.transform(new jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation());
            }
        }
        request.transition(DrawableTransitionOptions.withCrossFade(150));
        return request;
    }

    /**
     * Loads the preview jpeg from the offline folder when the book is downloaded, otherwise from
     * the API base URL, with no disk caching; failure and success are handled as in
     * loadCachedWebp.
     */
    public void loadJpegImage() {
        // An empty jpeg path falls back to the blurred image path, which is written back so later
        // loads use it directly.
        if (TextUtils.isEmpty(page.image.jpeg)) {
            page.image.jpeg = page.image.blurred;
        }
        // Both sources are formed by appending the stored path to the offline folder path or the
        // API base URL as-is.
        if (OfflineEBook.isEBookDownloaded(reader.getCurrentBook().token)) {
            Glide.with(PdfPageFragment.this)
                    .load(new File(OfflineEBook.getOfflineEBookFolderPath() + page.image.jpeg))
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .placeholder(R.drawable.white_color)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.v("test", "get jpeg image failed, " + retryCount);
                            retryCount++;
                            if (retryCount < 5) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                            return;
                                        }
                                        loadPage();
                                    }
                                }, (int) Math.pow(2, retryCount) * 1000);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            updateLoadState(1);
                            return false;
                        }
                    })
                    .into(views.imageView);
        } else {
            Glide.with(PdfPageFragment.this)
                    .load(ServerUrls.getApiBaseUrl() + page.image.jpeg)
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .placeholder(R.drawable.white_color)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.v("test", "get jpeg image failed, " + retryCount);
                            retryCount++;
                            if (retryCount < 5) {
                                MainApplication.postToMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                            return;
                                        }
                                        loadPage();
                                    }
                                }, (int) Math.pow(2, retryCount) * 1000);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            updateLoadState(1);
                            return false;
                        }
                    })
                    .into(views.imageView);
        }
    }

    /**
     * Loads the secured webp without the filter from applyFilter and without disk caching. It
     * reads webpSec from the offline folder when the book is downloaded, and page.image.webp from
     * the API base URL otherwise. Retry and readiness handling match the other loaders.
     */
    public void loadWebpSecImage() {
        if(OfflineEBook.isEBookDownloaded(reader.getCurrentBook().token)){
            Glide.with(PdfPageFragment.this)
                    .load(new File(OfflineEBook.getOfflineEBookFolderPath() + page.image.webpSec))
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .placeholder(R.drawable.white_color)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.v("test", "get jpeg image failed, " + retryCount);
                            retryCount++;
                            if (retryCount < 5) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                            return;
                                        }
                                        loadPage();
                                    }
                                }, (int) Math.pow(2, retryCount) * 1000);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            updateLoadState(1);
                            return false;
                        }
                    })
                    .into(views.imageView);
        } else {
            Glide.with(PdfPageFragment.this)
                    .load(ServerUrls.getApiBaseUrl() + page.image.webp)
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .placeholder(R.drawable.white_color)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.v("test", "get jpeg image failed, " + retryCount);
                            retryCount++;
                            if (retryCount < 5) {
                                MainApplication.postToMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                            return;
                                        }
                                        loadPage();
                                    }
                                }, (int) Math.pow(2, retryCount) * 1000);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            updateLoadState(1);
                            return false;
                        }
                    })
                    .into(views.imageView);
        }
    }

    /**
     * Fills the PageViews holder and gives the shimmer and ratio layouts the page's
     * height-to-width ratio, so the placeholder has the page's shape before the image arrives.
     */
    public View bindViews(View v) {
        views = new PageViews();
        views.rootLayout = v.findViewById(R.id.rootLayout);
        views.scrollView = v.findViewById(R.id.scrollView);
        views.ratioLayoutParent = v.findViewById(R.id.ratioLayoutParent);
        views.ratioLayout = v.findViewById(R.id.ratioLayout);
        // The zoom view is the one with id relativeLayout in the layout.
        views.zoomView = v.findViewById(R.id.relativeLayout);
        views.imageView = v.findViewById(R.id.image);
        views.annotationView = v.findViewById(R.id.annotationView);
        views.bookmarkBorder = v.findViewById(R.id.bookmarkBorder);
        views.shimmerLayout = v.findViewById(R.id.shimmerLayout);
        views.hiddenPageMessage = v.findViewById(R.id.hiddenPageMessage);

        // Info comes from this page's entry when the index is in range. If that entry's info is
        // missing, or the index is out of range, the first page's info is used. With no book or no
        // pages, the ratios are left unchanged.
        PageInfo info = null;
        if(PDFReaderManager.getInstance().getCurrentBook() != null) {
            if (pageIndex < PDFReaderManager.getInstance().getCurrentBook().pages.size())
                info = PDFReaderManager.getInstance().getCurrentBook().pages.get(pageIndex).info;
            if (info == null && PDFReaderManager.getInstance().getCurrentBook().pages.size() > 0)
                info = PDFReaderManager.getInstance().getCurrentBook().pages.get(0).info;
        }
        if (info != null) {
            views.shimmerLayout.setRatio(info.height / info.width);
            views.ratioLayout.setRatio(info.height / info.width);
        }
        return v;
    }

    /**
     * Applies or removes crop with animation. It does nothing when views are not bound or the page
     * is already in the requested state, judged by isCropApplied.
     */
    public void setCropEnabled(final boolean enabled) {
        if (views == null || views.zoomView == null) {
            return;
        }
        if (isCropApplied() && enabled) {
            return;
        }
        if (!isCropApplied() && !enabled) {
            return;
        }
        // Both sizes zero means the zoom view has not been measured yet, so the crop waits for its
        // next layout, which also records the size applyCrop needs.
        if (zoomWidth == 0 && zoomHeight == 0) {
            views.zoomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    zoomWidth = views.zoomView.getMeasuredWidth();
                    zoomHeight = views.zoomView.getMeasuredHeight();
                    applyCrop(enabled, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        views.zoomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        views.zoomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            applyCrop(enabled, true);
        }
    }

    /**
     * Swaps the image's colour filter between the inverting and identity matrices; the annotation
     * view is not filtered here.
     */
    public void setNightMode(boolean enabled) {
        if (views == null) return;
        if (enabled) {
            views.imageView.setColorFilter(new ColorMatrixColorFilter(NIGHT_MODE_MATRIX));
        } else {
            views.imageView.setColorFilter(new ColorMatrixColorFilter(IDENTITY_MATRIX));
        }
    }

    /**
     * Moves the zoom view between its full size and a cropped frame, leaving pages alone when all
     * four margins are zero. Enabling grows the view to cropOption's cw by ch and shifts it left
     * and up by ml and mt through negative margins, so the page margins fall outside the parent,
     * and adds padding. Disabling returns to the measured uncropped size with zero margins and
     * padding.
     */
    public void applyCrop(final boolean enabled, boolean animated) {
        if (page.info.margin[0] == 0 &&
                page.info.margin[1] == 0 &&
                page.info.margin[2] == 0 &&
                page.info.margin[3] == 0) {
            return;
        }
        if (cropOption == null) {
            cropOption = new CropOption(zoomWidth, zoomHeight, page.info.margin);
        }
        // Start size and margins are captured before any change so the animation runs from where
        // the view is now.
        final FrameLayout.LayoutParams oldLayoutParams = (FrameLayout.LayoutParams) views.zoomView.getLayoutParams();
        // Horizontal padding is 15 dp in pixels; vertical padding scales it by the image
        // rectangle's ratio.
        final int paddingX = MiscUtils.dpToPx(15);
        final int paddingY = (int) (paddingX * cropOption.imageRectangle.getRatio());
        final int startWidth = views.zoomView.getMeasuredWidth();
        final int startHeight = views.zoomView.getMeasuredHeight();
        final int startTop = oldLayoutParams.topMargin;
        final int startLeft = oldLayoutParams.leftMargin;
        if (enabled) {
            views.zoomView.setEBookPageMargin(new Rectangle(page.info.margin));
            if (animated) {
                // Each frame blends start and target linearly: value = start × (1 − t) + target ×
                // t. With startWidth 1000, cw 1200 and t 0.5, the width is 1100.
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.zoomView.getLayoutParams();
                        params.width = (int) (startWidth * (1 - interpolatedTime) + cropOption.cw * interpolatedTime);
                        params.height = (int) (startHeight * (1 - interpolatedTime) + cropOption.ch * interpolatedTime);
                        params.setMargins((int) (startLeft * (1 - interpolatedTime) + cropOption.ml * -1 * interpolatedTime),
                                (int) (startTop * (1 - interpolatedTime) + cropOption.mt * -1 * interpolatedTime),
                                0,
                                0);
                        views.zoomView.setLayoutParams(params);
                        views.zoomView.setPadding((int) (0 * (1 - interpolatedTime) + paddingX * interpolatedTime),
                                (int) (0 * (1 - interpolatedTime) + paddingY * interpolatedTime),
                                (int) (0 * (1 - interpolatedTime) + paddingX * interpolatedTime),
                                (int) (0 * (1 - interpolatedTime) + paddingY * interpolatedTime));
                    }
                };
                // The animation lasts 100 ms and rewrites layout params on every frame rather than
                // transforming the drawn view.
                a.setDuration(100);
                views.zoomView.startAnimation(a);
            } else {
                oldLayoutParams.width = (int) cropOption.cw;
                oldLayoutParams.height = (int) cropOption.ch;
                oldLayoutParams.setMargins((int) (cropOption.ml * -1), (int) (cropOption.mt * -1), 0, 0);
                views.zoomView.setLayoutParams(oldLayoutParams);
                views.zoomView.setPadding(paddingX, paddingY, paddingX, paddingY);
            }
        } else {
            views.zoomView.setEBookPageMargin(null);
            if (animated) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.zoomView.getLayoutParams();
                        params.width = (int) (startWidth * (1 - interpolatedTime) + zoomWidth * interpolatedTime);
                        params.height = (int) (startHeight * (1 - interpolatedTime) + zoomHeight * interpolatedTime);
                        params.setMargins((int) (startLeft * (1 - interpolatedTime) + 0 * interpolatedTime),
                                (int) (startTop * (1 - interpolatedTime) + 0 * interpolatedTime),
                                0,
                                0);
                        views.zoomView.setLayoutParams(params);
                        views.zoomView.setPadding((int) (paddingX * (1 - interpolatedTime) + 0 * interpolatedTime),
                                (int) (paddingY * (1 - interpolatedTime) + 0 * interpolatedTime),
                                (int) (paddingX * (1 - interpolatedTime) + 0 * interpolatedTime),
                                (int) (paddingY * (1 - interpolatedTime) + 0 * interpolatedTime));
                    }
                };
                a.setDuration(100);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the shrink, width and height go back to match-parent and
                        // wrap-content so the zoom view follows its parent again instead of
                        // keeping a fixed size.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.zoomView.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        views.zoomView.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                views.zoomView.startAnimation(a);
            } else {
                // Without animation, the same end state is set directly.
                oldLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                oldLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                oldLayoutParams.setMargins(0, 0, 0, 0);
                views.zoomView.setLayoutParams(oldLayoutParams);
                views.zoomView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Assumes onCreateView has run, since views is used without a null check.
     */
    public void setBookmarkVisible(boolean visible) {
        if (visible) {
            views.bookmarkBorder.setVisibility(View.VISIBLE);
        } else {
            views.bookmarkBorder.setVisibility(View.GONE);
        }
    }

    /**
     * Records the tap as a point relative to the page for later use as the zoom centre; a null
     * event keeps the previous point.
     */
    public void storeTapPoint(MotionEvent event) {
        if (event != null) {
            tapPoint = toScalePoint(views.ratioLayoutParent, event);
        }
    }

    /**
     * Subtracts the view's on-screen origin from the raw screen coordinates, then divides by the
     * measured zoom size. For a parent at (0, 200), a tap at (540, 700) and a zoom size of 1080 by
     * 1500, the point is (0.5, 0.333).
     */
    private ScalePoint toScalePoint(View v, final MotionEvent event) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        float screenX = x - location[0];
        float screenY = y - location[1];
        return new ScalePoint(screenX / zoomWidth, screenY / zoomHeight);
    }

    /**
     * Applies or removes zoom without animation. It returns early when views are unbound, when
     * zoom is already in the requested state, or when enabling with no stored tap point.
     */
    public void setZoomEnabled(final boolean enabled) {
        if (views == null || views.zoomView == null) {
            return;
        }
        if (isZoomApplied() && enabled) {
            return;
        }
        if (!isZoomApplied() && !enabled) {
            return;
        }
        if (enabled && tapPoint == null) {
            return;
        }
        // Both sizes zero means the container has not been measured, so its size is read on the
        // next layout before zooming.
        if (containerWidth == 0 && containerHeight == 0) {
            views.ratioLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    containerWidth = views.ratioLayoutParent.getMeasuredWidth();
                    containerHeight = views.ratioLayoutParent.getMeasuredHeight();
                    applyZoom(enabled, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        views.ratioLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        views.ratioLayoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            applyZoom(enabled, false);
        }
    }

    /**
     * Resizes ratioLayoutParent between the container size and the zoomed size zw by zh, and
     * scrolls to match.
     */
    public void applyZoom(final boolean enabled, boolean animated) {
        if (zoomOption == null) {
            zoomOption = new ZoomOption(containerWidth, containerHeight, getActivity());
        }
        ViewGroup.LayoutParams ratioLayoutParams = views.ratioLayoutParent.getLayoutParams();
        final int startWidth = views.ratioLayoutParent.getMeasuredWidth();
        final int startHeight = views.ratioLayoutParent.getMeasuredHeight();
        final int startScrollX = views.scrollView.getScrollX();
        final int startScrollY = views.scrollView.getScrollY();

        if (enabled) {
            // Crop and zoom are not combined, so crop is removed without animation before zooming.
            applyCrop(false, false);

            // Scroll targets centre the tap: the tap fraction times the zoomed size, minus half
            // the scroll view's right or bottom edge. The result is clamped below at 0 and above
            // at the zoomed size minus that half. With zw 2160, right 1080 and tap x 0.5, the
            // target X is 1080 − 540 = 540.
            final int targetScrollX = (int) Math.min(Math.max(tapPoint.x * zoomOption.zw - views.scrollView.getRight() / 2, 0), zoomOption.zw - views.scrollView.getRight() / 2);
            final int targetScrollY = (int) Math.min(Math.max(tapPoint.y * zoomOption.zh - views.scrollView.getBottom() / 2, 0), zoomOption.zh - views.scrollView.getBottom() / 2);

            // The pre-zoom vertical offset is saved so removing zoom can return to it.
            savedScrollY = startScrollY;
            if (animated) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.LayoutParams params = views.ratioLayoutParent.getLayoutParams();
                        params.width = (int) (startWidth * (1 - interpolatedTime) + zoomOption.zw * interpolatedTime);
                        params.height = (int) (startHeight * (1 - interpolatedTime) + zoomOption.zh * interpolatedTime);
                        views.ratioLayoutParent.setLayoutParams(params);
                        views.scrollView.scrollTo((int) (startScrollX * (1 - interpolatedTime) + targetScrollX * interpolatedTime),
                                (int) (startScrollY * (1 - interpolatedTime) + targetScrollY * interpolatedTime));
                    }
                };
                a.setDuration(100);
                views.ratioLayoutParent.startAnimation(a);
            } else {
                // Without animation, the size is set at once and the scroll is posted to the
                // scroll view so it runs after this call, once the new size has been requested.
                ratioLayoutParams.width = (int) zoomOption.zw;
                ratioLayoutParams.height = (int) zoomOption.zh;
                views.ratioLayoutParent.setLayoutParams(ratioLayoutParams);
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(targetScrollX, targetScrollY);
                    }
                });
            }
        } else {
            if (animated) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.LayoutParams params = views.ratioLayoutParent.getLayoutParams();
                        // Shrinks back to the container size while scrolling X to 0 and Y to the
                        // saved offset.
                        params.width = (int) (startWidth * (1 - interpolatedTime) + containerWidth * interpolatedTime);
                        params.height = (int) (startHeight * (1 - interpolatedTime) + containerHeight * interpolatedTime);
                        views.ratioLayoutParent.setLayoutParams(params);
                        views.scrollView.scrollTo((int) (startScrollX * (1 - interpolatedTime) + 0 * interpolatedTime),
                                (int) (startScrollY * (1 - interpolatedTime) + savedScrollY * interpolatedTime));
                    }
                };
                a.setDuration(100);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At the end, the size returns to wrap-content so the container follows
                        // its content rather than a fixed size.
                        ViewGroup.LayoutParams params = views.ratioLayoutParent.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        views.ratioLayoutParent.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                views.ratioLayoutParent.startAnimation(a);
            } else {
                // Without animation, the size returns to wrap-content and the saved vertical
                // offset is restored through a posted scroll.
                ratioLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                ratioLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                views.ratioLayoutParent.setLayoutParams(ratioLayoutParams);
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(0, savedScrollY);
                    }
                });
            }
        }
    }

    /**
     * Crop counts as applied when any margin of the zoom view is nonzero; applyCrop is what sets
     * those margins in this class.
     */
    public boolean isCropApplied() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.zoomView.getLayoutParams();
        return params.leftMargin != 0 || params.topMargin != 0 || params.rightMargin != 0 || params.bottomMargin != 0;
    }

    /**
     * Zoom counts as applied when ratioLayoutParent's measured size differs from the stored
     * container size in either dimension.
     */
    public boolean isZoomApplied() {
        return views.ratioLayoutParent.getMeasuredWidth() != containerWidth || views.ratioLayoutParent.getMeasuredHeight() != containerHeight;
    }

    /**
     * Reloads the webp image only when the filter actually changes; TextUtils.equals treats two
     * nulls as equal.
     */
    public void setFilterType(String filter) {
        if(TextUtils.equals(filterType, filter)) return;
        filterType = filter;
        loadImage("webp");
    }

    public RAnnotationView getAnnotationView() {
        return views.annotationView;
    }

    /**
     * Applies the reader state only once the page is ready. updateLoadState calls this again with
     * the current state when readiness is reached, so an earlier change still takes effect. Night
     * mode, crop, zoom and filter are applied in that order, and enabling zoom removes crop.
     */
    @Override
    public void onStateChanged(PDFReaderState state) {
        if (isReady()) {
            setNightMode(state.nightmodeEnable);
            setCropEnabled(state.cropEnable);
            setZoomEnabled(state.zoomEnable);
            setFilterType(state.filterType);
        }
    }

}
