/*
 * Lays out a book's pages as two-page spreads in an AdapterView, with spread n showing page 2n in
 * its left slot and page 2n+1 in its right. getCount turns the page count into a spread count.
 * getView picks the pair of pages for a spread and hands it to bindMergedPage. bindMergedPage
 * inflates a row or reuses one through a PageViewHolder kept in the view's tag, and loads each
 * page image with Glide. Both slots keep the ratio given at construction, and long-pressing a page
 * shows its page index in a toast.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.RatioLayout;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.EBookPageImage;

import java.util.List;

public class EBookPageAdapter extends BaseAdapter {

    private List<EBookPage> pages;
    /**
     * Passed to both slots' RatioLayout only when a row is inflated; recycled rows keep the value
     * they were given then.
     */
    private float ratio;

    public EBookPageAdapter(List<EBookPage> pages, float ratio) {
        this.pages=pages;
        this.ratio=ratio;
    }

    @Override
    public int getCount() {
        // Rounds half the page count up, so an odd last page gets a spread of its own: 5 pages
        // give 5/2+1 = 3 spreads, and 4 pages give 2.
        return pages.size()%2==1?
                pages.size()/2+1:
                pages.size()/2;
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Spread n takes pages 2n and 2n+1, and the right page is null when 2n+1 is past the end;
        // with 5 pages, spread 2 gets page 4 on the left and no right page.
        return bindMergedPage(position,convertView,parent,pages.get(position*2),
                pages.size()>position*2+1?pages.get(position*2+1):null);
    }

    public View bindMergedPage(final int position, View convertView, ViewGroup parent,
                               final Object left, final Object right) {
        PageViewHolder pageViewHolder;
        View result;
        // A new row is inflated only when there is nothing to recycle, and the holder is stored as
        // the view's tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            pageViewHolder=new PageViewHolder();
            LayoutInflater inflater = (LayoutInflater) MainApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.layout_books_merged_page, parent, false);
            pageViewHolder.leftLayout=result.findViewById(R.id.leftLayout);
            pageViewHolder.leftImage=result.findViewById(R.id.left);
            pageViewHolder.leftLoading=result.findViewById(R.id.leftLoading);
            pageViewHolder.rightLayout=result.findViewById(R.id.rightLayout);
            pageViewHolder.rightImage=result.findViewById(R.id.right);
            pageViewHolder.rightLoading=result.findViewById(R.id.rightLoading);
            pageViewHolder.rightLayout.setRatio(ratio);
            pageViewHolder.leftLayout.setRatio(ratio);
            result.setTag(pageViewHolder);
        }
        else {
            pageViewHolder=(PageViewHolder)convertView.getTag();
            result=convertView;
        }

        // The left slot is hidden on spread 0 even when page 0 exists, so the first spread shows
        // only page 1, on the right.
        if(left!=null && position!=0) {
            pageViewHolder.leftLayout.setVisibility(View.VISIBLE);
            // The spinner is made visible on every bind because a recycled row may still carry the
            // hidden state from its previous page; it stays visible if the load fails, since
            // onLoadFailed leaves it alone.
            pageViewHolder.leftLoading.setVisibility(View.VISIBLE);


            EBookPageImage image = ((EBookPage) left).image;
            if (image != null) {
                // Boxing to Integer makes Glide treat the value as an Android resource id;
                // SIZE_ORIGINAL loads the image at its own pixel size instead of the view's, and
                // the white placeholder fills the slot until it arrives.
                Glide.with(MainApplication.appContext).load(Integer.valueOf(image.webp))
                        .apply(new RequestOptions().override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).
                                placeholder(R.drawable.white_color))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                pageViewHolder.leftLoading.setVisibility(View.GONE);
                                // Returning false lets Glide still put the drawable into the
                                // target itself.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(pageViewHolder.leftImage);
            }
            // The page index is kept on the view and read back on a long press, so a recycled row
            // reports the page it shows now rather than the one it was first bound to.
            pageViewHolder.leftImage.setTag(position*2);
            pageViewHolder.leftImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {


                    MainApplication.showShortToast(String.valueOf(((Integer) pageViewHolder.leftImage.getTag()).intValue()));

                    return true;
                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE keeps the empty slot's space, so a lone page stays in its
            // own half of the spread.
            pageViewHolder.leftLayout.setVisibility(View.INVISIBLE);
        }
        if(right!=null) {
            pageViewHolder.rightLayout.setVisibility(View.VISIBLE);
            pageViewHolder.rightLoading.setVisibility(View.VISIBLE);

            EBookPageImage image = ((EBookPage) right).image;
            if (image != null) {
                // Same request as the left page except that no cross-fade is applied.
                Glide.with(MainApplication.appContext).load(Integer.valueOf(image.webp))
                        .apply(new RequestOptions().override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).
                                placeholder(R.drawable.white_color))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                pageViewHolder.rightLoading.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(pageViewHolder.rightImage);
            }
            // Same index scheme as the left slot: spread 3 tags its right image with 7.
            pageViewHolder.rightImage.setTag(position*2+1);
            pageViewHolder.rightImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {


                    MainApplication.showShortToast(String.valueOf(((Integer) pageViewHolder.rightImage.getTag()).intValue()));

                    return true;
                }
            });
        }
        else
        {
            pageViewHolder.rightLayout.setVisibility(View.INVISIBLE);
        }

        return result;
    }

    class PageViewHolder {
        RatioLayout rightLayout,leftLayout;
        ImageView rightImage,leftImage;
        ProgressBar rightLoading,leftLoading;
    }

}
