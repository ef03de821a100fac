/*
 * Backs a list of basket orders. getView either inflates a row or reuses one, keeps the row's
 * child views in a BasketViewHolder stored as the view tag, and fills in the cover, the title, a
 * localized label for the order type, and the original and current prices. Each row's position is
 * stored as a tag on its cover and delete button, so click handlers read the position when clicked
 * rather than when bound. The animated array is sized from the order list at construction and
 * marks which positions have already faded in. Tapping the cover opens BookActivity, and a long
 * press opens a book dialog.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.Order;
import com.qualaro.android.booket.modules.ShopMethod;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

/**
 * List adapter for basket orders; each row shows one order's book cover, title, shop method label
 * and price, with a delete button that calls removeOrder with the row's order token.
 */
public class BasketAdapter extends BaseAdapter {

    public AppCompatActivity activity;
    public List<Order> orders;
    /**
     * One flag per position, sized to the list when the adapter is built; a flag becomes true once
     * that position's row has started its fade-in.
     */
    public boolean[] animated;

    public BasketAdapter(AppCompatActivity activity, List<Order> orders) {
        this.orders = orders;
        this.activity = activity;
        // Must follow the assignment of orders, because getCount reads orders.size().
        animated = new boolean[getCount()];
    }

    public int getCount() {
        return orders.size();
    }

    public Order getOrder(int position) {
        return orders.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getOrder(position);
    }

    /**
     * Every row reports id 0, so ids do not tell orders apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        BasketViewHolder holder;
        // A null convertView means there is no recycled row to reuse. The new row's children are
        // looked up once and kept in the holder, so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) MainApplication
                    .context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_basket_list, parent, false);

            holder = new BasketViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.shopMethod = (TextView) convertView.findViewById(R.id.shopMethod);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.discountedPrice = (TextView) convertView.findViewById(R.id.discountedPrice);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);

            MainApplication.applyBoldTypeface(holder.title);
            MainApplication.applyLightTypeface(holder.shopMethod);
            MainApplication.applyLightTypeface(holder.price);
            MainApplication.applyLightTypeface(holder.discountedPrice);

            convertView.setTag(holder);

            // Fade in each row only the first time it is shown
            if (!animated[position]) {
                animated[position] = true;
                Animation fadeInAnimation = AnimationUtils.loadAnimation(MainApplication.context, R.anim.fade_in);
                // The 100 ms start offset delays the fade slightly. Because this runs only in the
                // inflate branch, a row bound from a recycled view never animates, even if its
                // position's flag is still false.
                fadeInAnimation.setStartOffset(100);
                convertView.startAnimation(fadeInAnimation);
            }
        } else holder = (BasketViewHolder) convertView.getTag();

        Order order = getOrder(position);
        // If the order has no book, nothing below runs, and a recycled row keeps the cover, text
        // and click handlers of the order it showed before.
        final Book book = getOrder(position).book;

        if (book != null) {
            // The cover URL is the server base URL followed by the book's medium_rounded path.
            // Both listener callbacks return false, so Glide still puts the image into the cover
            // view; the listener only hides the progress bar once the image is ready.
            Glide.with(MainApplication.context).load(ServerUrls.getBaseUrl() + book.front_cover.medium_rounded)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        holder.loading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100)).into(holder.cover);

            holder.title.setText(book.title);

            // The order type is compared with each ShopMethod name in turn, and a type that
            // matches none leaves the label empty. For example, type print shows the print_plus
            // string, while print_only shows the plain print string.
            String shopMethodTitle = "";
            if (order.type.equals(ShopMethod.ebook.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.ebook);
            if (order.type.equals(ShopMethod.print.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.print_plus);
            if (order.type.equals(ShopMethod.print_only.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.print);
            if (order.type.equals(ShopMethod.rent_1_week.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.rent1week);
            if (order.type.equals(ShopMethod.rent_3.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.rent3);
            if (order.type.equals(ShopMethod.rent_6.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.rent6);
            if (order.type.equals(ShopMethod.rent_12.toString()))
                shopMethodTitle = MainApplication.context.getString(R.string.rent12);

            holder.shopMethod.setText(shopMethodTitle);

            // Equal prices mean no discount. The discounted text is hidden, and the price's paint
            // flags are reset to anti-alias only, which clears any strike-through left over from a
            // recycled row. Otherwise the original price is struck through and the current price
            // is shown beside it.
            if (order.price == order.original_price) {
                holder.discountedPrice.setVisibility(View.GONE);
                holder.price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            } else {
                holder.discountedPrice.setVisibility(View.VISIBLE);
                holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Both prices are converted to Persian digits and followed by the currency name that
            // MiscUtils returns for the order's currency.
            holder.price.setText(MiscUtils.toPersianDigits(String.valueOf(order.original_price)) + " " + MiscUtils.currencyName(order.currency));
            holder.discountedPrice.setText(MiscUtils.toPersianDigits(String.valueOf(order.price)) + " " + MiscUtils.currencyName(order.currency));

            // The position is stored on the button and read back in onClick. This makes the
            // handler act on whatever position the view was last bound to, even after the view is
            // recycled.
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    // The delete button hands the order token to removeOrder with the hosting
                    // activity.
                    AppDataManager.getInstance().removeOrder(activity, getOrder(tag).token);
                }
            });

            // Uses the same tag scheme as the delete button. The whole Book object is passed as
            // the lazyBook extra next to its token.
            holder.cover.setTag(position);
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventTracker.logSelectContent("book", "activityBasket");

                    int index = (int) view.getTag();
                    activity.startActivity(new Intent(activity, BookActivity.class).putExtra("bookToken", orders.get(index).book.token).putExtra("lazyBook", orders.get(index).book));
                }
            });
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.cover.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    EventTracker.logSelectContent("cuteBook", "activityBasket");

                    int index = (int) view.getTag();
                    BookDialogUtils.showCuteBookDialog(activity, orders.get(index).book);
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Caches one row's child views; getView stores it as the row's tag.
     */
    private class BasketViewHolder {
        ImageView cover;
        TextView title, shopMethod, price, discountedPrice;
        ProgressBar loading;
        ImageView deleteButton;
    }
}
