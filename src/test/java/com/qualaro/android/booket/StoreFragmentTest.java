/*
 * Drives MainActivity's store tab under Robolectric. It checks the vitrine rows built from the
 * server's reply, their covers, the basket badge and buttons, the error-and-retry path, and how
 * the age of the saved vitrine cache decides whether the server is asked again. Every test begins
 * in setUp, which tears Glide down, marks the tutorial seen and points the "booket.server"
 * property at the local server. tearDown waits for background requests and Glide loads to finish
 * so nothing reaches the next test. launchMain and the view-walking helpers are static so other
 * test classes can reuse them.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.android.booket.customviews.VitrineLayout;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.GlideRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreFragmentTest {
    /** Nothing listens here, so requests to it fail at once. */
    static final String DEAD_SERVER = "http://127.0.0.1:1";

    @Before
    public void setUp() throws Exception {
        // TestHost.server() sets "booket.server" back to the local server's URL each time. A
        // DEAD_SERVER value set by an earlier test therefore never carries over.
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        // Waits up to 10 s for the AsyncTask pool to be idle with an empty queue, then ends Glide.
        TestHost.settle();
    }

    public static MainActivity launchMain() {
        // TestHost.launch stops after onCreate if the activity finishes there; otherwise it
        // resumes it and makes it visible.
        return TestHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The vitrine rows of the store tab, in order. */
    public static List<VitrineLayout> rows(MainActivity main) {
        // Only direct children of storeLinearLayout that are VitrineLayouts are kept, so list
        // indices count rows and skip any other child.
        List<VitrineLayout> rows = new ArrayList<>();
        ViewGroup container = main.findViewById(R.id.storeLinearLayout);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof VitrineLayout) {
                rows.add((VitrineLayout) container.getChildAt(i));
            }
        }
        return rows;
    }

    /** The book items of a row, first book first. */
    public static List<View> items(VitrineLayout row) {
        // Assumes a fixed nesting: rListView's first child, then that child's first child, holds
        // the book items. A change to the row layout breaks these casts.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.rListView)).getChildAt(0)).getChildAt(0);
        List<View> items = new ArrayList<>();
        // Children are read from last to first, so index 0 of the result is the container's last
        // child.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            items.add(content.getChildAt(i));
        }
        return items;
    }

    static boolean coverLoaded(View item) {
        // Both must hold: an image drawable is set and the loading indicator is GONE.
        return ((ImageView) item.findViewById(R.id.image)).getDrawable() != null && item.findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    @Test
    public void storeShowsHeaderBannerAndBookRowsWithCovers() {
        // Set before launch so the badge is filled at creation; it is later expected as the digit
        // 3 written in Persian.
        AppDataManager.getInstance().setBasketCount(3);
        MainActivity main = launchMain();
        // Waits up to 10 s for all five rows and the first cover of row 1. Row 0 holds the header,
        // row 2 the banner, and rows 1, 3 and 4 are book rows.
        assertTrue(TestHost.waitFor(() -> rows(main).size() == 5 && coverLoaded(items(rows(main).get(1)).get(0)), 10000));

        List<VitrineLayout> rows = rows(main);
        // Confirms Glide.with hands back the app's GlideRequests type.
        assertTrue(Glide.with(main) instanceof GlideRequests);
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.headerLayout).getVisibility());
        // The header and banner images load separately from the row covers, so they get their own
        // 5 s wait.
        assertTrue(TestHost.waitFor(() -> ((ImageView) rows.get(0).findViewById(R.id.headerImage)).getDrawable() != null
                && ((ImageView) rows.get(2).findViewById(R.id.image)).getDrawable() != null, 5000));
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.bannerLayout).getVisibility());
        assertEquals(Arrays.asList("تازه‌ها", "رایگان‌ها", "پرفروش‌ها"), Arrays.asList(title(rows.get(1)), title(rows.get(3)), title(rows.get(4))));
        List<View> newBooks = items(rows.get(1));
        assertEquals(18, newBooks.size());
        assertEquals("دریا در فنجان", ((TextView) newBooks.get(0).findViewById(R.id.title)).getText().toString());
        assertEquals("نازنین کریمی", ((TextView) newBooks.get(0).findViewById(R.id.author)).getText().toString());

        TextView badge = main.findViewById(R.id.storeBasketDetail);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("۳", badge.getText().toString());

        // No log-in is done in this test. The basket click starts RegisterActivity with type 1;
        // since getIntExtra defaults to 0, a missing extra fails the check.
        main.findViewById(R.id.storeBasket).performClick();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(1, register.getIntExtra("type", 0));

        // Search switches MainActivity to tab index 2 instead of starting another activity.
        main.findViewById(R.id.storeSearch).performClick();
        assertEquals(2, main.currentTab);
        assertTrue(main.findViewById(R.id.searchSearch).isShown());
    }

    static String title(VitrineLayout row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void failedRequestShowsErrorAndRetryLoadsTheRows() throws Exception {
        // setUp already pointed the app at the live server; overriding it here makes the first
        // store request fail at once.
        System.setProperty("booket.server", DEAD_SERVER);
        MainActivity main = launchMain();
        // screenText only collects shown, on-screen TextViews, so the error text must actually be
        // visible.
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains(main.getString(R.string.error)), 10000));
        assertTrue(TestHost.screenText(main).contains(main.getString(R.string.retry)));
        assertTrue(rows(main).isEmpty());

        // The server is not restarted; the property is set back to it, so the retry request
        // succeeds.
        TestHost.server();
        // Searches from the decor view and clicks the first shown TextView whose text equals the
        // retry label.
        clickText(main.getWindow().getDecorView(), main.getString(R.string.retry));
        // A shown storeScrollView means the error view has given way to the rows.
        assertTrue(TestHost.waitFor(() -> rows(main).size() == 5 && main.findViewById(R.id.storeScrollView).isShown(), 10000));
    }

    /**
     * Rows younger than five hours are shown from the cache; a book row without books shows none
     * and draws no edge. A failed refresh shows the error over them, and retry shows each row once.
     */
    @Test
    public void freshCacheAnswersFirstAndRetryShowsEachRowOnce() throws Exception {
        VitrineBookList kept = new VitrineBookList();
        kept.type = "books";
        kept.title = "نگه‌داشته";
        kept.books = new ArrayList<>();
        AppDataManager.getInstance().saveVitrines(Arrays.<Vitrine>asList(kept));
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, an age of four hours, under the five-hour limit.
        AppDataManager.getInstance().setStoreLastTimeUpdated(System.currentTimeMillis() - 4 * 60 * 60 * 1000);
        System.setProperty("booket.server", DEAD_SERVER);

        MainActivity main = launchMain();
        // Checked right after launch with no wait, so the cached row is drawn while the activity
        // starts.
        assertEquals(1, rows(main).size());
        VitrineLayout row = rows(main).get(0);
        assertEquals("نگه‌داشته", title(row));
        assertTrue(items(row).isEmpty());
        assertEquals(View.GONE, row.findViewById(R.id.shadow).getVisibility());
        // The cache answers first, yet a refresh is still requested; it fails against DEAD_SERVER
        // and the retry label appears.
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains(main.getString(R.string.retry)), 10000));

        TestHost.server();
        clickText(main.getWindow().getDecorView(), main.getString(R.string.retry));
        assertTrue(TestHost.waitFor(() -> main.findViewById(R.id.storeScrollView).isShown(), 15000));
        // The count stays at one after retry, so the cached row is not added a second time.
        assertEquals(1, rows(main).size());
    }

    @Test
    public void cacheOlderThanFiveHoursIsAskedAgain() {
        VitrineBookList old = new VitrineBookList();
        old.type = "books";
        old.title = "کهنه";
        old.books = new ArrayList<>();
        AppDataManager.getInstance().saveVitrines(Arrays.<Vitrine>asList(old));
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours, past the limit, so launch asks the
        // server.
        AppDataManager.getInstance().setStoreLastTimeUpdated(System.currentTimeMillis() - 6 * 60 * 60 * 1000);

        MainActivity main = launchMain();
        assertTrue(TestHost.waitFor(() -> rows(main).size() == 5, 10000));
        assertEquals("تازه‌ها", title(rows(main).get(1)));
        // The saved cache now holds the server's five vitrines instead of the single old one.
        assertEquals(5, AppDataManager.getInstance().getVitrines().size());
    }

    /** Clicks the shown view whose text is the given one. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    static View findText(View view, String text) {
        // A view that is not shown prunes its whole subtree. The search is depth-first, and the
        // first match in child order wins.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
