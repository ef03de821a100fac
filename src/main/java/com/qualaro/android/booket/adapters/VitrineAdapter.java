/*
 * Binds a list of Vitrine items to rows that each hold a VitrineLayout, tagging each row with a
 * ViewHolder so recycled rows skip the findViewById lookup. The first time a position gets a
 * freshly inflated row, that row fades in. Each later position is delayed a little more, so rows
 * appear in a cascade.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.VitrineLayout;
import com.qualaro.android.booket.modules.vitrine.Vitrine;

import java.util.List;

public class VitrineAdapter extends BaseAdapter {

    public android.support.v7.app.AppCompatActivity activity;
    public List<Vitrine> vitrines;
    public boolean compact;
    /**
     * One flag per position, sized from the list at construction; it becomes true once that
     * position's fade-in has started.
     */
    public boolean[] animated;

    public VitrineAdapter(android.support.v7.app.AppCompatActivity activity, List<Vitrine> vitrines, boolean compact) {
        this.activity = activity;
        this.vitrines = vitrines;
        this.compact = compact;
        animated = new boolean[getCount()];
    }


    @Override
    public int getCount() {
        return vitrines.size();
    }

    @Override
    public Object getItem(int i) {
        return getVitrine(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public Vitrine getVitrine (int i){
        return vitrines.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if (view != null)
            viewHolder = (ViewHolder) view.getTag();
        else {
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_vitrine, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.layout = (VitrineLayout) view.findViewById(R.id.storePreviewLayout);

            view.setTag(viewHolder);

            // Only fresh inflations animate, and each position does so at most once, so scrolling
            // back over rows does not replay the fade.
            if (!animated[position]) {
                animated[position] = true;

                Animation animation = AnimationUtils.loadAnimation(MainApplication.appContext, R.anim.fade_in);
                // The delay grows by 100 ms per position, so position 3 starts after 300 ms.
                animation.setStartOffset(position * 100);
                view.startAnimation(animation);
            }
        }

        Vitrine vitrine = getVitrine(position);
        // The final flag is true only for the last position, for example position 4 of 5 items.
        if (vitrine != null)
            viewHolder.layout.bind(activity, vitrine, compact, position == getCount() - 1);

        return view;
    }

    private class ViewHolder {
        VitrineLayout layout;
    }
}
