/*
 * Binds a list of Post objects to rows inflated from list_item_post, showing each author's first
 * and last name and the post body. Each row keeps a ViewHolder in its tag, so a recycled row is
 * filled again without looking up its views.
 */
package com.qualaro.android.booket.paragraph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.paragraph.model.Post;

import java.util.List;

/**
 * List adapter showing the author's name and the body of each post.
 */
public class PostAdapter extends BaseAdapter {

    /**
     * The adapter keeps the caller's list itself rather than a copy, so getCount and getPost read
     * whatever the caller has put in it.
     */
    public List<Post> posts;

    public PostAdapter(List<Post> posts) {
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return getPost(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public Post getPost(int position) {
        return posts.get(position);
    }

    private class ViewHolder {
        TextView authorView;
        TextView bodyView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag, so its text views are reused
        // as they are.
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            // Rows are inflated with the application context, and the typefaces are applied only
            // here, when a row is first created, because a recycled row keeps them.
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_post, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.authorView = (TextView) view.findViewById(R.id.author);
            viewHolder.bodyView = (TextView) view.findViewById(R.id.body);

            MainApplication.applyBoldTypeface(viewHolder.authorView);
            MainApplication.applyLightTypeface(viewHolder.bodyView);

            view.setTag(viewHolder);
        }

        // The name is the first name, a space and the last name; for example, "Ann" and "Lee" give
        // "Ann Lee". A recycled row always has both texts set again, so no stale name or body is
        // left from an earlier post.
        Post post = getPost(position);
        // A post without an author shows an empty name.
        if (post.author != null && post.author.user != null)
            viewHolder.authorView.setText(post.author.user.firstname + " " + post.author.user.lastname);
        else
            viewHolder.authorView.setText("");
        viewHolder.bodyView.setText(post.body);

        return view;
    }
}
