/*
 * Adapts a list of Book objects for an AdapterView. getView inflates list_item_book when no
 * recycled view is given and keeps its child views in a BookViewHolder set as the view tag. It
 * then binds the cover image, title and author for the position. Rows attach no click handlers of
 * their own.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

public class BookListAdapter extends BaseAdapter {

    public List<Book> books;

    public BookListAdapter(List<Book> books) {
        this.books = books;
    }

    public int getCount() {
        return books.size();
    }

    public Book getBook(int position) {
        return books.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        BookViewHolder holder;
        // Child views are looked up and typefaces applied only when a row is inflated; recycled
        // rows reuse the holder taken from the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) MainApplication
                    .context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_book, parent, false);

            holder = new BookViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            MainApplication.applyBoldTypeface(holder.title);
            MainApplication.applyLightTypeface(holder.author);
            convertView.setTag(holder);
        } else holder = (BookViewHolder) convertView.getTag();

        Book book = getBook(position);
        // A null Book leaves the row showing whatever a recycled view last held.
        if (book != null) {
            // Loads the cover from the server base URL plus the medium_rounded path, with a 100 ms
            // cross-fade. The listener returns false so Glide still sets the image, and it only
            // hides the spinner once the image is ready.
            Glide.with(MainApplication.context).load(ServerUrls.getBaseUrl() + book.front_cover.medium_rounded)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                     boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                   com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        holder.loading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100)).into(holder.cover);
            holder.title.setText(book.title);
            // The author text comes from Book.getAuthor() rather than a field.
            holder.author.setText(book.getAuthor());
        }
        return convertView;
    }

    private class BookViewHolder {
        ImageView cover;
        TextView title, author;
        ProgressBar loading;
    }
}
