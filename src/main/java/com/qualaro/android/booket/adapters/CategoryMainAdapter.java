/*
 * Shows the direct children of one category tree node as list rows. Each row has the child's
 * title, a count line, an icon and a background gradient. The count line is built from the child's
 * subcategory count and books_count, with digits passed through MiscUtils.toPersianDigits. The
 * icon is loaded by Glide from the server base URL, and the gradient is made from the child's two
 * style colours. getView reuses recycled rows through a ViewHolder kept as the view tag. Only
 * freshly inflated rows play a fade-in, delayed more for later positions and tracked per position
 * in animated.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.CategoryTree;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ServerUrls;

public class CategoryMainAdapter extends BaseAdapter {

    /**
     * Node whose children list is the row data; getCount and getChild index category.children
     * directly, so it must be non-null.
     */
    public CategoryTree category;

    /**
     * One flag per child position, set once a row at that position has started its fade-in; its
     * length is fixed at construction.
     */
    public boolean[] animated;

    public CategoryMainAdapter(CategoryTree category) {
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
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    public CategoryTree getChild(int position) {
        return category.children.get(position);
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    private class ViewHolder {
        LinearLayout layoutView;
        TextView titleView;
        TextView childNumberView;
        ImageView imageView;
        ProgressBar progressView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            // A recycled row already carries the holder attached when it was inflated.
            viewHolder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_main_category, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.childNumberView = (TextView) view.findViewById(R.id.childNumber);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            viewHolder.layoutView = (LinearLayout) view.findViewById(R.id.layout);
            viewHolder.progressView = (ProgressBar) view.findViewById(R.id.loading);

            // Typefaces are applied only at inflation because they stay on the views when the row
            // is reused.
            MainApplication.applyBoldTypeface(viewHolder.titleView);
            MainApplication.applyLightTypeface(viewHolder.childNumberView);

            view.setTag(viewHolder);

            // Only newly inflated rows reach this branch, so recycled rows never animate, and each
            // position animates at most once.
            if(!animated[position]) {
                animated[position] = true;
                Animation animation = AnimationUtils.loadAnimation(MainApplication.appContext, R.anim.fade_in);
                // The delay grows by 100 ms per position; for example, position 3 starts its fade
                // 300 ms after the animation starts.
                animation.setStartOffset(100 * position);
                view.startAnimation(animation);
            }
        }

        CategoryTree child = getChild(position);
        if (child != null) {
            viewHolder.titleView.setText(child.title);

            // A leaf child (null or empty children) shows only its book count, e.g. "12 " plus the
            // book label. A child with 3 subcategories instead shows "3 ", the subcategory label,
            // " و ", then "12 " and the book label.
            if(child.children == null || child.children.size() == 0) {
                viewHolder.childNumberView.setText(MiscUtils.toPersianDigits(String.valueOf(child.books_count)) + " " + MainApplication.appContext.getString(R.string.book));
            }
            else {
                viewHolder.childNumberView.setText(MiscUtils.toPersianDigits(String.valueOf(child.children.size())) + " " + MainApplication.appContext.getString(R.string.category_tree_some_child) + " و " +
                        MiscUtils.toPersianDigits((String.valueOf(child.books_count) + " " + MainApplication.appContext.getString(R.string.book))));
            }

            // Final copy so the anonymous listener can reach this row's spinner.
            final ViewHolder captured = viewHolder;
            // The spinner is shown before each load, and only onResourceReady hides it;
            // onLoadFailed leaves it as it is.
            captured.progressView.setVisibility(View.VISIBLE);
            // The icon URL is the base URL, a "/" and the child's style icon path.
            Glide.with(MainApplication.appContext).load(ServerUrls.getBaseUrl() + "/" + child.style.icon)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its normal failure handling
                            // for the target.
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

            // View.setBackground exists from API 16 (JELLY_BEAN); older devices use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.layoutView.setBackground(createGradient(child.style.first_color, child.style.second_color));
            else
                viewHolder.layoutView.setBackgroundDrawable(createGradient(child.style.first_color, child.style.second_color));
        }

        return view;
    }

    /**
     * Builds a rectangle with 3 dp rounded corners and a top-left to bottom-right gradient. color2
     * is first in the array, so it sits at the top-left and color1 at the bottom-right.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private GradientDrawable createGradient(String color1, String color2){
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor(color2), Color.parseColor(color1)});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(MiscUtils.dpToPx(3.0F));
        return drawable;
    }

}
