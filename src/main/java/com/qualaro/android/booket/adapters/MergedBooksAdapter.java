/*
 * Shows a flat list of CCB items two per row, where row n holds items 2n and 2n+1. Each slot is
 * rendered by its item type. An image slot loads the drawable resource whose id is parsed from the
 * image string. A text slot shows HTML text, and a link slot shows HTML text plus a button that
 * opens the item's link. Rows are recycled through a ViewHolder stored as the view tag, so each
 * binding resets the views that another type may have set earlier. The left slot of row 0 is never
 * shown, so the first item does not appear.
 */
package com.qualaro.android.booket.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.customviews.RatioLayout;
import com.qualaro.android.booket.modules.CCB;
import com.qualaro.android.booket.utilities.UriIntentHelper;

import java.util.List;

public class MergedBooksAdapter extends BaseAdapter {

    private Activity activity;
    private List<CCB> items;
    private float ratio;

    public MergedBooksAdapter(Activity activity, List<CCB> items, float ratio){
        this.activity = activity;
        this.items = items;
        this.ratio = ratio;
    }

    @Override
    public int getCount() {
        // The row count rounds the item count up to whole pairs. For example, 5 items give 2 + 1 =
        // 3 rows, 4 items give 2 rows, and an empty list gives none.
        return items.size() % 2 == 1 ? (items.size() / 2) + 1 : items.size() / 2;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the flat item list directly by position, while getView treats position as a row
        // number.
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 1;
    }

    // Each row shows two consecutive items side by side
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The right item is null past the end of the list. With 5 items, row 2 gets item 4 on the
        // left, and since index 5 is not below 5, it gets null on the right, which hides that
        // slot.
        return bindPair(position,
                convertView,
                parent,
                this.items.get(position * 2),
                this.items.size() > (position * 2) + 1 ? this.items.get((position * 2) + 1) : null);
    }

    public View bindPair(int position, View convertView, ViewGroup parent, Object leftObject, Object rightObject) {

        ViewHolder holder;

        if(convertView == null){

            holder = new ViewHolder();

            // Rows are inflated with the application context rather than the activity or the
            // parent's context.
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_cc_books_merged_page, parent, false);

            holder.leftLayout = (RatioLayout) convertView.findViewById(R.id.leftLayout);
            holder.leftImage = (ImageView) convertView.findViewById(R.id.left);
            holder.leftText = (TextView) convertView.findViewById(R.id.leftTextView);
            holder.leftButton = (LoadingButton) convertView.findViewById(R.id.leftButton);
            holder.leftLoading = (ProgressBar) convertView.findViewById(R.id.leftLoading);

            holder.rightLayout = (RatioLayout) convertView.findViewById(R.id.rightLayout);
            holder.rightImage = (ImageView) convertView.findViewById(R.id.right);
            holder.rightText = (TextView) convertView.findViewById(R.id.rightTextView);
            holder.rightButton = (LoadingButton) convertView.findViewById(R.id.rightButton);
            holder.rightLoading = (ProgressBar) convertView.findViewById(R.id.rightLoading);

            // The ratio and typefaces are set only when a row is first inflated, because recycled
            // rows already carry them.
            holder.rightLayout.setRatio(ratio);
            holder.leftLayout.setRatio(ratio);

            MainApplication.applyLightTypeface(holder.leftText);
            MainApplication.applyLightTypeface(holder.rightText);

            // The holder is stored on the row so that later binds of a recycled view can skip
            // every findViewById lookup.
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        // The left slot of the first row stays empty
        if (leftObject != null && position != 0) {
            // INVISIBLE, used in the else branch, keeps the slot's space so the remaining slot
            // stays in its column. This branch makes the slot visible again in case a recycled row
            // had hidden it.
            holder.leftLayout.setVisibility(View.VISIBLE);
            // The spinner is shown before the type is checked. Text and link types hide it at
            // once, while images hide it only when the image is ready or has failed. Each type
            // also clears what another type may have left in a recycled slot.
            holder.leftLoading.setVisibility(View.VISIBLE);
            final CCB item = (CCB) leftObject;
            // With an empty or unrecognised type, no branch runs, so the spinner stays visible and
            // the slot keeps whatever a recycled row showed before.
            if (item != null && !TextUtils.isEmpty(item.type)) {
                if (item.type.equals("image")) {
                    // item.image must parse as an integer, because Glide loads it as a drawable
                    // resource id. A non-numeric string throws NumberFormatException here. The
                    // image is decoded at its original size and fades in over 100 ms, with a white
                    // placeholder shown while it loads.
                    Glide.with(MainApplication.appContext).load(Integer.parseInt(item.image))
                            .apply(new RequestOptions()
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                    .placeholder(R.drawable.white_color))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    holder.leftLoading.setVisibility(View.GONE);
                                    // Returning false lets Glide go on to put the result or the
                                    // error into the ImageView itself.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.leftLoading.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .transition(DrawableTransitionOptions.withCrossFade(100))
                            .into(holder.leftImage);
                    // Text and button are hidden explicitly, because a recycled slot may still
                    // show them from a text or link item.
                    holder.leftText.setVisibility(View.GONE);
                    holder.leftButton.setVisibility(View.GONE);
                }
                if (item.type.equals("text")) {
                    holder.leftLoading.setVisibility(View.GONE);
                    // Clearing cancels any pending image load for this recycled ImageView and
                    // empties it, so a late image cannot appear behind the text.
                    Glide.with(MainApplication.appContext).clear(holder.leftImage);
                    setHtmlText(holder.leftText, item.text);
                    holder.leftButton.setVisibility(View.GONE);
                }
                if (item.type.equals("link")) {
                    holder.leftLoading.setVisibility(View.GONE);
                    Glide.with(MainApplication.appContext).clear(holder.leftImage);
                    setHtmlText(holder.leftText, item.text);
                    holder.leftButton.setVisibility(View.VISIBLE);
                    // The listener is replaced on every bind, so a recycled button always opens
                    // the link of the item it currently shows.
                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UriIntentHelper.openUri(activity, Uri.parse(item.link));
                        }
                    });
                }
            }
        } else {
            holder.leftLayout.setVisibility(View.INVISIBLE);
        }

        // The right slot is bound the same way as the left one, without the first-row exception.
        if (rightObject != null) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.rightLoading.setVisibility(View.VISIBLE);
            final CCB item = (CCB) rightObject;
            if (item != null && !TextUtils.isEmpty(item.type)) {
                if (item.type.equals("image")) {
                    Glide.with(MainApplication.appContext).load(Integer.parseInt(item.image))
                            .apply(new RequestOptions()
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                    .placeholder(R.drawable.white_color))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    holder.rightLoading.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.rightLoading.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .transition(DrawableTransitionOptions.withCrossFade(100))
                            .into(holder.rightImage);
                    holder.rightText.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                }
                if (item.type.equals("text")) {
                    holder.rightLoading.setVisibility(View.GONE);
                    Glide.with(MainApplication.appContext).clear(holder.rightImage);
                    setHtmlText(holder.rightText, item.text);
                    holder.rightButton.setVisibility(View.GONE);
                }
                if (item.type.equals("link")) {
                    holder.rightLoading.setVisibility(View.GONE);
                    Glide.with(MainApplication.appContext).clear(holder.rightImage);
                    setHtmlText(holder.rightText, item.text);
                    holder.rightButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UriIntentHelper.openUri(activity, Uri.parse(item.link));
                        }
                    });
                }
            }
        } else {
            // The slot is hidden but keeps its width, so a lone last item stays in the left
            // column.
            holder.rightLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Null or empty text hides the view entirely. Otherwise the HTML is parsed with compact mode
     * on API 24 and above, and with the older single-argument fromHtml below that.
     */
    public void setHtmlText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            }else {
                view.setText(Html.fromHtml(text));
            }
        }
    }

    /**
     * Caches both slots' views, which are looked up once per inflated row and reused on every
     * later bind of that row.
     */
    class ViewHolder {
        RatioLayout leftLayout;
        RatioLayout rightLayout;
        ImageView leftImage;
        ImageView rightImage;
        TextView leftText;
        TextView rightText;
        LoadingButton leftButton;
        LoadingButton rightButton;

        ProgressBar leftLoading;
        ProgressBar rightLoading;
    }
}
