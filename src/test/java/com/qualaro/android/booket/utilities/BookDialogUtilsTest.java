package com.qualaro.android.booket.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.StoreFragmentTest;
import com.qualaro.android.booket.TestHost;
import com.qualaro.android.booket.customviews.FlipViewPager;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.modules.EBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookDialogUtilsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** A long press on a cover opens the flip book, which turns from its cover to the first preview pages. */
    @Test
    public void longPressOnACoverFlipsThroughThePreviewPages() {
        MainActivity main = StoreFragmentTest.launchMain();
        // The store shows five rows once its data has loaded; the wait allows up to 10 s.
        assertTrue(TestHost.waitFor(() -> StoreFragmentTest.rows(main).size() == 5, 10000));
        // the new-books row: its tenth book is bk-1009, four pages of preview
        StoreFragmentTest.items(StoreFragmentTest.rows(main).get(1)).get(9).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("شبکه‌های کامپیوتری", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        FlipViewPager pager = dialog.findViewById(R.id.flipViewPager);
        assertTrue(TestHost.waitFor(() -> pager.getAdapter() != null && ((ImageView) dialog.findViewById(R.id.image)).getDrawable() != null, 10000));
        // the cover slides aside, then the book opens at the first inner pages
        // (the image may still hold its placeholder, so the wait runs on until the cover has come)
        TestHost.waitFor(() -> {
            // Each poll moves the looper clock 200 ms so the cover animation can progress.
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
            return dialog.findViewById(R.id.imageLayout).getVisibility() == View.GONE;
        }, 10000);
        // The wait's result is not checked, so the cover's removal is asserted here.
        assertEquals(View.GONE, dialog.findViewById(R.id.imageLayout).getVisibility());
        assertTrue(pager.isShown());
        // four shown pages less one for an odd count, the cover and a blank: rows (blank, 2), (1, 0), (cover)
        assertEquals(3, pager.getAdapter().getCount());
        // Both page images have loaded and the right page's loading view is hidden.
        assertTrue(TestHost.waitFor(() -> ((ImageView) pager.findViewById(R.id.left)).getDrawable() != null
                && ((ImageView) pager.findViewById(R.id.right)).getDrawable() != null
                && pager.findViewById(R.id.rightLoading).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void bookWithoutAReadyEBookHasNoFlipBook() {
        MainActivity main = StoreFragmentTest.launchMain();
        Book book = new Book();
        book.token = "bk-1001";
        book.e_book = new EBook();
        // An e-book that is not ready gets no flip book.
        book.e_book.status = "PENDING";

        // With no preview to show, no dialog is returned and a toast says so.
        assertNull(BookDialogUtils.showCuteBookDialog(main, book));
        assertEquals(main.getString(R.string.ebook_preview_not_available), ShadowToast.getTextOfLatestToast());
    }
}
