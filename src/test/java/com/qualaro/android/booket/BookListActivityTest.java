/*
 * Robolectric test of the book list opened from the new-books row's title in the store. It checks
 * that the list fills its first page from the server, asks for the next page when the last item is
 * selected, stops asking once the server's total is reached, opens the book page for a tapped
 * item, and closes on back. The store screen comes from StoreFragmentTest.launchMain, and the list
 * activity is the one main really started, taken through TestHost.followStarted.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.qualaro.android.booket.customviews.VitrineLayout;
import com.qualaro.android.booket.modules.book.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookListActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** The "more" list of the new-books row pages through the server's list and stops at its total. */
    @Test
    public void vitrineTitleOpensListThatPagesUpToTotal() throws Exception {
        MainActivity main = StoreFragmentTest.launchMain();
        assertTrue(TestHost.waitFor(() -> StoreFragmentTest.rows(main).size() == 5, 10000));
        VitrineLayout newBooks = StoreFragmentTest.rows(main).get(1);
        newBooks.findViewById(R.id.title).performClick();

        BookListActivity list = (BookListActivity) TestHost.followStarted(main);
        GridView grid = list.findViewById(R.id.gridView);
        // The first page holds 15 books. The grid must also be shown, because a loading view can
        // stand in its place while a page is fetched.
        assertTrue(TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 15 && grid.isShown(), 10000));
        assertTrue(TestHost.screenText(list).startsWith("تازه‌ها\nدریا در فنجان\nنازنین کریمی"));

        // Selecting index 14, the last loaded item, triggers the next page request. The count then
        // grows to 18, which is the server's total for this list.
        grid.setSelection(14);
        assertTrue(TestHost.waitFor(() -> grid.getAdapter().getCount() == 18 && grid.isShown(), 10000));
        assertEquals("bk-1008", ((Book) grid.getAdapter().getItem(17)).token);

        // At the total no further page is asked for, so the list stays on screen as it is.
        grid.setSelection(17);
        TestHost.waitFor(() -> !grid.isShown(), 15000);
        assertTrue(grid.isShown());
        assertEquals(18, grid.getAdapter().getCount());
        assertFalse(TestHost.screenText(list).contains(list.getString(R.string.empty_book_list)));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent book = shadowOf(list).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        // The first grid item is bk-1018, and its token travels to BookActivity in the bookToken
        // extra.
        assertEquals("bk-1018", book.getStringExtra("bookToken"));

        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
        // After back, main is still on the store with its loading layout visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.storeLoadingLayout).getVisibility());
    }
}
