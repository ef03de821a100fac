/*
 * Exercises the search tab of a MainActivity launched through StoreFragmentTest. A query is sent
 * from the keyboard's search action or the search button, and the tests wait for the results
 * header to show. They then check the count text, the list adapter, the highlighted preview and
 * the book a row opens. Further tests cover clearing the query, loading a second page while
 * scrolling, and a late page for an earlier query that arrives after a new search.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.SearchResultAdapter;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.SearchResult;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    static MainActivity openSearchTab() {
        MainActivity main = StoreFragmentTest.launchMain();
        main.findViewById(R.id.search).performClick();
        return main;
    }

    /** Searches the word from the keyboard on the search tab and waits for the results. */
    static MainActivity searchFromKeyboard(String word) {
        MainActivity main = openSearchTab();
        EditText input = main.findViewById(R.id.searchSearch);
        input.requestFocus();
        input.setText(word);
        // Sends the keyboard's search action as if the user pressed it, without tapping the search
        // button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // resultText stays empty until the header is shown, so this waits up to 10 s for the
        // answer.
        assertTrue(TestHost.waitFor(() -> !resultText(main).isEmpty(), 10000));
        return main;
    }

    static String resultText(MainActivity main) {
        TextView text = main.findViewById(R.id.searchSearchResultText);
        // A hidden header counts as empty, so callers can wait on a non-empty text.
        return text.isShown() ? text.getText().toString() : "";
    }

    @Test
    public void searchFromKeyboardShowsCountAndHighlightedPreviewsAndOpensTheBook() {
        MainActivity main = searchFromKeyboard("جاوا");

        assertEquals("۱ نتیجه برای جست و جو کلمه جاوا", resultText(main));
        ListView list = main.findViewById(R.id.searchListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("مبانی برنامه‌نویسی جاوا", ((TextView) row.findViewById(R.id.title)).getText().toString());
        Spanned preview = (Spanned) ((TextView) row.findViewById(R.id.text)).getText();
        // Exactly one coloured span must mark the hit, covering just the query word.
        ForegroundColorSpan[] hits = preview.getSpans(0, preview.length(), ForegroundColorSpan.class);
        assertEquals(1, hits.length);
        assertEquals("جاوا", preview.subSequence(preview.getSpanStart(hits[0]), preview.getSpanEnd(hits[0])).toString());

        row.findViewById(R.id.image).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        // Tapping the row's image starts BookActivity with the row's book token as an extra.
        assertEquals("bk-1003", book.getStringExtra("bookToken"));
    }

    @Test
    public void searchButtonWithNothingFoundShowsTheEmptyResult() {
        MainActivity main = openSearchTab();
        EditText input = main.findViewById(R.id.searchSearch);
        input.requestFocus();
        input.setText("زرافه");
        main.findViewById(R.id.searchSearchButton).performClick();
        assertTrue(TestHost.waitFor(() -> !resultText(main).isEmpty(), 10000));

        assertEquals("۰ نتیجه برای جست و جو کلمه زرافه", resultText(main));
        assertEquals(0, ((ListView) main.findViewById(R.id.searchListView)).getAdapter().getCount());
        // With no results, the empty-result view is shown along with the zero count.
        assertTrue(main.findViewById(R.id.searchNoSearch).isShown());
    }

    /** An empty query sends nothing and shows the tab's default text again. */
    @Test
    public void emptyQueryShowsTheDefaultLayout() {
        MainActivity main = searchFromKeyboard("باران");
        EditText input = main.findViewById(R.id.searchSearch);

        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Checked at once, without waiting: the default layout replaces the results as soon as the
        // empty query is sent.
        assertTrue(main.findViewById(R.id.searchDefaultLayout).isShown());
        assertTrue(!main.findViewById(R.id.searchSearchLayout).isShown());
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("در میان کتاب‌های بوکت جستجو کنید"), 15000));
    }

    /** Recycled rows keep their holders, and page 2 comes below page 1 (ten results a page). */
    @Test
    public void draggingTheResultsLoadsTheNextPageBelowTheFirst() {
        MainActivity main = searchFromKeyboard("و");
        ListView list = main.findViewById(R.id.searchListView);
        // The first page holds ten of the 18 results this query matches.
        assertEquals(10, list.getAdapter().getCount());
        Object first = list.getAdapter().getItem(0);

        assertTrue(TestHost.waitFor(() -> {
            // Each poll scrolls 400 px further until the next page is appended: 10 plus 8 gives 18
            // rows.
            list.scrollListBy(400);
            return list.getAdapter().getCount() == 18;
        }, 10000));
        // The first item is unchanged, so page 2 was added below page 1, not in its place.
        assertEquals(first, list.getAdapter().getItem(0));
        assertTrue(TestHost.waitFor(() -> {
            list.scrollListBy(400);
            // Row 17, the last of the 18, must be reachable by scrolling.
            return list.getLastVisiblePosition() == 17;
        }, 10000));
    }

    /** Page 2 of an earlier search that answers after a new search is not added to its results. */
    @Test
    public void aLatePageOfAnEarlierSearchIsDropped() {
        MainActivity main = searchFromKeyboard("و");
        ListView list = main.findViewById(R.id.searchListView);
        // A copy of the first query's results, taken before the new search replaces them.
        List<SearchResult> earlier = new ArrayList<>(((SearchResultAdapter) list.getAdapter()).results);
        EditText input = main.findViewById(R.id.searchSearch);
        input.setText("جاوا");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestHost.waitFor(() -> resultText(main).endsWith("جاوا"), 10000));

        Pagination page2 = new Pagination();
        page2.current_page = 2;
        page2.total = 18;
        // Delivers a page-2 answer for the earlier query straight to the fragment, after the
        // search has moved on.
        main.getSearchFragment().onSearchResult(new ResultHolder(true, null, null), "و", earlier, page2);
        // The list still holds only the single result of the new query.
        assertEquals(1, list.getAdapter().getCount());
    }
}
