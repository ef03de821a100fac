/*
 * Lists search results as rows, each with a cover, title, author and a body made from highlighted
 * preview snippets. Taps go to one of two actions. The cover and title always open BookActivity.
 * The body and the whole row open the PDF reader in preview mode with the search query when
 * BookDialogUtils.hasSucceededEBook returns true, and BookActivity otherwise. A long press on the
 * cover shows a book dialog through BookDialogUtils. Rows are recycled through a ViewHolder kept
 * as the view tag, and each click handler reads the row position from its view's tag, which is set
 * again on every bind.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.SearchResult;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    /**
     * Used as the Context for launching intents and as the Activity for dialogs.
     */
    public android.support.v7.app.AppCompatActivity activity;
    /**
     * Backing list; getCount, getResult and the click handlers index it directly.
     */
    public List<SearchResult> results;
    /**
     * Passed to the reader as the search term when a result opens in preview.
     */
    public String searchQuery;

    public SearchResultAdapter(android.support.v7.app.AppCompatActivity activity, List<SearchResult> results, String searchQuery) {
        this.activity = activity;
        this.results = results;
        this.searchQuery = searchQuery;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return getResult(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public SearchResult getResult(int position) {
        return results.get(position);
    }

    private class ViewHolder {
        LinearLayout layoutView;
        ImageView imageView;
        TextView titleView;
        TextView authorView;
        TextView bodyView;
        ProgressBar progressView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_search_result, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.layoutView = (LinearLayout) view.findViewById(R.id.layout);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.authorView = (TextView) view.findViewById(R.id.author);
            viewHolder.bodyView = (TextView) view.findViewById(R.id.text);
            viewHolder.progressView = (ProgressBar) view.findViewById(R.id.loading);

            // Typefaces are applied only at inflation because they stay on the views when the row
            // is reused.
            MainApplication.applyBoldTypeface(viewHolder.titleView);
            MainApplication.applyLightTypeface(viewHolder.authorView);
            MainApplication.applyLightTypeface(viewHolder.bodyView);

            view.setTag(viewHolder);
        }

        SearchResult result = getResult(position);
        if(result != null){

            // Final copy so the anonymous listener can reach this row's spinner.
            final ViewHolder captured = viewHolder;
            // The cover path is appended directly with no separator, unlike the category icon URL;
            // the spinner shows until the cover has loaded or failed.
            viewHolder.progressView.setVisibility(View.VISIBLE);
            Glide.with(MainApplication.appContext).load(ServerUrls.getBaseUrl() + result.data.front_cover.medium_rounded)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Failure hides the spinner as well, so a missing cover does not leave
                            // it spinning.
                            captured.progressView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            captured.progressView.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(viewHolder.imageView);

            viewHolder.titleView.setText(result.data.title);
            viewHolder.authorView.setText(result.data.getAuthor());
            // Join up to 10 previews, turning <em> search hits into highlighted bold text
            String body = "";
            // At most the first 10 previews are used. Three previews give "p0<br>p1<br>p2"; an
            // empty array leaves the body empty.
            for(int i = 0; i < Math.min(result.previews.length, 10); i++){
                // For example "a <em>x</em> b" becomes "a <font color='#f05e22'><b>x</b></font>
                // b", which Html.fromHtml renders as coloured bold text.
                String current = result.previews[i].replace("<em>", "<font color='#f05e22'><b>").replace("</em>", "</b></font>");
                // The break is skipped after the last snippet used, so the body has no trailing
                // line break.
                if(i != Math.min(result.previews.length, 10) - 1)
                    body += current + "<br>";
                else
                    body += current;
            }

            // The flags overload of Html.fromHtml exists from API 24 (N); older devices use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                viewHolder.bodyView.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
            else
                viewHolder.bodyView.setText(Html.fromHtml(body));

            // Storing the position on the view lets the shared-style handler find the current
            // result even after the row is recycled and rebound.
            viewHolder.imageView.setTag(position);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    Book book = results.get(pos).data;
                    openBook(book);
                }
            });

            // Reads the captured position instead of the tag; each bind installs a new listener,
            // so it matches the current row.
            viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Logs a "cuteBook" selection under the activity's screen name before showing
                    // the dialog.
                    EventTracker.logSelectContent("cuteBook", EventTracker.getScreenName(activity));
                    BookDialogUtils.showCuteBookDialog(activity, results.get(position).data);
                    return true;
                }
            });

            viewHolder.titleView.setTag(position);
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    Book book = results.get(pos).data;
                    openBook(book);
                }
            });

            // The body and the whole row share openBookOrPreview, while the cover and title always
            // open the book page.
            viewHolder.bodyView.setTag(position);
            viewHolder.bodyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    Book book = results.get(pos).data;
                    openBookOrPreview(book);
                }
            });

            viewHolder.layoutView.setTag(position);
            viewHolder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    Book book = results.get(pos).data;
                    openBookOrPreview(book);
                }
            });
        }

        return view;
    }

    /**
     * Logs a "book" selection and starts BookActivity with the token under "bookToken" and the
     * Book object under "lazyBook". Passing Book through putExtra compiles only because Book is
     * Parcelable or Serializable.
     */
    public void openBook(Book book) {
        EventTracker.logSelectContent("book", EventTracker.getScreenName(activity));
        Intent intent = new Intent(activity, BookActivity.class);
        intent.putExtra("bookToken", book.token);
        intent.putExtra("lazyBook", book);
        activity.startActivity(intent);
    }

    /**
     * Falls back to the book page unless hasSucceededEBook returns true for this book.
     */
    public void openBookOrPreview(Book book) {
        if(!BookDialogUtils.hasSucceededEBook(book))
            openBook(book);
        else{
            // Logs a "searchResult" selection.
            EventTracker.logSelectContent("searchResult", EventTracker.getScreenName(activity));
            // Opens the reader for this book in Preview mode and passes searchQuery as its search
            // term.
            PDFReaderManager.getInstance().openReader(activity, new PDFReaderOptions()
                    .setBookToken(book.token)
                    .setType(PDFReaderOptions.Type.Preview)
                    .setSearch(searchQuery));
        }
    }

}
