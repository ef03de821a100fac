/*
 * Builds and shows the app's modal dialogs for a book: details, rent and buy choices with discount
 * hints, a page-flip preview, a card deck and two notices. It also holds helpers for discount,
 * basket and expiry text, e-book status and reading direction. Each show method creates an
 * AlertDialog, shows it, installs its own layout on a transparent window, wires clicks that either
 * dismiss it or call AppDataManager.purchaseBook, logs the screen through EventTracker and returns
 * it; a few return null when there is nothing to offer. Preview pages and card lists are padded so
 * a blank page comes first, and handleSurprise routes a surprise by its type to a URL,
 * notification, preview or card dialog.
 */
package com.qualaro.android.booket.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.CuteBook;
import com.qualaro.android.booket.customviews.KeyValueView;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.modules.BooketSurprise;
import com.qualaro.android.booket.modules.CCB;
import com.qualaro.android.booket.modules.ShopMethod;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.api.PreviewRequest.PreviewListener;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.EBookPageImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only static helpers with no fields, so nothing is shared between calls; each dialog's views and
 * listeners belong to that dialog alone.
 */
public class BookDialogUtils {
    public static String getLineInfo() {
        // Index 0 of a fresh Throwable's stack trace is the frame where it was created, so this
        // yields this method's own line joined by a dash to the fixed line inside
        // getLineNumberString, not the caller's line.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumberString();
    }

    public static Dialog showBookDetailsDialog(final AppCompatActivity activity, final Book book) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        // The layout is set only after show(), so the AlertDialog's own content, which is built
        // when it is first shown, does not replace it; the other dialogs here follow the same
        // order.
        dialog.show();
        dialog.setContentView(R.layout.dialog_book_detail);
        // Clearing these two window flags lets the dialog window take focus and work with the soft
        // keyboard.
        dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        KeyValueView keyValueView = (KeyValueView) dialog.findViewById(R.id.keyValueView);
        // The view is cleared and switched to the vertical layout before any rows are added, and
        // the high line cap keeps long values from being cut short.
        keyValueView.clear();
        keyValueView.setType(KeyValueView.LayoutType.Vertical2);
        keyValueView.setValueMaxLines(100);
        // Every value goes through toPersianDigits; String.valueOf turns a null object field into
        // the text "null" instead of throwing.
        keyValueView.addEntry(activity.getString(R.string.kv_name) + ":", MiscUtils.toPersianDigits(String.valueOf(book.title)));
        keyValueView.addEntry(activity.getString(R.string.kv_author) + ":", MiscUtils.toPersianDigits(book.getAuthor()));
        keyValueView.addEntry(activity.getString(R.string.kv_nasher) + ":", MiscUtils.toPersianDigits(String.valueOf(book.publisher_title)));
        keyValueView.addEntry(activity.getString(R.string.kv_pages_count) + ":", MiscUtils.toPersianDigits(String.valueOf(book.pages_count)));
        keyValueView.addEntry(activity.getString(R.string.kv_nobat_chap) + ":", MiscUtils.toPersianDigits(String.valueOf(book.nobat_chap)));
        keyValueView.addEntry(activity.getString(R.string.kv_isbn) + ":", MiscUtils.toPersianDigits(String.valueOf(book.isbn)));
        keyValueView.addEntry(activity.getString(R.string.kv_year) + ":", MiscUtils.toPersianDigits(String.valueOf(book.year)));
        // The price row joins the number and the currency name before converting digits, so only
        // the number's digits change.
        keyValueView.addEntry(activity.getString(R.string.kv_price) + ":", MiscUtils.toPersianDigits(String.valueOf(book.price) + " " + MiscUtils.currencyName(book.currency)));

        EventTracker.trackScreen("ShowBookDetailsDialog");
        return dialog;
    }

    public static Dialog showCuteBookDialog(Activity activity, final Book book) {
        // Returns null without building anything unless the book's e-book status is "SUCCEED", so
        // callers must handle a null dialog.
        if (!hasSucceededEBook(book)) {
            MainApplication.showShortToast(MainApplication.appContext.getString(R.string.ebook_preview_not_available));
            return null;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MarginLessDialogTheme).create();

        dialog.show();
        dialog.setContentView(R.layout.dialog_cute_book);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final LinearLayout root = (LinearLayout) dialog.findViewById(R.id.root);
        final TextView t1 = (TextView) dialog.findViewById(R.id.t1);

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final CuteBook cuteBook = (CuteBook) dialog.findViewById(R.id.cuteBook);

        MainApplication.applyBoldTypeface(t1);
        MainApplication.applyLightTypeface(title);

        title.setText(book.title);

        // Tapping anywhere on the root layout closes the preview.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The preview loads asynchronously and the dialog is returned before it arrives; until
        // then the CuteBook view stays empty.
        PDFReaderManager.getInstance().loadPreviewBook(book.token, "", new PreviewListener() {
            @Override
            public void onPreviewResult(ResultHolder resultHolder, EBook eBook) {
                // A preview needs a successful result and more than two pages; otherwise the open
                // dialog is dismissed.
                if (resultHolder.success && eBook.pages != null && eBook.pages.size() > 2) {
                    List<EBookPage> pages = buildPreviewPages(eBook, book);
                    cuteBook.showJpegPages(pages, eBook.dir);
                } else {
                    dialog.dismiss();
                    if (!hasSucceededEBook(book)) {
                        MainApplication.showShortToast(MainApplication.appContext.getString(R.string.ebook_preview_not_available));
                    }
                }
            }
        });

        EventTracker.trackScreen("CuteBookDialog");
        return dialog;
    }

    /**
     * The caller's list is modified in place: its last item may be removed and a blank CCB is
     * added.
     */
    public static Dialog showCCBDialog(Activity activity, List<CCB> ccbList, String dir, float ratio) {
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MarginLessDialogTheme).create();

        dialog.show();
        dialog.setContentView(R.layout.dialog_cute_book);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final LinearLayout root = (LinearLayout) dialog.findViewById(R.id.root);
        final TextView t1 = (TextView) dialog.findViewById(R.id.t1);

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final CuteBook cuteBook = (CuteBook) dialog.findViewById(R.id.cuteBook);

        MainApplication.applyBoldTypeface(t1);
        MainApplication.applyLightTypeface(title);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // drop the last item when the count is odd
        if (ccbList.size() > 0 && ccbList.size() % 2 == 1) {
            ccbList.remove(ccbList.size() - 1);
        }

        // In both branches the blank CCB ends up first. For right-to-left the blank is appended
        // and the whole list reversed, so the cards run backwards; for left-to-right it is simply
        // inserted at index 0.
        if (isRtlDirection(dir)) {
            ccbList.add(new CCB());
            Collections.reverse(ccbList);
        } else {
            ccbList.add(0, new CCB());
        }

        cuteBook.showCcbPages(activity, ccbList, dir, ratio);

        EventTracker.trackScreen("CCBDialog");
        return dialog;
    }

    public static Dialog showRentOptionDialog(final AppCompatActivity activity, final Book book) {
        // A negative price marks a rental period as unavailable; when all four are negative no
        // dialog is shown and null is returned.
        if (book.rent_1_week_price < 0 && book.rent_3_price < 0 && book.rent_6_price < 0 && book.rent_12_price < 0) {
            return null;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.show();
        dialog.setContentView(R.layout.dialog_rent_option);
        dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // TITLE TEXT VIEWS
        final TextView oneweek = (TextView) dialog.findViewById(R.id.oneweek);
        final TextView rent3 = (TextView) dialog.findViewById(R.id.rent3);
        final TextView rent6 = (TextView) dialog.findViewById(R.id.rent6);
        final TextView rent12 = (TextView) dialog.findViewById(R.id.rent12);

        // PRICE TEXT VIEWS
        final TextView oneweekPrice = (TextView) dialog.findViewById(R.id.oneweekPrice);
        final TextView rent3Price = (TextView) dialog.findViewById(R.id.rent3Price);
        final TextView rent6Price = (TextView) dialog.findViewById(R.id.rent6Price);
        final TextView rent12Price = (TextView) dialog.findViewById(R.id.rent12Price);

        // HINT TEXT VIEWS
        final TextView oneweekHint = (TextView) dialog.findViewById(R.id.oneweekHint);
        final TextView rent3Hint = (TextView) dialog.findViewById(R.id.rent3Hint);
        final TextView rent6Hint = (TextView) dialog.findViewById(R.id.rent6Hint);
        final TextView rent12Hint = (TextView) dialog.findViewById(R.id.rent12Hint);

        // LAYOUTS
        final LinearLayout oneweekLayout = (LinearLayout) dialog.findViewById(R.id.oneweekLayout);
        final LinearLayout rent3Layout = (LinearLayout) dialog.findViewById(R.id.rent3Layout);
        final LinearLayout rent6Layout = (LinearLayout) dialog.findViewById(R.id.rent6Layout);
        final LinearLayout rent12Layout = (LinearLayout) dialog.findViewById(R.id.rent12Layout);

        // LINES
        final View line0 = dialog.findViewById(R.id.line0);
        final View line1 = dialog.findViewById(R.id.line1);
        final View line2 = dialog.findViewById(R.id.line2);

        // TYPEFACES
        MainApplication.applyBoldTypeface(oneweek);
        MainApplication.applyBoldTypeface(rent3);
        MainApplication.applyBoldTypeface(rent6);
        MainApplication.applyBoldTypeface(rent12);
        MainApplication.applyBoldTypeface(oneweekPrice);
        MainApplication.applyBoldTypeface(rent3Price);
        MainApplication.applyBoldTypeface(rent6Price);
        MainApplication.applyBoldTypeface(rent12Price);
        MainApplication.applyBoldTypeface(oneweekHint);
        MainApplication.applyBoldTypeface(rent3Hint);
        MainApplication.applyBoldTypeface(rent6Hint);
        MainApplication.applyBoldTypeface(rent12Hint);

        // Each unavailable period hides its row along with some dividers. Example: with only the
        // one-week price set, the 12-month, 6-month and 3-month checks hide line2, line1 and
        // line0, leaving a single row with no dividers.
        if (book.rent_12_price < 0) {
            rent12Layout.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        if (book.rent_6_price < 0) {
            rent6Layout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        }
        if (book.rent_3_price < 0) {
            rent3Layout.setVisibility(View.GONE);
            line0.setVisibility(View.GONE);
        }
        if (book.rent_1_week_price < 0) {
            oneweekLayout.setVisibility(View.GONE);
            line0.setVisibility(View.GONE);
        }
        // These combined checks hide the dividers that the single-period checks above leave
        // showing when several neighbouring periods are missing together.
        if (book.rent_3_price < 0 && book.rent_1_week_price < 0) {
            line1.setVisibility(View.GONE);
        }
        if (book.rent_3_price < 0 && book.rent_6_price < 0 && book.rent_12_price < 0) {
            line0.setVisibility(View.GONE);
        }
        if (book.rent_1_week_price < 0 && book.rent_3_price < 0 && book.rent_6_price < 0) {
            line2.setVisibility(View.GONE);
        }

        // SET PRICE TEXTS
        oneweekPrice.setText(MiscUtils.intToPersianDigits(book.rent_1_week_price) + " " + MiscUtils.currencyName(book.currency));
        rent3Price.setText(MiscUtils.intToPersianDigits(book.rent_3_price) + " " + MiscUtils.currencyName(book.currency));
        rent6Price.setText(MiscUtils.intToPersianDigits(book.rent_6_price) + " " + MiscUtils.currencyName(book.currency));
        rent12Price.setText(MiscUtils.intToPersianDigits(book.rent_12_price) + " " + MiscUtils.currencyName(book.currency));

        // SET HINT TEXTS - HOW MUCH CHEAP
        oneweekHint.setText(formatDiscount((book.price - book.rent_1_week_price), book.price));
        rent3Hint.setText(formatDiscount((book.price - book.rent_3_price), book.price));
        rent6Hint.setText(formatDiscount((book.price - book.rent_6_price), book.price));
        rent12Hint.setText(formatDiscount((book.price - book.rent_12_price), book.price));

        // Each row starts the purchase with its own ShopMethod, then closes the dialog.
        oneweekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.rent_1_week);
                dialog.dismiss();
            }
        });
        rent3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.rent_3);
                dialog.dismiss();
            }
        });
        rent6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.rent_6);
                dialog.dismiss();
            }
        });
        rent12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.rent_12);
                dialog.dismiss();
            }
        });

        EventTracker.trackScreen("RentOptionDialog");
        return dialog;
    }

    public static Dialog showBuyOptionDialog(final AppCompatActivity activity, final Book book, boolean hideEBookButton) {
        // Returns null when neither a print price nor an e-book price is set, using negative
        // values as unavailable.
        if (book.print_price < 0 && book.ebook_price < 0) {
            return null;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.show();
        dialog.setContentView(R.layout.dialog_buy_option);
        dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // TITLE TEXT VIEWS
        final TextView ebook = (TextView) dialog.findViewById(R.id.ebook);
        final TextView printPlus = (TextView) dialog.findViewById(R.id.printPlus);
        final TextView print = (TextView) dialog.findViewById(R.id.print);

        // PRICE TEXT VIEWS
        final TextView ebookPrice = (TextView) dialog.findViewById(R.id.ebookPrice);
        final TextView printPlusPrice = (TextView) dialog.findViewById(R.id.printPlusPrice);
        final TextView printPrice = (TextView) dialog.findViewById(R.id.printPrice);

        // HINT TEXT VIEWS
        final TextView ebookHint = (TextView) dialog.findViewById(R.id.ebookHint);
        final TextView printPlusHint = (TextView) dialog.findViewById(R.id.printPlusHint);
        final TextView printHint = (TextView) dialog.findViewById(R.id.printHint);

        // LAYOUTS
        final LinearLayout ebookLayout = (LinearLayout) dialog.findViewById(R.id.ebookLayout);
        final LinearLayout printPlusLayout = (LinearLayout) dialog.findViewById(R.id.printPlusLayout);
        final LinearLayout printLayout = (LinearLayout) dialog.findViewById(R.id.printLayout);

        // LINES
        final View line1 = dialog.findViewById(R.id.line1);
        final View line2 = dialog.findViewById(R.id.line2);

        // TYPEFACES
        MainApplication.applyBoldTypeface(ebook);
        MainApplication.applyBoldTypeface(printPlus);
        MainApplication.applyBoldTypeface(print);

        MainApplication.applyBoldTypeface(ebookPrice);
        MainApplication.applyBoldTypeface(printPlusPrice);
        MainApplication.applyBoldTypeface(printPrice);

        MainApplication.applyBoldTypeface(ebookHint);
        MainApplication.applyBoldTypeface(printPlusHint);
        MainApplication.applyBoldTypeface(printHint);

        // With both prices set, the print-plus and e-book rows stay and the plain print row is
        // hidden. With only a print price, the print-plus row is hidden, the e-book row is hidden
        // further down, and only the plain print row remains.
        if (book.print_price >= 0 && book.ebook_price >= 0) {
            printLayout.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        if (book.print_price >= 0 && book.ebook_price < 0) {
            printPlusLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        }

        // EDGE CASES
        if (book.print_price < 0) {
            printPlusLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            printLayout.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        // The e-book row is hidden when it has no price or when the caller asks for it to be
        // hidden, even if a price exists.
        if (book.ebook_price < 0 || hideEBookButton) {
            ebookLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        }

        // SET PRICE TEXTS
        ebookPrice.setText(MiscUtils.intToPersianDigits(book.ebook_price) + " " + MiscUtils.currencyName(book.currency));
        printPlusPrice.setText(MiscUtils.intToPersianDigits(book.print_price) + " " + MiscUtils.currencyName(book.currency));
        // The plain print row shows the book's list price, while the print-plus row shows
        // print_price.
        printPrice.setText(MiscUtils.intToPersianDigits(book.price) + " " + MiscUtils.currencyName(book.currency));

        // SET HINT TEXTS - HOW MUCH CHEAP
        ebookHint.setText(formatDiscount((book.price - book.ebook_price), book.price));
        printPlusHint.setText(formatDiscount((book.price - book.print_price), book.price));
        // The list price minus itself is 0, which formatDiscount turns into an empty string, so
        // the check below always hides this hint.
        printHint.setText(formatDiscount((book.price - book.price), book.price));
        // An empty hint means no saving (for example an e-book price at or above the list price),
        // and the hint view is hidden rather than left blank.
        if (TextUtils.isEmpty(ebookHint.getText())) {
            ebookHint.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(printPlusHint.getText())) {
            printPlusHint.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(printHint.getText())) {
            printHint.setVisibility(View.GONE);
        }

        ebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.ebook);
                dialog.dismiss();
            }
        });
        printPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.print);
                dialog.dismiss();
            }
        });
        // Both print rows start the purchase with ShopMethod.print; they differ only in the price
        // they show.
        printLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDataManager.getInstance().purchaseBook(activity, book, ShopMethod.print);
                dialog.dismiss();
            }
        });

        EventTracker.trackScreen("BuyOptionDialog");
        return dialog;
    }

    /**
     * Reuses the notification layout with the cancel button hidden, so OK is the only button and
     * it dismisses the dialog.
     */
    public static Dialog showAvailableDelayDialog(AppCompatActivity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView text = (TextView) dialog.findViewById(R.id.text);
        LoadingButton cancel = (LoadingButton) dialog.findViewById(R.id.cancel);
        LoadingButton ok = (LoadingButton) dialog.findViewById(R.id.ok);
        cancel.setVisibility(View.GONE);
        MainApplication.applyLightTypeface(text);
        MainApplication.applyLightTypeface(ok);

        text.setText(MainApplication.appContext.getText(R.string.ebook_will_be_available));
        ok.setText(activity.getString(R.string.ok));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        EventTracker.trackScreen("AvailableDelayDialog");
        return dialog;
    }

    /**
     * Same single-button notification layout as showAvailableDelayDialog, with the pending-status
     * message.
     */
    public static Dialog showPendingDialog(Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView text = (TextView) dialog.findViewById(R.id.text);
        LoadingButton cancel = (LoadingButton) dialog.findViewById(R.id.cancel);
        LoadingButton ok = (LoadingButton) dialog.findViewById(R.id.ok);
        cancel.setVisibility(View.GONE);
        MainApplication.applyLightTypeface(text);
        MainApplication.applyLightTypeface(ok);

        text.setText(MainApplication.appContext.getText(R.string.ebook_status_is_pending));
        ok.setText(activity.getString(R.string.ok));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        EventTracker.trackScreen("PendingDialog");
        return dialog;
    }

    /**
     * Builds the preview page list: visible pages, a cover made from the front image, and a blank
     * page at the front of the final order.
     */
    public static List<EBookPage> buildPreviewPages(EBook eBook, Book book) {
        List<EBookPage> list = new ArrayList<>();
        // The copy is filtered, so eBook.pages itself is left unchanged.
        list.addAll(eBook.pages);

        List<EBookPage> hiddenPages = new ArrayList<>();
        for (EBookPage page : eBook.pages) {
            if (page.is_hidden) {
                hiddenPages.add(page);
            }
        }
        list.removeAll(hiddenPages);

        // has zero pages?
        if (list.size() == 0) {
            return list;
        }

        // add cover at start
        EBookPage cover = new EBookPage();
        cover.image = new EBookPageImage();
        cover.image.jpeg = book.front_cover.large;
        // The cover takes its image from the book's large front cover and borrows the first
        // visible page's info.
        cover.info = list.get(0).info;
        // drop the last page when the count is even, so adding the cover makes it odd
        if (list.size() > 0 && list.size() % 2 == 0) {
            list.remove(list.size() - 1);
        }
        list.add(0, cover);

        // For right-to-left the blank page is appended and the list reversed, giving blank, last
        // page through first page, then the cover; for left-to-right it is blank, cover, then the
        // pages.
        if (isRtlDirection(eBook.dir)) {
            list.add(new EBookPage());
            Collections.reverse(list);
        } else {
            list.add(0, new EBookPage());
        }
        return list;
    }

    public static String formatDiscount(float remainPrice, float mainPrice) {
        // A zero main price would divide by zero, and a saving of zero or less means nothing is
        // cheaper; both give an empty string, which callers treat as no hint.
        if (mainPrice == 0 || remainPrice <= 0) return "";
        // The cast truncates toward zero: a saving of 2000 on 3000 is 66.67 and shows as 66.
        int percent = (int) ((remainPrice / mainPrice) * 100);

        return MiscUtils.intToPersianDigits(percent) + " ٪ " + MainApplication.appContext.getString(R.string.cheaper);
    }

    public static String formatBasketCount(int count) {
        if (count == 0) {
            return MainApplication.appContext.getString(R.string.empty_basket);
        }
        // Zero uses the empty-basket resource; any other count, negative included, is put into a
        // fixed Persian sentence with Persian digits.
        return "شما " + MiscUtils.toPersianDigits(String.valueOf(count)) + " کتاب در سبد خود دارید";
    }

    public static String formatExpiry(long expiry) {
        // expiry is in epoch milliseconds, formatted by MiscUtils and placed into a fixed Persian
        // sentence.
        String time = MiscUtils.formatDateFromMillis(expiry);
        String expiryFormat = "این کتاب تا تاریخ " + time + " قابل مشاهده است";
        return expiryFormat;
    }

    public static boolean isExpired(Book book) {
        // -1 means the book never expires; any other value is compared as epoch milliseconds, so a
        // time equal to now is not yet expired.
        if (book.expire_at == -1) {
            return false;
        }
        return (book.expire_at < System.currentTimeMillis());
    }

    public static boolean isRtlDirection(String dir) {
        // Null or empty counts as right-to-left, and so does any value other than "ltr" in any
        // letter case, such as "rtl" or an unknown value.
        return (TextUtils.isEmpty(dir) || !dir.toLowerCase().equals("ltr"));
    }

    public static boolean hasSucceededEBook(Book book) {
        // Needs an e_book object whose status is exactly "SUCCEED"; a missing e_book gives false.
        return (book.e_book != null && book.e_book.status.equals("SUCCEED"));
    }

    public static boolean hasPendingEBook(Book book) {
        // Any e_book whose status is not "SUCCEED" counts as pending, so with an e_book present
        // exactly one of this and hasSucceededEBook is true, and with none both are false.
        return (book.e_book != null && !book.e_book.status.equals("SUCCEED"));
    }

    public static String getLineNumberString() {
        // Index 0 is the frame that created the Throwable, so this returns the line of this
        // statement, not the caller's line.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    public static BooketSurprise createDefaultSurprise() {
        // Fallback surprise: an eight-card deck read right to left at ratio 2.0. Being even, it
        // loses no card in showCCBDialog and grows to nine with the blank.
        BooketSurprise surprise = new BooketSurprise();
        surprise.type = "ccb";
        surprise.ratio = 2.0f;
        surprise.dir = "rtl";
        List<CCB> ccbList = new ArrayList<>();

        // Image cards carry the drawable resource id as a decimal string, not a URL or file path.
        ccbList.add(CCB.createImageCCB(String.valueOf(R.drawable.tfc)));
        ccbList.add(CCB.createImageCCB(String.valueOf(R.drawable.ti2)));
        ccbList.add(CCB.createImageCCB(String.valueOf(R.drawable.ti3)));
        // Text cards hold inline HTML tags such as b and font for bold and coloured runs.
        ccbList.add(CCB.createTextCCB("این دکمه <b>سورپرایز</b> ورقینه است! معلوم نیست با زدن این دکمه چه اتفاقاتی می افتد... شاید کد تخفیف گرفتید!"));
        ccbList.add(CCB.createImageCCB(String.valueOf(R.drawable.ti4)));
        ccbList.add(CCB.createTextCCB("با بیش از <font color='#f47820'><b>700000</b></font> کتاب خارجی! تمامی کتب ورقینه قانون <font color='#f47820'><b>کپی رایت</b></font> را رعایت می کنند."));
        ccbList.add(CCB.createImageCCB(String.valueOf(R.drawable.ti7)));
        ccbList.add(CCB.createLinkCCB("کتاب های الکترونیک قابلیت مطالعه در سایت را نیز دارند! با زدن دکمه زیر می توانید سایت را مشاهده کنید.", "https://bookstore.example/"));

        surprise.ccbList = ccbList;
        return surprise;
    }

    public static void handleSurprise(Activity activity, BooketSurprise surprise) {
        // A null surprise, an empty type or "default" all fall back to the built-in deck and
        // return right away.
        if (surprise == null || TextUtils.isEmpty(surprise.type) || surprise.type.equals("default")) {
            surprise = createDefaultSurprise();
            showCCBDialog(activity, surprise.ccbList, surprise.dir, surprise.ratio);
            return;
        }

        // Types are checked with separate ifs, but they compare one string against distinct
        // values, so at most one branch runs and an unknown type does nothing.
        if (surprise.type.equals("url")) {
            UriIntentHelper.openUri(activity, Uri.parse(surprise.url));
        }
        if (surprise.type.equals("notification")) {
            NotificationHandler.getInstance().showDialog(activity, surprise.notification);
        }
        if (surprise.type.equals("book")) {
            // A book surprise whose e-book has not succeeded only shows a toast, since
            // showCuteBookDialog returns null.
            showCuteBookDialog(activity, surprise.book);
        }
        if (surprise.type.equals("ccb")) {
            // The surprise's own list is passed on and will be trimmed and padded in place by
            // showCCBDialog.
            showCCBDialog(activity, surprise.ccbList, surprise.dir, surprise.ratio);
        }
    }
}
