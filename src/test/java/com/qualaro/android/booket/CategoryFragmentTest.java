/*
 * Robolectric tests of the category tab on the main screen. They walk the category tree from the
 * root through two levels, open book lists for a leaf and for an inner category, climb back up
 * with the back control and the system back key, and check that a loaded tree is served again from
 * AppDataManager's cache when the server cannot be reached. tapRow and title are shared helpers
 * that work on the category list and its heading.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.categoryTitle)).getText().toString();
    }

    /** Taps the list row at the position (the list's first row is a spacer). */
    static void tapRow(MainActivity main, int position) {
        // The list's position 0 is a spacer, so root categories start at position 1.
        ListView list = main.findViewById(R.id.categoryListView);
        // getChildAt takes an index among the views on screen, so the first visible position is
        // subtracted. For example, position 3 with first visible 0 clicks child 3.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        // The condition never holds, so the call only lets about 100 ms pass for the click's work
        // to run.
        TestHost.waitFor(() -> false, 100);
    }

    @Test
    public void categoryTreeDrillsDownToALeafListAndBack() throws Exception {
        MainActivity main = StoreFragmentTest.launchMain();
        main.findViewById(R.id.categories).performClick();
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("ادبیات"), 10000));
        // Each category row shows its name and then a line counting its subcategories and books.
        // The root heading comes first.
        assertTrue(TestHost.screenText(main).contains("همه دسته‌بندی‌ها\nفنی و مهندسی\n۲ زیرشاخه و ۵ کتاب\nعلوم پایه"));
        // At the root there is no back control.
        assertEquals(View.GONE, main.findViewById(R.id.categoryBack).getVisibility());

        // Position 3 is the third root category, after the spacer at 0.
        tapRow(main, 3);
        assertEquals("ادبیات", title(main));
        assertTrue(TestHost.screenText(main).contains("داستان\n۳ زیرشاخه و ۷ کتاب\nشعر\n۱ زیرشاخه و ۲ کتاب"));
        tapRow(main, 1);
        assertEquals("داستان", title(main));
        assertTrue(TestHost.screenText(main).contains("رمان ایرانی\n۲ کتاب\nداستان کوتاه\n۳ کتاب"));

        // A category without subcategories opens a BookListActivity instead of drilling down.
        tapRow(main, 1);
        BookListActivity leaf = (BookListActivity) TestHost.followStarted(main);
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(leaf).contains("کوچه‌ی اقاقیا"), 10000));
        assertTrue(TestHost.screenText(leaf).startsWith("رمان ایرانی\n"));
        assertTrue(TestHost.screenText(leaf).contains("باغ انار"));

        // Tapping the heading opens the book list for the category being shown, here the one the
        // last drill-down reached.
        main.findViewById(R.id.categoryTitle).performClick();
        BookListActivity field = (BookListActivity) TestHost.followStarted(main);
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(field).contains("مسافر ماه"), 10000));
        assertTrue(TestHost.screenText(field).startsWith("داستان\n"));

        // The back control goes up one level. The system back key then goes up again to the root,
        // and the activity does not finish.
        main.findViewById(R.id.categoryBack).performClick();
        assertEquals("ادبیات", title(main));
        main.onBackPressed();
        assertEquals("همه دسته‌بندی‌ها", title(main));
        assertTrue(!main.isFinishing());
    }

    /** Once loaded, the tree is answered from its cache, even with the server out of reach. */
    @Test
    public void categoryTreeComesFromItsCache() throws Exception {
        MainActivity first = StoreFragmentTest.launchMain();
        first.findViewById(R.id.categories).performClick();
        // The first launch fills AppDataManager's category tree from the server.
        assertTrue(TestHost.waitFor(() -> !AppDataManager.getInstance().getCategoryTree().isEmpty(), 10000));

        // Later launches in this test read the server address from this system property, so the
        // tree cannot be fetched again.
        System.setProperty("booket.server", StoreFragmentTest.DEAD_SERVER);
        MainActivity main = StoreFragmentTest.launchMain();
        main.findViewById(R.id.categories).performClick();
        // There is no event to wait for, because a cache hit shows no loading state, so the test
        // just lets 500 ms pass.
        TestHost.waitFor(() -> false, 500);
        // Each row gives two texts, name then count line. That puts the three root names at
        // indices 0, 2 and 4.
        assertEquals(Arrays.asList("فنی و مهندسی", "علوم پایه", "ادبیات"), Arrays.asList(
                TestHost.texts(main.findViewById(R.id.categoryListView)).get(0),
                TestHost.texts(main.findViewById(R.id.categoryListView)).get(2),
                TestHost.texts(main.findViewById(R.id.categoryListView)).get(4)));
        // No retry text, so the list was not a failed request.
        assertTrue(!TestHost.screenText(main).contains(main.getString(R.string.retry)));
    }
}
