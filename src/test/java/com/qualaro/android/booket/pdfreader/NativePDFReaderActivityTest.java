package com.qualaro.android.booket.pdfreader;

import static com.qualaro.android.booket.TestHost.screenText;
import static com.qualaro.android.booket.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivityTest;
import com.qualaro.android.booket.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The reader in preview: from a book page and from a search result, as a user who owns nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativePDFReaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
        // This runs after startApp, so the new manager belongs to this test's application.
        freshReader();
    }

    /**
     * Book pages built by a test, kept so tearDown can take them down.
     */
    static final java.util.List<org.robolectric.android.controller.ActivityController<BookActivity>> bookPages = new java.util.ArrayList<>();

    /** A book page; destroyed after the test, so that it leaves no library listener to later tests. */
    static BookActivity bookPage(String token) {
        // setup() runs create, start and resume, so the page begins loading at once.
        org.robolectric.android.controller.ActivityController<BookActivity> page = org.robolectric.Robolectric.buildActivity(BookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookToken", token)).setup();
        bookPages.add(page);
        return page.get();
    }

    @After
    public void tearDown() {
        TestHost.settle();
        // Settle comes first, so that work still running finishes before the pages are destroyed.
        destroyBookPages();
    }

    static void destroyBookPages() {
        // Glide's loads still running end here, so that none answers a page of this test in the
        // next one, after its fresh reader.
        com.bumptech.glide.Glide.tearDown();
        // Pause, stop and destroy run in lifecycle order, as a real finish would.
        for (org.robolectric.android.controller.ActivityController<BookActivity> page : bookPages) {
            page.pause().stop().destroy();
        }
        bookPages.clear();
    }

    /** A new PDFReaderManager for each test's application (the singleton keeps the first one's context, caches and listeners). */
    static void freshReader() throws Exception {
        // The constructor and the field are private. A new object from the no-argument constructor
        // replaces the static instance.
        java.lang.reflect.Constructor<PDFReaderManager> create = PDFReaderManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        java.lang.reflect.Field instance = PDFReaderManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
    }

    /** The current page's data and image are in (false until the reader has its pages). */
    static boolean pageShown() {
        try {
            // Before the reader has its pages, this call may throw NullPointerException; that
            // counts as not shown.
            PdfPageFragment page = PDFReaderManager.getInstance().getCurrentPageView();
            return page != null && page.isReady();
        } catch (NullPointerException notYet) {
            return false;
        }
    }

    static NativePDFReaderActivity reader(Activity from) throws Exception {
        NativePDFReaderActivity reader = (NativePDFReaderActivity) TestHost.followStarted(from);
        // a failed load is retried after 2, 4 and 8 s
        assertTrue(screenText(reader), waitFor(NativePDFReaderActivityTest::pageShown, 20000));
        return reader;
    }

    /** A book page's preview button shows its preview pages, and the last one tells how many pages the preview hides. */
    @Test
    public void previewFromBookPageShowsPagesAndHiddenPagesMessage() throws Exception {
        BookActivity book = bookPage("bk-1001");
        // The button is tapped only once the detail has filled the title.
        assertTrue(waitFor(() -> book.findViewById(R.id.preview).isShown() && ((TextView) book.findViewById(R.id.title)).length() > 0, 10000));
        book.findViewById(R.id.preview).performClick();
        NativePDFReaderActivity reader = reader(book);
        // "1/7" is the first of the preview's 7 pages.
        assertTrue(screenText(reader), screenText(reader).contains("1/7"));

        ((ViewPager) reader.findViewById(R.id.viewPager)).setCurrentItem(6);
        // The count is joined to the text with no space, so the match is exact.
        assertTrue(waitFor(() -> screenText(reader).contains("90pages found that are not visible in preview."), 10000));
        assertTrue(screenText(reader).contains("7/7"));
    }

    /** A search result's text opens the preview at the first hit of the query; next and previous step through the hits. */
    @Test
    public void previewFromSearchResultStepsThroughHits() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.search).performClick();
        EditText input = main.findViewById(R.id.searchSearch);
        input.requestFocus();
        input.setText("حلقه");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> main.findViewById(R.id.text) != null && main.findViewById(R.id.text).isShown(), 10000));
        main.findViewById(R.id.text).performClick();
        NativePDFReaderActivity reader = reader(main);
        // The query shows above the hit counter, which starts at 1 of 320.
        assertTrue(waitFor(() -> screenText(reader).contains("حلقه\n1/320"), 15000));

        reader.findViewById(R.id.next).performClick();
        assertTrue(waitFor(() -> screenText(reader).contains("2/320"), 15000));
        // The second hit is on page index 1.
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
        // From hit 2, previous goes to hit 1, then wraps round to hit 320, which is on page index
        // 4.
        reader.findViewById(R.id.previous).performClick();
        reader.findViewById(R.id.previous).performClick();
        assertTrue(waitFor(() -> screenText(reader).contains("320/320"), 15000));
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** From the app's start no device key unwraps the book's key, so an owned book does not open. */
    @Test
    public void ownedBookIsRefusedByTheKeyCheck() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Logged in, the user owns the book. With no shadow on CryptoUtils, the key check runs as
        // it is.
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        BookActivity book = bookPage("bk-1003");
        assertTrue(waitFor(() -> book.findViewById(R.id.showBook).isShown() && ((TextView) book.findViewById(R.id.title)).length() > 0, 10000));
        book.findViewById(R.id.showBook).performClick();
        NativePDFReaderActivity reader = (NativePDFReaderActivity) TestHost.followStarted(book);
        assertTrue(waitFor(() -> reader.findViewById(R.id.readerMessage).isShown(), 10000));
        assertEquals("خطایی رخ داد", ((android.widget.TextView) reader.findViewById(R.id.readerMessage)).getText().toString());
        // The error is all the reader shows; no page is made ready.
        assertFalse(pageShown());
    }
}
