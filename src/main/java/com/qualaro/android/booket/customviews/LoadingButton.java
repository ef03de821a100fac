/*
 * A button-like layout whose label can be swapped for a progress bar while work runs. The
 * constructor reads colors, label, size and style from XML attributes and inflates the child
 * layout into itself. onFinishInflate then looks up the child views and applies the background and
 * text color state lists, so setText, setTextSelector and setState need it to have run first.
 * Pressed states use a darkened color and disabled states a fixed translucent color. setState
 * switches visibility on the main thread and sets the flag that gates later setOnClickListener
 * calls.
 */
package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.Styleables;
import com.qualaro.android.booket.utilities.avloadingindicatorview.AVLoadingIndicatorView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class LoadingButton extends RelativeLayout
{
    public static enum BackgroundStyle { Solid, Border, None;

        /**
         * 0 maps to Solid, 1 to Border, and any other index to None; the styleType default of 0
         * therefore gives Solid.
         */
        public static BackgroundStyle fromIndex(int i)
        {
            if(i == 0) return Solid;
            if(i == 1) return Border;
            else return None;
        }};
    public static enum LoadingState { Normal, Loading };

    Context context;

    int primaryColor;
    int secondaryColor;
    String text;
    int textSize;
    BackgroundStyle backgroundStyle;

    /**
     * Holds child views looked up once in onFinishInflate; the holder is null until then.
     */
    class ViewHolder
    {
        TextView textView;
        AVLoadingIndicatorView loadingIndicator;
        CircularProgressBar progressBar;
    }

    ViewHolder viewHolder;

    /**
     * Read only by setOnClickListener; setState flips it.
     */
    boolean clickable = true;
    LoadingState state = LoadingState.Normal;

    public LoadingButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        inflateLayout();
    }

    private void readAttributes(AttributeSet attrs)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.LoadingButtonStyleables.LoadingButton);
        // Black and white are used when the colors are absent from XML; the label may be null if
        // not set.
        this.primaryColor = attributes.getColor(R.styleable.LoadingButton_primaryColor, Color.parseColor("#000000"));
        this.secondaryColor = attributes.getColor(R.styleable.LoadingButton_secondaryColor, Color.parseColor("#ffffff"));
        this.text = attributes.getString(R.styleable.LoadingButton_label);
        // Kept in pixels, which is why onFinishInflate sets the text size with COMPLEX_UNIT_PX.
        this.textSize = attributes.getDimensionPixelSize(R.styleable.LoadingButton_labelSize, context.getResources().getDimensionPixelSize(R.dimen.text_size_p3));
        this.backgroundStyle = BackgroundStyle.fromIndex(attributes.getInteger(R.styleable.LoadingButton_styleType, 0));
        // The TypedArray must be recycled only after the last read above.
        attributes.recycle();
    }

    private void inflateLayout()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout, so findViewById on this finds them.
        inflater.inflate(R.layout.layout_loading_button, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        viewHolder = new ViewHolder();
        viewHolder.textView = (TextView) findViewById(R.id.textView);
        viewHolder.loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aVLoadingIndicatorViewLoading);
        viewHolder.progressBar = (CircularProgressBar) findViewById(R.id.smoothProgressBarLoading);

        viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        viewHolder.textView.setText(text);
        applyBackground(primaryColor, backgroundStyle);

        // Solid draws text in secondaryColor over a filled shape with a white indicator; Border
        // and None draw text and indicator in primaryColor.
        if(backgroundStyle == BackgroundStyle.Solid)
        {
            MainApplication.applyBoldTypeface(viewHolder.textView);
            setTextSelector(secondaryColor);
            viewHolder.loadingIndicator.setIndicatorColor(Color.WHITE);
        }
        else if(backgroundStyle == BackgroundStyle.Border)
        {
            MainApplication.applyBoldTypeface(viewHolder.textView);
            setTextSelector(primaryColor);
            viewHolder.loadingIndicator.setIndicatorColor(primaryColor);
        }
        else
        {
            MainApplication.applyBoldTypeface(viewHolder.textView);
            setTextSelector(primaryColor);
            viewHolder.loadingIndicator.setIndicatorColor(primaryColor);
        }
    }

    public void setText(String text)
    {
        this.text = text;
        viewHolder.textView.setText(text);
    }

    public void applyBackground(int color, BackgroundStyle style)
    {
        // A StateListDrawable picks the first entry whose states match, so disabled comes first,
        // pressed next and the empty catch-all last; moving the empty set up would hide the other
        // two.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, createShape(Color.parseColor("#11000000"), style)); // disabled
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, createShape(darkenColor(color), style)); // pressed
        stateListDrawable.addState(new int[]{}, createShape(color, style)); // default

        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            this.setBackground(stateListDrawable);
        }
        else
        {
            this.setBackgroundDrawable(stateListDrawable);
        }
    }

    public void setTextSelector(int color)
    {
        // Uses the same first-match order as applyBackground: disabled, then pressed, then normal.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_pressed}, //pressed
                        new int[]{} //normal
                },
                new int[]
                        {
                                Color.parseColor("#11000000"), //disabled
                                darkenColor(color), //pressed
                                color //normal
                        }
        );
        viewHolder.textView.setTextColor(colorStateList);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // While loading, a listener passed here is dropped; a listener set earlier stays attached.
        if(clickable)
        {
            super.setOnClickListener(l);
        }
    }

    private GradientDrawable createShape(int color, BackgroundStyle style)
    {
        // None yields a GradientDrawable with no fill or stroke, so nothing is drawn for any
        // state.
        if(style == BackgroundStyle.None) return new GradientDrawable();

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Solid fills the 3dp-rounded rectangle; Border draws only a 1dp outline in the color.
        shape.setCornerRadius(dpToPx(3));
        if(style == BackgroundStyle.Solid) shape.setColor(color);
        else if(style == BackgroundStyle.Border) shape.setStroke(dpToPx(1), color);
        return shape;
    }

    private int darkenColor(int color)
    {
        // Scales HSV brightness to 40 percent; for example, a value of 1.0 becomes 0.4 while hue
        // and saturation stay. The result is rebuilt as an opaque color, so any alpha in the input
        // is lost.
        float hsv[] = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsv[2] *= 0.4f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setState(final LoadingState state)
    {
        // The view changes are posted to the main thread, but the state field below is set at
        // once, so it may lead the visible state for a moment.
        MainApplication.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (state)
                {
                    case Loading:
                        // Loading shows progressBar; loadingIndicator is never shown here, only
                        // colored in onFinishInflate.
                        viewHolder.textView.setVisibility(GONE);
                        viewHolder.progressBar.setVisibility(VISIBLE);
                        clickable = false;
                        break;

                    default:
                        viewHolder.textView.setVisibility(VISIBLE);
                        viewHolder.progressBar.setVisibility(GONE);
                        clickable = true;
                        break;
                }
            }
        });

        this.state = state;
    }

}
