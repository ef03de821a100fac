/*
 * Shows a vertical list of key/value rows, each inflated from one of three row layouts chosen by
 * LayoutType. Entries and their optional click listeners sit in two parallel lists that share an
 * index. Every add rebuilds all rows from scratch, and so does any type or max-lines change made
 * while entries exist. Rows alternate between a parsed tint color and white, starting with the
 * tint. In the Vertical layout each row also gets a bottom margin, which is cleared on the last
 * row.
 */
package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

import java.util.ArrayList;
import java.util.List;

public class KeyValueView extends LinearLayout
{
    /**
     * Picks the row layout file and the typefaces used in createRow; only Vertical also gets
     * per-row bottom margins.
     */
    public static enum LayoutType
    {
        Horizontal, Vertical, Vertical2
    }

    /**
     * Parallel to clickListeners: index i of both lists describes row i, and each add appends to
     * both so they stay the same length.
     */
    private List<Pair<String, String>> entries = new ArrayList<>();
    private List<View.OnClickListener> clickListeners = new ArrayList<>();
    private LayoutType layoutType = LayoutType.Horizontal;
    /**
     * Applied to every value TextView when its row is created, so a new value only shows after a
     * rebuild.
     */
    private int valueMaxLines = 1;


    private Context context;

    public KeyValueView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * Rebuilds only when rows exist; with no entries the type is just stored and used by the next
     * addEntry.
     */
    public void setType(LayoutType layoutType)
    {
        this.layoutType = layoutType;
        if(entries.size() > 0)
        {
            rebuildViews();
        }
    }

    public void setValueMaxLines(int maxLines)
    {
        this.valueMaxLines = maxLines;
        if(entries.size() > 0)
        {
            rebuildViews();
        }
    }

    /**
     * Swaps in new empty lists and drops the child views without a rebuild, so the next add starts
     * from row 0 again.
     */
    public void clear()
    {
        entries = new ArrayList<>();
        clickListeners = new ArrayList<>();
        removeAllViews();
    }

    public void addEntry(String key, String value)
    {
        entries.add(new Pair<String, String>(key, value));
        // A null placeholder keeps both lists aligned; rebuildViews skips null listeners.
        clickListeners.add(null);
        rebuildViews();
    }

    public void addEntryWithListener(String key, String value, View.OnClickListener listener)
    {
        entries.add(new Pair<String, String>(key, value));
        clickListeners.add(listener);
        rebuildViews();
    }


    private void init(Context context)
    {
    }


    /**
     * Every caller reaches this with at least one entry, which the final margin step needs to find
     * a last child.
     */
    private void rebuildViews()
    {
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        // Flipped after each row, so rows 0, 2, 4 get the tint color and rows 1, 3 get white.
        boolean even = true; // first row
        for (int i = 0; i < entries.size(); i++)
        {
            Pair<String, String> entry = entries.get(i);


            View row;
            if (even)
            {
                row = createRow(entry.first, entry.second, Color.parseColor("#05000000"));
            }
            else
            {
                row = createRow(entry.first, entry.second, Color.WHITE);
            }

            addView(row);
            even = !even;

            // fix up margins and listeners
            if (layoutType == LayoutType.Vertical)
            {
                // set margin
                int bottomMargin = entry.second == null ? dpToPx(5) : dpToPx(10);
                // The row was inflated without a parent, so addView gave it default LinearLayout
                // params; that is why this cast holds. Rows whose value is null get 5dp, others
                // 10dp.
                LayoutParams rowParams = (LayoutParams) row.getLayoutParams();
                rowParams.setMargins(0,0,0, bottomMargin);
                row.setLayoutParams(rowParams);
            }

            if (clickListeners.get(i) != null)
            {
                row.setOnClickListener(clickListeners.get(i));
            }
        }
        // remove last entry's margin
        LayoutParams lastRowParams = (LayoutParams) getChildAt(getChildCount() - 1).getLayoutParams();
        // This runs for every layout type; in Horizontal and Vertical2 it only resets margins that
        // are already zero.
        lastRowParams.setMargins(0,0,0, 0);
        getChildAt(getChildCount() - 1).setLayoutParams(lastRowParams);
    }



    private View createRow(String key, String value, int backgroundColor)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = null;

        if(layoutType == LayoutType.Vertical)
        {
            // A null root means the layout's own root layout params are not kept; the row gets
            // addView's defaults instead.
            rowView = inflater.inflate(R.layout.layout_key_value_vertical, null);
        }
        else if(layoutType == LayoutType.Horizontal)
        {
            rowView = inflater.inflate(R.layout.layout_key_value_horizontal, null);
        }
        else if(layoutType == LayoutType.Vertical2)
        {
            rowView = inflater.inflate(R.layout.layout_key_value_vertical2, null);
        }

        // Each of the three row layouts must contain views with ids key and value, or the calls
        // below fail.
        TextView keyView = (TextView) rowView.findViewById(R.id.key);
        TextView valueView = (TextView) rowView.findViewById(R.id.value);
        valueView.setMaxLines(valueMaxLines);
        // Vertical pairs a light key with a bold value; the other two types make both bold.
        if(layoutType == LayoutType.Vertical)
        {
            MainApplication.applyLightTypeface(keyView);
            MainApplication.applyBoldTypeface(valueView);
        }
        else if(layoutType == LayoutType.Horizontal)
        {
            MainApplication.applyBoldTypeface(keyView);
            MainApplication.applyBoldTypeface(valueView);
        }
        else if(layoutType == LayoutType.Vertical2)
        {
            MainApplication.applyBoldTypeface(keyView);
            MainApplication.applyBoldTypeface(valueView);
        }

        keyView.setText(key);
        valueView.setText(value);
        rowView.setBackgroundColor(backgroundColor);
        return rowView;
    }

    private int dpToPx(int dp)
    {
        // Converts using the screen density and truncates; for example, 5dp at density 2.0 gives
        // 10px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


}
