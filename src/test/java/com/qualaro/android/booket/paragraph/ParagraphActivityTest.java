/*
 * Robolectric tests of a book's posts screen, reached through BookActivity's paragraph button or
 * launched directly. Helpers log in with the demo account, open the screen and wait until both
 * myPosts and allPosts are loaded. They also read the list rows back as text, send a post through
 * the dialog, and click visible texts by label. The tests cover the all and mine tabs for a
 * logged-in user and for a guest, refusal of a blank post, paging of ten posts at a time, and a
 * post written after an offline load. Each test starts the app in setUp and calls TestHost.settle
 * in tearDown.
 */
package com.qualaro.android.booket.paragraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivityTest;
import com.qualaro.android.booket.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J29: a book's posts from its page's paragraph button, all and mine, and a new post. */
@RunWith(RobolectricTestRunner.class)
public class ParagraphActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    static void logIn() throws Exception {
        // The mine tab and posting both depend on this login; the guest test below shows what
        // happens without it.
        RegisterActivityTest.logIn(RegisterActivityTest.main(), "demo@booket.example", "booket123");
    }

    /** The book's page, then its paragraph button; waits for the first tab to fill. */
    static ParagraphActivity open(String bookToken) throws Exception {
        // The book token travels as the "bookToken" extra, the same key that openOffline passes to
        // ParagraphActivity directly.
        BookActivity book = TestHost.launch(BookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookToken", bookToken));
        // the header may show with the related books, before the detail sets the button's click
        assertTrue(TestHost.waitFor(() -> book.findViewById(R.id.paragraph).isShown()
                && ((TextView) book.findViewById(R.id.title)).length() > 0, 10000));
        // The click starts ParagraphActivity; followStarted returns the activity that the book
        // page has just started.
        book.findViewById(R.id.paragraph).performClick();
        ParagraphActivity paragraph = (ParagraphActivity) TestHost.followStarted(book);
        // myPosts and allPosts stay null until each tab's first load answers. Waiting on both
        // means each tab holds a list, which may be empty: for bk-1005, allPosts has size 0.
        assertTrue(TestHost.waitFor(() -> paragraph.myPosts != null && paragraph.allPosts != null, 10000));
        return paragraph;
    }

    /** The texts between the tabs and the post button: author and body of each post shown, or the empty message. */
    static String shown(Activity paragraph) {
        // screenText joins the visible texts with newlines. The slice keeps what lies between the
        // my-posts tab label and the new-post label.
        String screen = TestHost.screenText(paragraph);
        String tabs = paragraph.getString(R.string.label_my_posts) + "\n";
        // Worked example: for "…\nMine\nA\nbody\nNew post", from points just past "Mine\n" and to
        // points at "\nNew post", giving "A\nbody".
        int from = screen.indexOf(tabs) + tabs.length();
        int to = screen.lastIndexOf("\n" + paragraph.getString(R.string.label_new_post));
        // With no rows, to falls one before from ("Mine\nNew post"). If the labels are missing, to
        // is -1. Both cases return "".
        return from < to ? screen.substring(from, to) : "";
    }

    /** Waits for the list to show the texts (the whole list, or its first rows). */
    static void assertShows(Activity paragraph, String texts, boolean whole) {
        // The current rows are the failure message. With whole set, the rows must equal texts
        // exactly; otherwise they need only start with it, because more rows may follow.
        assertTrue(shown(paragraph), TestHost.waitFor(() -> whole ? shown(paragraph).equals(texts) : shown(paragraph).startsWith(texts), 5000));
    }

    static Dialog write(Activity paragraph, String text) {
        // The post button opens the compose dialog, and the latest dialog is taken to be it.
        paragraph.findViewById(R.id.post).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.body)).setText(text);
        dialog.findViewById(R.id.send).performClick();
        // The dialog is returned so callers can tell a sent post (the dialog closes) from a
        // refused one (the dialog stays).
        return dialog;
    }

    @Test
    public void loggedInUserSeesAllPostsAndTheirOwnAndWritesOneThatShowsInBoth() throws Exception {
        logIn();
        ParagraphActivity paragraph = open("bk-1002");
        assertEquals("پاراگراف:\u200c سفر به ستاره‌ها", ((TextView) paragraph.findViewById(R.id.title)).getText().toString());
        // whole is true: the all tab holds exactly these three posts before anything is written.
        assertShows(paragraph, "ندا رستمی\nپایان باز داستان را دوست نداشتم.\nمینا کاظمی\nفصل فرود روی سیاره نفسم را بند آورد.\n"
                + "کیان سلیمی\nتوصیف سیاره‌ی یخ‌زده خیلی دقیق است.", true);
        paragraph.findViewById(R.id.my).performClick();
        assertShows(paragraph, "مینا کاظمی\nفصل فرود روی سیاره نفسم را بند آورد.", true);

        // The body is sent with leading and trailing spaces. The rows at 192 show it without them.
        Dialog dialog = write(paragraph, "  ترجمه‌ی خوبی هم دارد.  ");
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing(), 10000));
        // The new post is placed above the user's earlier post on the mine tab.
        assertShows(paragraph, "مینا کاظمی\nترجمه‌ی خوبی هم دارد.\nمینا کاظمی\nفصل فرود روی سیاره نفسم را بند آورد.", true);
        paragraph.findViewById(R.id.all).performClick();
        // whole is false because the older posts still follow these rows on the all tab.
        assertShows(paragraph, "مینا کاظمی\nترجمه‌ی خوبی هم دارد.\nندا رستمی\n", false);

        // the server keeps it: the book's paragraphs opened again show it on top of both tabs
        ParagraphActivity again = open("bk-1002");
        assertShows(again, "مینا کاظمی\nترجمه‌ی خوبی هم دارد.\nندا رستمی\n", false);
        // Four posts are the three posts seen first plus the new one; the two on the mine tab are
        // the earlier post and the new one.
        assertEquals(4, again.allPosts.size());
        assertEquals(2, again.myPosts.size());
    }

    /** A body of only spaces is sent empty and refused; the dialog stays with the text. A real one then replaces the empty message. */
    @Test
    public void emptyPostIsRefusedAndTheFirstPostOfABookShows() throws Exception {
        logIn();
        ParagraphActivity paragraph = open("bk-1005");
        // bk-1005 has no posts yet, so the list area shows only the empty message and the retry
        // label.
        assertShows(paragraph, paragraph.getString(R.string.empty_all_post_list) + "\n" + paragraph.getString(R.string.retry), true);

        // A body of three spaces is refused: a toast appears, the dialog stays with its text
        // unchanged, and allPosts is still empty.
        Dialog dialog = write(paragraph, "   ");
        assertTrue(RegisterActivityTest.toast("متن پست را بنویسید."));
        assertTrue(dialog.isShowing());
        assertEquals("   ", ((EditText) dialog.findViewById(R.id.body)).getText().toString());
        assertEquals(0, paragraph.allPosts.size());

        ((EditText) dialog.findViewById(R.id.body)).setText("شعر باران را از حفظم.");
        dialog.findViewById(R.id.send).performClick();
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing(), 10000));
        // After a real post the empty message is gone and the new post is the only row.
        assertShows(paragraph, "مینا کاظمی\nشعر باران را از حفظم.", true);
    }

    /** A guest reads everyone's posts, has none of their own, and cannot post. */
    @Test
    public void loggedOutUserReadsPostsButCannotWrite() throws Exception {
        // No logIn call here, so the all tab loads as a guest.
        ParagraphActivity paragraph = open("bk-1001");
        assertShows(paragraph, "آرش مهدوی\nمنتظر کتاب بعدی نویسنده هستم.\nندا رستمی\nدوباره خواندمش و باز هم لذت بردم.\n", false);
        paragraph.findViewById(R.id.my).performClick();
        // For a guest, the mine tab shows the empty-mine message and the retry label instead of
        // rows.
        assertShows(paragraph, paragraph.getString(R.string.empty_my_post_list) + "\n" + paragraph.getString(R.string.retry), true);
        paragraph.findViewById(R.id.all).performClick();
        assertShows(paragraph, "آرش مهدوی\nمنتظر کتاب بعدی نویسنده هستم.\n", false);

        Dialog dialog = write(paragraph, "می‌خواهم بنویسم.");
        // Sending as a guest gets the log-in toast, the dialog stays open, and allPosts keeps its
        // first page of 10.
        assertTrue(RegisterActivityTest.toast("ابتدا وارد حساب کاربری خود شوید."));
        assertTrue(dialog.isShowing());
        assertEquals(10, paragraph.allPosts.size());
    }

    /** Ten posts a page: scrolling loads the last two, and then no more is asked for. */
    @Test
    public void scrollingLoadsTheNextPageUntilTheLast() throws Exception {
        ParagraphActivity paragraph = open("bk-1001");
        ListView list = paragraph.findViewById(R.id.listView);
        // The first page holds 10 rows.
        assertEquals(10, list.getAdapter().getCount());

        assertTrue(TestHost.waitFor(() -> {
            // Each poll scrolls 400 px until the second page has arrived and the adapter count
            // reaches 12.
            list.scrollListBy(400);
            return list.getAdapter().getCount() == 12;
        }, 10000));
        assertTrue(TestHost.waitFor(() -> {
            list.scrollListBy(400);
            // Scrolling continues until position 11, the twelfth row, is on screen.
            return list.getLastVisiblePosition() == 11;
        }, 10000));
        assertTrue(TestHost.screenText(paragraph).contains("ندا رستمی\nبوی انار و حیاط خانه‌ی مادربزرگ را از همان صفحه‌ی اول حس کردم."));
        // Three more scrolls at the end of the list must add nothing: the count is still 12
        // afterwards, so no third page was loaded.
        for (int i = 0; i < 3; i++) {
            list.scrollListBy(400);
            assertTrue("no page after the last is asked for", list.isShown());
            // waitFor on a condition that is never true just lets 200 ms pass, giving any request
            // started by the scroll time to answer.
            TestHost.waitFor(() -> false, 200);
        }
        assertEquals(12, list.getAdapter().getCount());
    }

    /**
     * Walks the view tree depth-first and clicks every shown TextView whose text equals text
     * exactly. It does not stop at the first match.
     */
    static void tap(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Opened offline, both tabs fail at once; the network is back right after. */
    static ParagraphActivity openOffline(String bookToken) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Only the active network info is swapped, to a disconnected Wi-Fi state, for the launch.
        // The loads started at launch therefore fail.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ParagraphActivity paragraph = TestHost.launch(ParagraphActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ParagraphActivity.class).putExtra("bookToken", bookToken));
        // The saved info is restored right after launch, so later sends and retries go online.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        return paragraph;
    }

    /** After a failed load, a post is kept with no error and the retry shows it; the mine tab, never loaded, asks for no page when scrolled. */
    @Test
    public void afterAFailedLoadAPostIsKeptAndTheTabNeverLoadedAsksForNoPage() throws Exception {
        logIn();
        ParagraphActivity paragraph = openOffline("bk-1003");
        // The toast count before the post lets the test show that sending after failed loads
        // raises no toast.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = write(paragraph, "تمرین‌های حل‌شده کمک زیادی کرد.");
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing(), 10000));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Retry is tapped by its label; the list then shows the new post as its only row.
        tap(paragraph.getWindow().getDecorView(), paragraph.getString(R.string.retry));
        assertShows(paragraph, "مینا کاظمی\nتمرین‌های حل‌شده کمک زیادی کرد.", true);

        ParagraphActivity other = openOffline("bk-1001");
        // tap clicks only shown views, so only the visible tab's retry runs: allPosts loads, while
        // the mine tab is never loaded.
        tap(other.getWindow().getDecorView(), other.getString(R.string.retry));
        assertTrue(TestHost.waitFor(() -> other.allPosts != null, 10000));
        other.findViewById(R.id.my).performClick();
        ListView list = other.findViewById(R.id.listView);
        // Five scrolls of 400 px on the mine tab.
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(400);
        }
        // The last visible position is still 9, so no row past the tenth appeared and the scrolls
        // fetched no page.
        assertEquals(9, list.getLastVisiblePosition());
    }
}
