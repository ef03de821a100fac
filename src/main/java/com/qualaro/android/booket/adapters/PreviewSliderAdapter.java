/*
 * Binds each page of an EBook to a RecyclerView slide. For each page it starts two loads side by
 * side: the page's text and word data through PDFReaderManager, and its JPEG image through Glide.
 * Each finished part reports to markPartLoaded, which hides the spinner and fires the
 * PageReadyListener only once both parts have arrived for that holder. pageHolders keeps the last
 * holder bound to each page so a newly bound holder can inherit the selected word. A failure in
 * either load restarts loadPage as a whole, limited by a retry counter kept per holder.
 */
package com.qualaro.android.booket.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.api.EBookPageRequest;
import com.qualaro.android.booket.pdfreader.customviews.RAnnotationView;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.ArrayList;
import java.util.List;

public class PreviewSliderAdapter extends RecyclerView.Adapter {

    /**
     * Receives the page index and holder once both the text and the image of that page have loaded
     * into the holder.
     */
    public static interface PageReadyListener {
        void onPageReady(int position, PageViewHolder holder);
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Page index the holder currently shows; load callbacks compare it with the index they
         * captured.
         */
        public int position;
        /**
         * -1 means no word is selected; the value is handed to the annotation view after the text
         * loads.
         */
        public int selectedWordIndex = -1;
        public int wordCount;
        public int retryCount;
        public ImageView imageView;
        public RAnnotationView annotationView;
        public ProgressBar progressBar;
        public EBookPage page;
        /**
         * textLoaded and imageLoaded are cleared at the start of each loadPage and set by
         * markPartLoaded.
         */
        public boolean textLoaded;
        public boolean imageLoaded;

        public PageViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image);
            annotationView = (RAnnotationView) v.findViewById(R.id.annotationView);
            progressBar = (ProgressBar) v.findViewById(R.id.loading);
        }
    }

    public EBook book;
    public PageReadyListener listener;
    /**
     * One slot per page holding the last holder bound there; a later bind copies its selection
     * state while that holder still shows the page.
     */
    public List<PageViewHolder> pageHolders;

    public PreviewSliderAdapter(EBook book) {
        this.book = book;
        pageHolders = new ArrayList<>();
        // Fills with nulls so set(position) works for every page index. A null page list, as in
        // getItemCount, gives none.
        if(book.pages != null)
            for(EBookPage page : book.pages)
                pageHolders.add(null);
    }

    public void setListener(PageReadyListener listener){
        this.listener = listener;
    }

    /**
     * Inflates one slide; the PageViewHolder constructor looks up its image, annotation and
     * progress views.
     */
    public PageViewHolder createPageHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_shetab_slider, parent, false);
        PageViewHolder holder = new PageViewHolder(v);

        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPageHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PageViewHolder pageHolder = (PageViewHolder) holder;
        Log.v("shetabSliderAdapter", position + "");
        // Each bind starts with a fresh retry budget.
        pageHolder.retryCount = 0;
        loadPage(pageHolder, position);
    }

    /**
     * Reruns the load each time a holder is attached to the window again, using the position stored in loadPage.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        PageViewHolder pageHolder = (PageViewHolder) holder;
        if(pageHolder == null)
            return;
        // retryCount is not reset here, so a reattached holder continues with the budget left from
        // its last bind.
        loadPage(pageHolder, pageHolder.position);
    }

    /**
     * position must be a valid index into both book.pages and pageHolders.
     */
    public void loadPage(final PageViewHolder holder, final int position) {
        if(pageHolders.get(position) == null || pageHolders.get(position).position != position) {
            // A holder now showing another page keeps no selection for this one.
            holder.selectedWordIndex = -1;
        }
        else {
            // Carries the selection from the last holder so the new one shows the same selected
            // word.
            holder.selectedWordIndex = pageHolders.get(position).selectedWordIndex;
            holder.wordCount = pageHolders.get(position).wordCount;
        }
        // Recorded before the requests go out, so the next holder bound to this page finds this
        // one.
        pageHolders.set(position, holder);
        // Set before the loads start, so the text callback can recognise its own page.
        holder.position = position;
        // Both flags are cleared so markPartLoaded waits for a fresh text and a fresh image.
        holder.imageLoaded = false;
        holder.textLoaded = false;
        final EBookPage page = book.pages.get(position);
        PDFReaderManager.getInstance().loadPage(book.token, position,
                new EBookPageRequest.EBookPageListener(){

                    @Override
                    public void onPageResult(ResultHolder result, EBookPage loadedPage) {
                        // A holder since bound to another page ignores this page's reply.
                        if(holder.position != position)
                            return;
                        if(result.success){
                            holder.annotationView.setBook(book.token, loadedPage);
                            // The selection inherited in loadPage is applied only once the page's
                            // words are available.
                            holder.annotationView.setSelectedWordIndex(holder.selectedWordIndex);
                            holder.page = loadedPage;
                            // wordCount is taken from the loaded page and later copied to the next
                            // holder bound to this page.
                            holder.wordCount = loadedPage.words.size();
                            // Part 0 marks the text as done.
                            markPartLoaded(0, holder, position);
                        }
                        else{
                            // Text and image failures share one counter and each retry restarts
                            // both loads; the counter is reset on each bind, so a bound page gets
                            // at most 4 retries.
                            holder.retryCount++;
                            if(holder.retryCount < 5)
                                loadPage(holder, position);
                        }
                    }

                });

        // Shown on every attempt, including retries; only markPartLoaded hides it.
        holder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(MainApplication.appContext)
                .load(ServerUrls.getApiBaseUrl() + page.image.jpeg)
                .apply(new RequestOptions().override((int)page.info.width, (int)page.info.height))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.retryCount++;
                        if(holder.retryCount < 5)
                            loadPage(holder, position);
                        // Returning false lets Glide pass the failure on to the ImageView target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Part 1 marks the image as done.
                        markPartLoaded(1, holder, position);
                        return false;
                    }
                })
                .into(holder.imageView);
    }

    // part 0: page text loaded, part 1: page image loaded
    public synchronized void markPartLoaded(int part, PageViewHolder holder, int position) {
        if(part == 0)
            holder.textLoaded = true;
        if(part == 1)
            holder.imageLoaded = true;
        // Whichever part arrives second triggers completion. For example, if the image arrives
        // first, only imageLoaded is set; the later text result completes the page.
        if(holder.textLoaded && holder.imageLoaded) {
            if(holder.progressBar != null)
                holder.progressBar.setVisibility(View.GONE);
            if(listener != null) {
                listener.onPageReady(position, holder);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null page list gives an empty slider rather than an exception.
        if (book.pages == null) {
            return 0;
        } else {
            return book.pages.size();
        }
    }
}
