/*
 * Draws a round colour swatch for the annotation palette: the colour becomes an oval background on
 * an inner view, and a separate border view is shown while selected. setColor and setSelected
 * update both the fields and the views, and the saved instance state keeps both so a restore can
 * redraw them.
 */
package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaro.android.booket.R;

public class RPanelColor extends RelativeLayout
{
    private ColorViews views;
    private Context context;
    /**
     * Packed ARGB int; white until setColor is called.
     */
    private int color = Color.WHITE;
    private boolean selected;

    public RPanelColor(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        inflateLayout(context);
    }

    private void inflateLayout(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_r_panel_color, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        views = new ColorViews();
        views.border = findViewById(R.id.border);
        views.colorView = findViewById(R.id.color);
    }

    /**
     * Parses the string with Color.parseColor, which throws IllegalArgumentException for text it
     * cannot read, then uses setBackground from API 16 on and setBackgroundDrawable before it.
     */
    public void setColor(String color)
    {
        this.color = Color.parseColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            views.colorView.setBackground(createCircleDrawable(this.color));
        else
            views.colorView.setBackgroundDrawable(createCircleDrawable(this.color));
    }

    /**
     * Does not call the superclass, so selection shows only through the border view and the stored
     * flag.
     */
    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        if (selected)
        {
            views.border.setVisibility(View.VISIBLE);
        }
        else
        {
            views.border.setVisibility(View.GONE);
        }
    }

    private GradientDrawable createCircleDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setCornerRadius(10000);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Saves color and selected beside the superclass state under fixed keys read back on restore.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable("superState", superState);

        state.putInt("color", color);
        state.putBoolean("selected", selected);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superState");
            color = bundle.getInt("color");
            // The border visibility and the background drawable are reapplied from the restored
            // fields.
            views.colorView.setBackground(createCircleDrawable(color));
            setSelected(bundle.getBoolean("selected"));
            invalidate();
            state = superState;
        }

        super.onRestoreInstanceState(state);
    }

    class ColorViews
    {
        TextView border;
        TextView colorView;
    }
}
