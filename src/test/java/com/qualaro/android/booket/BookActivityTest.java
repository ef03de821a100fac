/*
 * Robolectric tests of the book page, each run against the server that TestHost.startApp brings
 * up. A test reaches a BookActivity either from a store row via StoreFragmentTest, or by launching
 * it with a bookToken extra through openBook. It then waits for the server-filled views and checks
 * the screen text, which views are visible, and the intents the page starts. dialogText reads
 * whatever dialog the buy and rent buttons open. Tests that change shared state (the saved
 * library, the network info) do so through AppDataManager or the connectivity shadow before
 * opening the page.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.NativePDFReaderActivity;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /**
     * Launches the page for one token and returns only after the description view is shown with
     * non-empty text, so callers can read server-filled views at once. The assertion fails the
     * test if this takes more than 10 seconds.
     */
    static BookActivity openBook(String token) {
        BookActivity book = TestHost.launch(BookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookToken", token));
        TextView description = book.findViewById(R.id.description);
        assertTrue(TestHost.waitFor(() -> description.isShown() && description.getText().length() > 0, 10000));
        return book;
    }

    /**
     * Joins every text in the latest dialog's window with newlines, in view order. Returns "" when
     * no dialog was ever shown or the latest one is closed, so callers can poll with isEmpty().
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.join("\n", TestHost.texts(dialog.getWindow().getDecorView())) : "";
    }

    /** A book row item in the store opens the book page, filled from the server with related books. */
    @Test
    public void bookFromStoreShowsDetailsOffersAndRelatedBooks() throws Exception {
        // The store is ready once it lists five rows; row index 1 is the row whose first item is
        // clicked below.
        MainActivity main = StoreFragmentTest.launchMain();
        assertTrue(TestHost.waitFor(() -> StoreFragmentTest.rows(main).size() == 5, 10000));
        StoreFragmentTest.items(StoreFragmentTest.rows(main).get(1)).get(0).performClick();
        // followStarted turns the activity that main asked to start into a live activity, so the
        // page under test is the one the store really opened.
        BookActivity book = (BookActivity) TestHost.followStarted(main);
        // The related-books heading comes last, so waiting for it means the detail has been bound.
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(book).contains("کتاب‌های مشابه"), 10000));

        String screen = TestHost.screenText(book);
        // The screen text begins with title then author, in that order.
        assertTrue(screen, screen.startsWith("دریا در فنجان\nنازنین کریمی\n"));
        assertTrue(screen, screen.contains("نویسنده:\nنازنین کریمی\nناشر:\nنشر نمونه\nتعداد صفحات:\n۱۴۰"));
        assertTrue(screen, screen.contains("خرید\nاجاره\nپیش‌نمایش\n"));
        assertTrue(screen, screen.contains("داستان‌های کوتاه و طنز درباره‌ی زندگی روزمره در شهری ساحلی."));
        // A book not in the saved library does not show the showBook button.
        assertFalse(book.findViewById(R.id.showBook).isShown());
        // The cover loads separately from the text, which is why it gets its own 15-second wait.
        assertTrue(TestHost.waitFor(() -> ((android.widget.ImageView) book.findViewById(R.id.image)).getDrawable() != null, 15000));

        ((ListView) book.findViewById(R.id.listView)).setSelection(1);
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(book).contains("کتاب‌های مشابه\nقصه‌های شب یلدا\nمریم یزدانی\nشب‌های کوتاه\nامید جعفری"), 15000));
    }

    @Test
    public void longDescriptionExpandsAndCollapses() {
        BookActivity book = openBook("bk-1004");
        TextView description = book.findViewById(R.id.description);
        TextView more = book.findViewById(R.id.more);
        // bk-1004's description is long enough that the more button appears. The wait covers the
        // measuring, which happens after layout.
        assertTrue(TestHost.waitFor(more::isShown, 15000));
        assertEquals("بیشتر", more.getText().toString());
        // Collapsed means at most 4 lines. Expanded sets Integer.MAX_VALUE, so each click toggles
        // between the two and the label changes with it.
        assertEquals(4, description.getMaxLines());

        more.performClick();
        assertEquals("بستن", more.getText().toString());
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        more.performClick();
        assertEquals("بیشتر", more.getText().toString());
        assertEquals(4, description.getMaxLines());
    }

    /** A render after a library change measures the whole text again; a detail without a cover renders too. */
    @Test
    public void reRenderKeepsTheMoreButtonAndADetailWithoutCoverRenders() {
        BookActivity book = openBook("bk-1004");
        TextView more = book.findViewById(R.id.more);
        assertTrue(TestHost.waitFor(more::isShown, 15000));

        // Saving an empty library makes the page render again. The more button must still be shown
        // afterwards, so the whole text is measured again rather than the 4-line clipped one.
        AppDataManager.getInstance().saveLibrary(new ArrayList<Book>(), true);
        assertTrue(TestHost.waitFor(more::isShown, 5000));

        Book coverless = new Book();
        coverless.token = "bk-1004";
        coverless.title = "بی‌جلد";
        // Calls the detail callback directly with a book that has only a token and a title, so no
        // cover is set. The title view must still take the new title.
        book.onBookDetail(new ResultHolder(true, null, null), coverless, null);
        assertEquals("بی‌جلد", ((TextView) book.findViewById(R.id.title)).getText().toString());
    }

    /** A book opened over one whose detail never came, and back from it: the screen closes. */
    @Test
    public void backFromABookOpenedOverOneNeverShownClosesTheScreen() {
        // offline, each request of the first book fails at once, so no late reply reaches the second
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info so it can be restored after the offline launch.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network makes the first book's requests fail at once, and the retry text
        // is already on screen when launch returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BookActivity book = TestHost.launch(BookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookToken", "bk-1004"));
        assertTrue(TestHost.screenText(book).contains(book.getString(R.string.retry)));
        // The network is restored before the new intent, so only the second book's requests reach
        // the server.
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        // Delivers a second token to the same activity through onNewIntent, not a new launch.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(book,
                new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookToken", "bk-1003"));
        TextView description = book.findViewById(R.id.description);
        assertTrue(TestHost.waitFor(() -> description.isShown() && description.getText().length() > 0, 10000));
        // Back from the second book finishes the activity rather than returning to the first book,
        // whose detail never loaded.
        book.onBackPressed();
        assertTrue(book.isFinishing());
    }

    @Test
    public void shareSendsTheBookLink() {
        BookActivity book = openBook("bk-1003");
        book.findViewById(R.id.share).performClick();
        // The share button starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the server's base url followed by /books/ and the token.
        assertEquals(TestHost.server.url() + "/books/bk-1003", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Buy and rent show the offered options; choosing one while logged out opens the register screen. */
    @Test
    public void buyAndRentOpenTheirOptionsAndPreviewOpensTheReader() throws Exception {
        BookActivity book = openBook("bk-1003");
        book.findViewById(R.id.buy).performClick();
        // The wait's result is not asserted; the next assertion checks the exact dialog text.
        TestHost.waitFor(() -> !dialogText().isEmpty(), 15000);
        // The buy dialog lists each offer's name, price and discount line. The second offer has no
        // discount line.
        assertEquals("نسخه الکترونیکی\n۱۲۰۰۰۰ ریال\n۳۳ ٪ ارزان‌تر\nنسخه چاپی + الکترونیکی\n۱۹۰۰۰۰ ریال", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.ebookLayout).performClick();
        // Choosing an option closes the dialog before anything else starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent register = shadowOf(book).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // While logged out, the ebook option starts RegisterActivity with int extra type 1. The
        // default of 0 passed to getIntExtra would show up if the extra were missing.
        assertEquals(1, register.getIntExtra("type", 0));

        book.findViewById(R.id.rent).performClick();
        TestHost.waitFor(() -> !dialogText().isEmpty(), 15000);
        // The rent dialog lists three periods, each with name, price and discount line.
        assertEquals("اجاره ۳ ماهه\n۴۰۰۰۰ ریال\n۷۷ ٪ ارزان‌تر\nاجاره ۶ ماهه\n۶۰۰۰۰ ریال\n۶۶ ٪ ارزان‌تر\nاجاره ۱۲ ماهه\n۸۰۰۰۰ ریال\n۵۵ ٪ ارزان‌تر", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        book.findViewById(R.id.preview).performClick();
        // Preview opens NativePDFReaderActivity even while logged out.
        assertTrue(TestHost.followStarted(book) instanceof NativePDFReaderActivity);
    }

    @Test
    public void ownedBookOffersShowBookInsteadOfBuying() {
        Book owned = new Book();
        owned.token = "bk-1003";
        // expire_at of -1 is the value used for a book with no end date, as in
        // LibraryFragmentTest.userWithBooks.
        owned.expire_at = -1;
        // The library is saved before the page opens, so the first render already knows the book
        // is owned.
        AppDataManager.getInstance().saveLibrary(Arrays.asList(owned), false);

        BookActivity book = openBook("bk-1003");
        assertTrue(book.findViewById(R.id.showBook).isShown());
        // An owned book shows showBook, and the whole buy layout is GONE (not just invisible).
        assertEquals(View.GONE, book.findViewById(R.id.buyLayout).getVisibility());
    }
}
