/*
 * Lists the direct children of a category node as text-only rows. Each row shows the child's title
 * and a count line built from its subcategory count and books_count, with digits passed through
 * MiscUtils.toPersianDigits. Rows are recycled through a ViewHolder kept as the view tag. Newly
 * inflated rows fade in once per position with a fixed 100 ms delay.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.CategoryTree;
import com.qualaro.android.booket.utilities.MiscUtils;

public class SubCategoryAdapter extends BaseAdapter {

    /**
     * Node whose children list is the row data; getCount and getChild index category.children
     * directly.
     */
    public CategoryTree category;

    /**
     * One flag per child position, set once a row at that position has started its fade-in; its
     * length is fixed at construction.
     */
    public boolean[] animated;

    public SubCategoryAdapter(CategoryTree category) {
        this.category = category;
        // Sized after category is assigned, because getCount reads category.children.
        this.animated = new boolean[getCount()];
    }

    @Override
    public int getCount() {
        return category.children.size();
    }

    @Override
    public Object getItem(int position) {
        return getChild(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public CategoryTree getChild(int position) {
        return category.children.get(position);
    }

    private class ViewHolder {
        TextView titleView;
        TextView childNumberView;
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
            view = inflater.inflate(R.layout.list_item_sub_category, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.childNumberView = (TextView) view.findViewById(R.id.childNumber);

            MainApplication.applyBoldTypeface(viewHolder.titleView);
            MainApplication.applyLightTypeface(viewHolder.childNumberView);

            view.setTag(viewHolder);

            // Only freshly inflated rows reach this check, so recycled rows never animate. Every
            // row uses the same 100 ms delay.
            if(!animated[position]) {
                animated[position] = true;
                Animation animation = AnimationUtils.loadAnimation(MainApplication.appContext, R.anim.fade_in);
                animation.setStartOffset(100);
                view.startAnimation(animation);
            }
        }

        CategoryTree child = getChild(position);
        if (child != null) {
            viewHolder.titleView.setText(child.title);

            // A leaf child (null or empty children) shows only its book count, e.g. "7 " plus the
            // book label. A child with 2 subcategories and 7 books shows "2 ", the subcategory
            // label, " و ", then "7 " and the book label.
            if(child.children == null || child.children.size() == 0) {
                viewHolder.childNumberView.setText(MiscUtils.toPersianDigits(String.valueOf(child.books_count)) + " " + MainApplication.appContext.getString(R.string.book));
            }
            else {
                viewHolder.childNumberView.setText(MiscUtils.toPersianDigits(String.valueOf(child.children.size())) + " " + MainApplication.appContext.getString(R.string.category_tree_some_child) + " و " +
                        MiscUtils.toPersianDigits((String.valueOf(child.books_count) + " " + MainApplication.appContext.getString(R.string.book))));
            }

        }

        return view;
    }

}
