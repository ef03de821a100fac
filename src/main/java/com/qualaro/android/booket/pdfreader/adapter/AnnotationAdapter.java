/*
 * Feeds a list of markup annotations to a ListView, one row per annotation showing a rounded
 * background in the annotation's color, a type icon, the text and a page number in Persian digits.
 * Rows are recycled through a view holder kept in the view's tag. Only newly inflated rows fade
 * in, each delayed by its position, and animatedItems stops any position from fading in twice. The
 * adapter reads the list it was given directly rather than a copy of it.
 */
package com.qualaro.android.booket.pdfreader.adapter;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.util.Arrays;
import java.util.List;

public class AnnotationAdapter extends BaseAdapter {

    public List<Annotation> annotations;
    /**
     * Holds one flag per position, set to true once the row at that position has started its
     * fade-in.
     */
    public boolean[] animatedItems;

    @Override
    public Object getItem(int position){
        return getAnnotation(position);
    }

    public AnnotationAdapter(List<Annotation> annotations){
        this.annotations = annotations;
        // One animation flag per item, sized when the adapter is built and grown in getView when
        // the list grows afterwards.
        animatedItems = new boolean[getCount()];
    }

    @Override
    public int getCount() {
        return annotations.size();
    }

    public Annotation getAnnotation(int position){
        return annotations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AnnotationViewHolder holder;
        if (convertView != null) {
            // Recycled rows skip the inflate branch, including its animation, so a reused view
            // never fades in again.
            holder = (AnnotationViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)MainApplication.appContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_annotation, parent, false);
            holder = new AnnotationViewHolder();
            holder.layout = convertView.findViewById(R.id.layout);
            holder.iconView = convertView.findViewById(R.id.image);
            holder.titleView = convertView.findViewById(R.id.title);
            holder.pageIndexView = convertView.findViewById(R.id.pageIndex);
            MainApplication.applyBoldTypeface(holder.titleView);
            MainApplication.applyLightTypeface(holder.pageIndexView);
            convertView.setTag(holder);

            // Grows the flags when the list has grown since construction. For example, if the
            // adapter was built with 3 items and the list now holds 5, position 4 copies the array
            // to length 5, and the new entries start false.
            if (position >= animatedItems.length) animatedItems = Arrays.copyOf(animatedItems, getCount());
            if(animatedItems[position] == false) {
                animatedItems[position] = true;
                Animation anim;
                anim = AnimationUtils.loadAnimation(MainApplication.appContext,R.anim.fade_in);
                // Staggers the fade-in by 100 ms per position. Position 4 starts 400 ms late, so
                // the first rows appear one after another.
                anim.setStartOffset(position * 100);
                convertView.startAnimation(anim);
            }
        }

        Annotation annotation = getAnnotation(position);
        // A type other than highlight, underline or shape sets no icon, so the row keeps the icon
        // its recycled view had. Null text shows the empty-annotation string. page_index is
        // zero-based, so index 0 is labelled page 1.
        if(annotation != null){
            // Background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.layout.setBackground(createBackground(annotation.color));
            else
                holder.layout.setBackgroundDrawable(createBackground(annotation.color));
            // Icon
            if(annotation.type.equals("highlight"))
                holder.iconView.setImageResource(R.drawable.highlight);
            else if(annotation.type.equals("underline"))
                holder.iconView.setImageResource(R.drawable.underline);
            else if(annotation.type.equals("shape"))
                holder.iconView.setImageResource(R.drawable.note);
            // Title
            String title = (annotation.text!=null) ?
                    annotation.text : MainApplication.appContext.getString(R.string.empty_annotation_text);
            holder.titleView.setText(title);
            // Page number
            holder.pageIndexView.setText("صفحه " + MiscUtils.intToPersianDigits((annotation.page_index + 1)));
        }

        return convertView;
    }

    private class AnnotationViewHolder {
        LinearLayout layout;
        ImageView iconView;
        TextView titleView;
        TextView pageIndexView;
    }

    private GradientDrawable createBackground(String color){
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Color.parseColor throws for a color string it cannot parse, which aborts getView for
        // that row.
        shape.setColor(Color.parseColor(color));
        // The 3 dp corner radius is converted to pixels for the current screen density.
        shape.setCornerRadius(MiscUtils.dpToPx(3.0F));
        return shape;
    }

}
