/*
 * Feeds a list of bookmark annotations to a ListView, with each row showing only the bookmark's
 * page number in Persian digits. A view holder kept in the view's tag lets recycled rows skip
 * inflating and looking up views. Only newly inflated rows get a fade-in, delayed by position, and
 * animatedItems keeps each position from animating more than once.
 */
package com.qualaro.android.booket.pdfreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.util.Arrays;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

    public List<Annotation> bookmarks;
    /**
     * Holds one flag per position, true once that row's fade-in has started.
     */
    public boolean[] animatedItems;

    @Override
    public Object getItem(int position){
        return getBookmark(position);
    }

    public BookmarkAdapter(List<Annotation> bookmarks){
        this.bookmarks = bookmarks;
        // Animation flags are sized to the list at construction, one per bookmark, and grown in
        // getView when the list grows afterwards.
        animatedItems = new boolean[getCount()];
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    public Annotation getBookmark(int position){
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookmarkViewHolder holder;
        if (convertView != null) {
            // A recycled view skips the inflate branch and its animation, so it is only rebound
            // below.
            holder = (BookmarkViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)MainApplication.appContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_bookmark, parent, false);
            holder = new BookmarkViewHolder();
            holder.layout = convertView.findViewById(R.id.layout);
            holder.pageIndexView = convertView.findViewById(R.id.pageIndex);
            MainApplication.applyLightTypeface(holder.pageIndexView);
            convertView.setTag(holder);

            // Extends the flag array to the current count before indexing it. For example, with 2
            // flags and position 3 on a list of 4, the array is copied to length 4 with false in
            // the new entries.
            if (position >= animatedItems.length) animatedItems = Arrays.copyOf(animatedItems, getCount());
            if(animatedItems[position] == false) {
                animatedItems[position] = true;
                Animation anim;
                anim = AnimationUtils.loadAnimation(MainApplication.appContext,R.anim.fade_in);
                // Each row waits 100 ms per position before fading in, so position 2 starts 200 ms
                // after position 0.
                anim.setStartOffset(position * 100);
                convertView.startAnimation(anim);
            }
        }

        Annotation bookmark = getBookmark(position);
        if(bookmark != null){
            // page_index is zero-based, so index 9 is shown as page 10 in Persian digits.
            holder.pageIndexView.setText("صفحه " + MiscUtils.intToPersianDigits((bookmark.page_index + 1)));
        }

        return convertView;
    }

    private class BookmarkViewHolder {
        LinearLayout layout;
        TextView pageIndexView;
    }

}
