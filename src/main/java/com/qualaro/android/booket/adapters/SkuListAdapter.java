/*
 * Shows a list of BazaarProduct entries, each row with the product's title and description taken
 * from its getters. Rows are recycled through a ViewHolder kept as the view tag. Newly inflated
 * rows fade in once per position after a fixed 100 ms delay, tracked in animated.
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
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarProduct;

import java.util.List;

public class SkuListAdapter extends BaseAdapter {

    public List<BazaarProduct> skus;

    /**
     * One flag per product, sized from the list at construction and set once a row at that
     * position has started its fade-in.
     */
    public boolean[] animated;

    public SkuListAdapter(List<BazaarProduct> skus) {
        this.skus = skus;
        this.animated = new boolean[getCount()];
    }

    @Override
    public int getCount() {
        return skus.size();
    }

    @Override
    public Object getItem(int position) {
        return getSku(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public BazaarProduct getSku(int position) {
        return skus.get(position);
    }

    private class ViewHolder {
        TextView titleView;
        TextView descriptionView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_sku, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);

            MainApplication.applyBoldTypeface(viewHolder.titleView);
            MainApplication.applyLightTypeface(viewHolder.descriptionView);

            view.setTag(viewHolder);

            // Only freshly inflated rows reach this check, so recycled rows never animate. Every
            // row uses the same 100 ms delay rather than one that grows with position.
            if(!animated[position]) {
                animated[position] = true;
                Animation animation = AnimationUtils.loadAnimation(MainApplication.appContext, R.anim.fade_in);
                animation.setStartOffset(100);
                view.startAnimation(animation);
            }
        }

        BazaarProduct sku = getSku(position);
        // For a null entry the row keeps whatever text its recycled views last held.
        if (sku != null) {
            viewHolder.titleView.setText(sku.getTitle());
            viewHolder.descriptionView.setText(sku.getDescription());
        }

        return view;
    }

}
