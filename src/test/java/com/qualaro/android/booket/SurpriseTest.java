/*
 * Exercises the main screen's gifImageView button for each kind of surprise AppDataManager holds.
 * A server-sent book opens a flip-book preview dialog, and a blank surprise opens the built-in
 * cards. A url starts BookActivity with its token, and a notification shows its body in a dialog.
 * mainWithSurprise launches the main screen through StoreFragmentTest and waits until the server's
 * surprise is stored and the button's image is loaded. openedBook then waits for the dialog's
 * pager and lets the cover slide aside. Each click acts on whatever surprise is saved at that
 * moment, so the tests save a new one before each click.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.MergedBooksAdapter;
import com.qualaro.android.booket.customviews.FlipViewPager;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.BooketSurprise;
import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurpriseTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** The main screen, once the server's surprise has arrived. */
    static MainActivity mainWithSurprise() {
        MainActivity main = StoreFragmentTest.launchMain();
        // Both must hold within 10 s: the stored surprise has type "book" and the button's image
        // has loaded.
        assertTrue(TestHost.waitFor(() -> "book".equals(AppDataManager.getInstance().getBooketSurprise().type)
                && ((ImageView) main.findViewById(R.id.gifImageView)).getDrawable() != null, 10000));
        return main;
    }

    /** Waits until the flip book of the dialog has slid its cover aside and opened. */
    static FlipViewPager openedBook(MainActivity main, Dialog dialog) {
        // Every dialog that openedBook is given must have a flipViewPager.
        FlipViewPager pager = dialog.findViewById(R.id.flipViewPager);
        assertTrue(TestHost.waitFor(() -> pager.getAdapter() != null && ((ImageView) dialog.findViewById(R.id.image)).getDrawable() != null, 10000));
        // Runs at most ten 200 ms steps, 2 s of looper time, stopping early once the cover layout
        // is GONE. If it never goes, the isShown check fails.
        for (int i = 0; i < 10 && dialog.findViewById(R.id.imageLayout).getVisibility() != View.GONE; i++) {
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(pager.isShown());
        return pager;
    }

    /** The surprise the server gives at start is a book: the "ask guy" opens its flip-book preview. */
    @Test
    public void askGuyOpensTheServersSurpriseBook() {
        MainActivity main = mainWithSurprise();
        main.findViewById(R.id.gifImageView).performClick();

        // The click has just shown a dialog, so the latest one is the preview.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("شعرهای باران", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        FlipViewPager pager = openedBook(main, dialog);
        // six preview pages less one for an even count, the cover and a blank: four rows
        assertEquals(4, pager.getAdapter().getCount());
        // Pages load their images after the pager is shown, so the left image and the hidden right
        // spinner are waited for separately.
        assertTrue(TestHost.waitFor(() -> ((ImageView) pager.findViewById(R.id.left)).getDrawable() != null
                && pager.findViewById(R.id.rightLoading).getVisibility() == View.GONE, 10000));
    }

    /** The other kinds: the built-in card book when there is none, a link, and a message dialog. */
    @Test
    public void eachKindOfSurprise() throws Exception {
        MainActivity main = mainWithSurprise();
        View askGuy = main.findViewById(R.id.gifImageView);

        // Replaces the server's book with a blank surprise before the next click.
        AppDataManager.getInstance().saveBooketSurprise(new BooketSurprise());
        askGuy.performClick();
        Dialog cards = ShadowDialog.getLatestDialog();
        FlipViewPager pager = openedBook(main, cards);
        assertTrue(pager.getAdapter() instanceof MergedBooksAdapter);
        // eight cards and a blank, two to a row; as a swipe does, turn back to the first row
        assertEquals(5, pager.getAdapter().getCount());
        // Flips forward to row 2, then back to row 0; each stop waits up to 15 s for the pager's
        // shown text to begin with the expected card.
        pager.flipToPage(2);
        assertTrue(TestHost.waitFor(() -> String.join("", TestHost.texts(pager)).startsWith("این دکمه سورپرایز ورقینه است!"), 15000));
        pager.flipToPage(0);
        assertTrue(TestHost.waitFor(() -> String.join("", TestHost.texts(pager)).startsWith("کتاب های الکترونیک قابلیت مطالعه در سایت را نیز دارند!"), 15000));
        // The first row's right button is shown.
        assertTrue(pager.findViewById(R.id.rightButton).isShown());
        // a row recycled for another kind of card shows that card alone
        MergedBooksAdapter adapter = (MergedBooksAdapter) pager.getAdapter();
        // getView(0) builds a fresh row, which is passed back as convertView for position 3 so the
        // adapter must reuse it.
        View row = adapter.getView(3, adapter.getView(0, null, pager), pager);
        assertEquals(View.GONE, row.findViewById(R.id.rightTextView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rightButton).getVisibility());
        assertTrue(TestHost.waitFor(() -> row.findViewById(R.id.rightLoading).getVisibility() == View.GONE, 10000));
        // The image loaded for position 3 is kept by reference; rebinding the row to position 1
        // must replace it, not leave it.
        Drawable image = ((ImageView) row.findViewById(R.id.right)).getDrawable();
        adapter.getView(1, row, pager);
        assertNotSame(image, ((ImageView) row.findViewById(R.id.right)).getDrawable());
        // Dismissed so that later getLatestDialog calls refer to the new dialog.
        cards.dismiss();

        BooketSurprise link = new BooketSurprise();
        link.type = "url";
        link.url = "https://store.example/books/bk-1001";
        AppDataManager.getInstance().saveBooketSurprise(link);
        askGuy.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        // The token is the last path segment of the saved url.
        assertEquals("bk-1001", started.getStringExtra("bookToken"));

        BooketSurprise message = new BooketSurprise();
        message.type = "notification";
        message.notification = new BNotification();
        message.notification.token = "s-1";
        message.notification.body = "کد تخفیف شما: BAHAR";
        AppDataManager.getInstance().saveBooketSurprise(message);
        askGuy.performClick();
        // A notification surprise shows a dialog whose text view holds the notification's body.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("کد تخفیف شما: BAHAR", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }
}
