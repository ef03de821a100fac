/*
 * Lays out e-book pages two to a row. getCount gives the number of rows, and getView picks pages
 * 2p and 2p+1 for row p and passes them to getRowView, which fills the left and right halves of a
 * layout_books_merged_page row. Each half loads its page's JPEG from the API base URL at full
 * source size, shows a spinner until the image is ready, and toasts its page index on a long
 * press. A half with no page, and the left half of the first row, is made invisible rather than
 * removed. The ratio given at construction is applied to both halves of every newly inflated row.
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
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.RatioLayout;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.EBookPageImage;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

public class MergedPageAdapter extends BaseAdapter {

    /**
     * Passed to both RatioLayouts of each new row; rows reused from convertView keep the ratio
     * they were given when inflated.
     */
    private float ratio;
    private List<EBookPage> pages;

    public MergedPageAdapter(List<EBookPage> pages, float ratio) {
        this.pages = pages;
        this.ratio = ratio;
    }

    // Two pages share one row
    public int getCount() {
        // Rounds the page count up to whole rows: 5 pages give 5/2+1 = 3 rows, 4 pages give 4/2 =
        // 2, and an empty list gives 0.
        return pages.size() % 2 == 1 ? pages.size() / 2 + 1 : pages.size() / 2;
    }

    public Object getItem(int position) {
        return pages.get(position);
    }

    public long getItemId(int position) {
        // Every row returns the same id.
        return 1;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Row p takes pages 2p and 2p+1, and the right page is null when 2p+1 is past the end.
        // With 5 pages, row 2 gets page 4 on the left and no right page.
        return getRowView(position, convertView, parent, pages.get(position * 2), pages.size() > position * 2 + 1 ? pages.get(position * 2 + 1) : null);
    }

    public View getRowView(final int position, View convertView, ViewGroup parent, Object left, Object right) {
        PageViewHolder holder;
        View view;
        // A new row gets its views looked up, both halves given the shared ratio, and its holder
        // stored as the tag; otherwise the holder is read back from convertView's tag.
        if (convertView == null) {
            holder = new PageViewHolder();

            LayoutInflater vi = (LayoutInflater) MainApplication
                    .context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.layout_books_merged_page, parent, false);
            holder.leftLayout = (RatioLayout) view.findViewById(R.id.leftLayout);
            holder.leftImage = (ImageView) view.findViewById(R.id.left);
            holder.leftLoading = (ProgressBar) view.findViewById(R.id.leftLoading);
            holder.rightLayout = (RatioLayout) view.findViewById(R.id.rightLayout);
            holder.rightImage = (ImageView) view.findViewById(R.id.right);
            holder.rightLoading = (ProgressBar) view.findViewById(R.id.rightLoading);

            holder.rightLayout.setRatio(ratio);
            holder.leftLayout.setRatio(ratio);

            view.setTag(holder);
        } else {
            holder = (PageViewHolder) convertView.getTag();
            view = convertView;
        }

        // The first row only shows its right-hand page
        if (left != null && position != 0) {
            // The layout and the spinner are made visible again because a recycled row may have
            // had them hidden while showing an earlier row.
            holder.leftLayout.setVisibility(View.VISIBLE);
            holder.leftLoading.setVisibility(View.VISIBLE);
            final EBookPageImage leftPage = ((EBookPage) left).image;
            if (leftPage != null) {
                // The image object is changed in place: webp is cleared and enableCrop turned off
                // on the same EBookPageImage held in the pages list, before its JPEG path is
                // loaded.
                leftPage.webp = null;
                leftPage.enableCrop = false;
                // SIZE_ORIGINAL on both sides asks Glide for the image at its source size instead
                // of the view's size. The white drawable shows until the image loads, and the
                // listener returns false so Glide still sets the image while the listener hides
                // the spinner.
                Glide.with(MainApplication.context).load(ServerUrls.getApiBaseUrl() + leftPage.jpeg)
                    .apply(new com.bumptech.glide.request.RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).placeholder(R.drawable.white_color))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            holder.leftLoading.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100))
                    .into(holder.leftImage);
            }
            // The tag is the even page index; for row 3 it is 6, and the long press toasts that
            // number.
            holder.leftImage.setTag(position * 2);
            holder.leftImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainApplication.showShortToast(String.valueOf(holder.leftImage.getTag()));
                    return true;
                }
            });
        } else holder.leftLayout.setVisibility(View.INVISIBLE);

        // As on the left, a missing right page makes its half INVISIBLE rather than GONE, which
        // keeps its space so a lone left page stays on the left side. With an odd page count, the
        // last row has no right page.
        if (right != null) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.rightLoading.setVisibility(View.VISIBLE);
            final EBookPageImage rightPage = ((EBookPage) right).image;
            if (rightPage != null) {
                rightPage.webp = null;
                rightPage.enableCrop = false;
                // Same load as the left page, except that no cross-fade transition is applied.
                Glide.with(MainApplication.context).load(ServerUrls.getApiBaseUrl() + rightPage.jpeg)
                    .apply(new com.bumptech.glide.request.RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).placeholder(R.drawable.white_color))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            holder.rightLoading.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.rightImage);
            }
            // The odd page index 2p+1, toasted on long press; for row 3 it is 7.
            holder.rightImage.setTag(position * 2 + 1);
            holder.rightImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainApplication.showShortToast(String.valueOf(holder.rightImage.getTag()));
                    return true;
                }
            });
        } else holder.rightLayout.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Holds both halves' views for one row and is set as the row view's tag.
     */
    class PageViewHolder {
        RatioLayout leftLayout, rightLayout;
        ImageView leftImage, rightImage;
        ProgressBar leftLoading, rightLoading;
    }
}
