/*
 * A RecyclerView adapter that shows one string per row in a TextView set in the app's light
 * typeface. Item count and binding read straight from the list passed in, which is kept as given
 * rather than copied. It also nests a horizontal LinearLayoutManager whose smooth scroll spends
 * 200 divided by dpi milliseconds per pixel.
 */
package com.qualaro.android.booket.shetab;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

import java.util.List;

public class ShetabTextRAdapter extends RecyclerView.Adapter {

    /**
     * Changes made to this list from outside appear only after the adapter is notified.
     */
    public List<String> items;

    public ShetabTextRAdapter(List<String> items) {
        this.items = items;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_shetab_text, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a TextViewHolder.
        final TextViewHolder textViewHolder = (TextViewHolder) holder;
        final String item = items.get(position);
        textViewHolder.text.setText(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the TextView and applies the typeface once per inflated row, so binding only has to
     * change the text.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            MainApplication.applyLightTypeface(text);
        }

    }

    /**
     * This is an inner class, so creating one needs an adapter instance; its constructor passes a
     * null context and a non-reversed horizontal orientation.
     */
    public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {
        protected LinearLayoutManager() {
            super(null, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return LinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    return 200f / displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
