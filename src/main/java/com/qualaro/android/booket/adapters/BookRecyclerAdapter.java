/*
 * Binds a list of books into a RecyclerView. onCreateViewHolder inflates list_item_book_r, and
 * BookRowHolder looks up its views once; onBindViewHolder then fills the cover, title and author
 * and attaches tap and long-press handlers. A non-zero textColor given at construction recolours
 * both title and author. Each item view carries its position as a tag, which the handlers use to
 * pick the book from the shared books list. Taps open BookActivity and long presses open a book
 * dialog, and both are logged through EventTracker under the hosting activity's screen name.
 */
package com.qualaro.android.booket.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

public class BookRecyclerAdapter extends RecyclerView.Adapter {
    public AppCompatActivity activity;
    public List<Book> books;
    /**
     * Zero means keep the colours from the layout; any other value is applied to both the title
     * and the author on every bind.
     */
    public int textColor;
    public boolean compactMode;

    public BookRecyclerAdapter(AppCompatActivity activity, List<Book> books, int textColor, boolean compactMode) {
        this.activity = activity;
        this.books = books;
        this.textColor = textColor;
        this.compactMode = compactMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_book_r, parent, false);
        return new BookRowHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BookRowHolder row = (BookRowHolder) holder;

        Book book = books.get(position);
        if (book != null) {
            // The cover URL joins the server base URL and the medium_rounded path. The listener
            // returns false so Glide still shows the image, and it only hides the row's spinner
            // once the image is ready.
            Glide.with(MainApplication.context)
                .load(ServerUrls.getBaseUrl() + book.front_cover.medium_rounded)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100))
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        row.loading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(row.cover);

            row.title.setText(book.title);
            row.author.setText(book.getAuthor());

            // Because 0 is treated as unset, fully transparent black (0x00000000) cannot be chosen
            // as a text colour.
            if (textColor != 0) {
                row.title.setTextColor(textColor);
                row.author.setTextColor(textColor);
            }
        }
        // The tag and listeners are set even when the book is null. They are rebound on every
        // bind, so a recycled view always reports the position it was last bound to.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.logSelectContent("book", EventTracker.getScreenName(activity));

                int index = (int) view.getTag();
                // Passes both the token and the whole Book object, under the lazyBook extra.
                activity.startActivity(new Intent(activity, BookActivity.class).putExtra("bookToken", books.get(index).token).putExtra("lazyBook", books.get(index)));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EventTracker.logSelectContent("cuteBook", EventTracker.getScreenName(activity));

                int index = (int) view.getTag();
                BookDialogUtils.showCuteBookDialog(activity, books.get(index));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Typefaces are applied once when the holder is created, not on each bind.
     */
    private class BookRowHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title, author;
        ProgressBar loading;

        public BookRowHolder(View itemLayoutView) {
            super(itemLayoutView);
            cover = (ImageView) itemLayoutView.findViewById(R.id.image);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            author = (TextView) itemLayoutView.findViewById(R.id.author);
            loading = (ProgressBar) itemLayoutView.findViewById(R.id.loading);

            MainApplication.applyBoldTypeface(title);
            MainApplication.applyLightTypeface(author);
        }
    }
}
