/*
 * Robolectric tests of reading an owned book in NativePDFReaderActivity, with native graphics so
 * that decoded page images have real sizes. The BookKey shadow makes CryptoUtils.decryptBookData
 * return the server's key for the book, so openOwnedBook can log in, open the book page and wait
 * for a reader whose current page is shown. Helpers drive the reader with MotionEvents built by
 * hand: drags on the annotation view, and taps, pinches and multi-pointer touches on the pager.
 * setNetwork turns the network off and on by swapping the active NetworkInfo, and the assertions
 * read PDFReaderManager's current page, state, options and annotation view. setUp replaces the
 * PDFReaderManager singleton, and tearDown destroys the book pages and Glide.
 */
package com.qualaro.android.booket.pdfreader;

import static com.qualaro.android.booket.TestHost.screenText;
import static com.qualaro.android.booket.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivityTest;
import com.qualaro.android.booket.TestHost;
import com.qualaro.android.booket.modules.SearchInBookResult;
import com.qualaro.android.booket.pdfreader.customviews.RAnnotationView;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * Reading an owned book, behind the app's key check: the test hands the code the book key where
 * CryptoUtils.decryptBookData gives it (the stand-in's key for the book), as a keyed device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadingTest.BookKey.class, instrumentedPackages = "com.qualaro.android.booket.utilities.crypto")
public class ReadingTest {

    @Implements(CryptoUtils.class)
    public static class BookKey {
        @Implementation
        protected static String decryptBookData(String bookToken) {
            // Returns the server's key for the token. Without this shadow, the owned-book test in
            // NativePDFReaderActivityTest shows the reader refusing the book.
            return TestHost.server.bookKey(bookToken);
        }
    }

    /**
     * The book the demo account owns: openOwnedBook opens it, and the annotation store is queried
     * by this token.
     */
    static final String BOOK = "bk-1003";

    @org.junit.After
    public void tearDown() {
        // Pending work settles first; then the book pages and Glide's loads are torn down, so
        // nothing from this test answers into the next one.
        TestHost.settle();
        NativePDFReaderActivityTest.destroyBookPages();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
        // Runs after startApp, so the new PDFReaderManager belongs to this test's application.
        NativePDFReaderActivityTest.freshReader();
    }

    /** The demo user logs in, opens the owned book's page and taps "show book". */
    static NativePDFReaderActivity openOwnedBook() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        BookActivity book = NativePDFReaderActivityTest.bookPage(BOOK);
        // Waiting for both the show-book button and a non-empty title makes the click land after
        // the book's detail has loaded.
        assertTrue(waitFor(() -> book.findViewById(R.id.showBook).isShown() && ((TextView) book.findViewById(R.id.title)).length() > 0, 10000));
        book.findViewById(R.id.showBook).performClick();
        // reader() follows the started activity and waits up to 20 s for the first page.
        return NativePDFReaderActivityTest.reader(book);
    }

    /**
     * Holds the NetworkInfo saved when the network is turned off. setNetwork(true) restores it, so
     * calling it before any setNetwork(false) sets the active info to null.
     */
    static android.net.NetworkInfo connected;

    static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        // Off means no active network at all (null), rather than a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    static RAnnotationView annotationView() {
        return PDFReaderManager.getInstance().getCurrentAnnotationView();
    }

    /** A touch on the page, from and to points given as fractions of it. */
    static void drag(float x1, float y1, float x2, float y2) {
        // The fractions are scaled by the annotation view's size: on a 1000×2000 view, (0.9, 0.1)
        // becomes (900, 200).
        RAnnotationView view = annotationView();
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth(), h = view.getHeight();
        // Down at t, one move straight to the end point at t+50, and up at t+100. The end position
        // repeats on the up event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2 * w, y2 * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
        // A 100 ms pause lets the view handle the gesture before the caller acts on it.
        TestHost.waitFor(() -> false, 100);
    }

    static void highlightFirstLine(NativePDFReaderActivity reader) {
        reader.findViewById(R.id.annotation).performClick();
        // A right-to-left drag across 30% of the width at 10% of the height, in annotation mode.
        // done then saves the highlight.
        drag(0.9f, 0.1f, 0.6f, 0.1f);
        reader.findViewById(R.id.done).performClick();

    }

    /** A single tap, confirmed once the double-tap time has passed. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the view's centre, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        // Idling the main looper for 600 ms lets its posted work, such as the deferred single-tap
        // handling, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Lets the main looper's clock run, so that lists lay out their rows. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Two fingers on the page image move apart, up and down. */
    static void pinch(View pager) {
        // The centre of the page image is converted to pager coordinates by subtracting window
        // positions. Example: pager at (0, 200) and image at (100, 300) with size 800×1000 give x
        // = 500, y = 600.
        int[] at = new int[2], page = new int[2];
        pager.getLocationInWindow(at);
        View image = PDFReaderManager.getInstance().getCurrentPageView().getView().findViewById(R.id.relativeLayout);
        image.getLocationInWindow(page);
        float x = page[0] - at[0] + image.getWidth() / 2f, y = page[1] - at[1] + image.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1, matching the pointer index carried in the POINTER_DOWN and
        // POINTER_UP action bits.
        ids[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down 40 px above the centre, alone.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - 40, 0));
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            // d is 40, 60, 80, 100, 120, 120 for i = 0 to 5, so the two fingers spread from 80 to
            // 240 px apart and lift at the widest spread.
            float d = 40 + 20 * Math.min(i, 4);
            MotionEvent.PointerCoords[] xy = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            xy[0].x = xy[1].x = x;
            xy[0].y = y - d;
            xy[1].y = y + d;
            xy[0].pressure = xy[1].pressure = 1;
            // Two-pointer event with pressure 1, meta and button state 0, precision 1, and device,
            // edge flags, source and flags all 0. The events are 20 ms apart, from t+20 to t+120.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), actions[i], 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts at y-120, where its last move left it.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x, y - 120, 0));
        frames();
    }

    /** One touch event on the pager with a pointer at each of the given x, y pairs. */
    static void touch(View pager, long t, int action, float... xy) {
        // Each x, y pair becomes one pointer with ids 0 to n-1. An odd trailing value is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        // Down time and event time are both t, so callers space their events by passing later
        // times.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself is checked first, then the children in order. The first
        // match wins; null means none was found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String lists(NativePDFReaderActivity reader) {
        // Opens the table-of-contents panel, which holds the annotation and bookmark lists, and
        // lets it lay out its rows.
        reader.findViewById(R.id.tableOfContent).performClick();
        frames();
        String text = screenText(reader);
        // Back closes the panel again, leaving the reader as it was, so lists can be called
        // repeatedly inside a waitFor.
        reader.onBackPressed();
        return text;
    }

    /** The screen once the page is in, with the panel shown again if a page jump closed it. */
    static String searchRow(NativePDFReaderActivity reader) {
        assertTrue(waitFor(NativePDFReaderActivityTest::pageShown, 10000));
        // tap toggles the panel, so it is tapped only when closed; a tap while the panel is open
        // would hide it.
        if (!PDFReaderManager.getInstance().getCurrentState().panelIsOpen) {
            tap(reader.findViewById(R.id.viewPager));
        }
        return screenText(reader);
    }

    /** Pages come decrypted from R33, R34 and the page images; a swipe shows page n/N. */
    @Test
    public void ownedBookShowsDecryptedPagesAndPageNumber() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        ImageView image = PDFReaderManager.getInstance().getCurrentPageView().getView().findViewById(R.id.image);
        // A non-zero intrinsic width shows the page image was decoded.
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        // The page field counts from 1 while pager items count from 0: item 0 shows "1", and item
        // 1 shows "2/320" with current page index 1.
        assertEquals("1", ((EditText) reader.findViewById(R.id.goToPage)).getText().toString());

        ((ViewPager) reader.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertTrue(waitFor(() -> screenText(reader).contains("2/320"), 15000));
        assertTrue(waitFor(NativePDFReaderActivityTest::pageShown, 10000));
        assertEquals(1, PDFReaderManager.getInstance().getCurrentPage().index);
    }

    /** Night mode, crop, the sepia filter and go to page change the page; a tap hides and shows the panel; back unwinds the panels, and a pinch zoom first; home closes the reader. */
    @Test
    public void toolsChangeThePageAndBackUnwinds() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        ImageView image = PDFReaderManager.getInstance().getCurrentPageView().getView().findViewById(R.id.image);
        reader.findViewById(R.id.night_mode).performClick();
        // Night mode sets a colour filter on the page image as well as the state flag.
        assertNotNull(image.getColorFilter());
        assertTrue(PDFReaderManager.getInstance().getCurrentState().nightmodeEnable);

        reader.findViewById(R.id.more).performClick();
        assertTrue(reader.findViewById(R.id.moreLayout).isShown());
        reader.findViewById(R.id.crop).performClick();
        assertTrue(PDFReaderManager.getInstance().getCurrentState().cropEnable);
        reader.findViewById(R.id.filter).performClick();
        reader.findViewById(R.id.sepia).performClick();
        assertTrue(reader.findViewById(R.id.sepia).isSelected());
        assertTrue(waitFor(NativePDFReaderActivityTest::pageShown, 10000));

        // The first back closes the filter choice and leaves the more layout; the second returns
        // to the main layout.
        reader.onBackPressed();
        assertTrue(reader.findViewById(R.id.moreLayout).isShown());
        reader.onBackPressed();
        assertTrue(reader.findViewById(R.id.layout).isShown());

        View panel = reader.findViewById(R.id.panel).findViewById(R.id.rootLayout);
        tap(reader.findViewById(R.id.viewPager));
        // The state flag flips at once, while the panel view hides only later, hence the wait.
        assertFalse(PDFReaderManager.getInstance().getCurrentState().panelIsOpen);
        assertTrue(waitFor(() -> !panel.isShown(), 15000));
        tap(reader.findViewById(R.id.viewPager));
        assertTrue(panel.isShown());

        EditText goToPage = reader.findViewById(R.id.goToPage);
        goToPage.setText("5");
        goToPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Entering page 5 moves the pager to item 4.
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(waitFor(() -> screenText(reader).contains("5/320"), 15000));

        // The pinch scales the page above 1 and turns zoom on. The next back resets the scale to 1
        // without finishing the reader.
        pinch(reader.findViewById(R.id.viewPager));
        View page = PDFReaderManager.getInstance().getCurrentPageView().getView();
        assertTrue(page.getScaleX() > 1f);
        assertTrue(PDFReaderManager.getInstance().getCurrentState().zoomEnable);
        reader.onBackPressed();
        assertEquals(1f, page.getScaleX(), 0f);
        assertFalse(reader.isFinishing());

        reader.findViewById(R.id.home).performClick();
        // home finishes the reader.
        assertTrue(reader.isFinishing());
    }

    /** Highlight, a note with its text and a bookmark are listed; an annotation's dialog deletes it. */
    @Test
    public void annotationsAndBookmarksAreListedAndDeleted() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        highlightFirstLine(reader);
        reader.findViewById(R.id.note).performClick();
        // A drag that starts and ends at the page centre, in note mode, opens the note dialog; its
        // first EditText takes the text.
        drag(0.5f, 0.5f, 0.5f, 0.5f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("یادداشت من");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();

        reader.findViewById(R.id.bookmark).performClick();
        // The page view's bookmark border shows once the bookmark is stored.
        assertTrue(waitFor(() -> PDFReaderManager.getInstance().getCurrentPageView().getView().findViewById(R.id.bookmarkBorder).isShown(), 15000));

        String lists = lists(reader);
        // The note's text is followed on the next line by its page row in the annotations list.
        assertTrue(lists, lists.contains("یادداشت من\nصفحه ۱"));
        // Only one bookmark is listed.
        assertEquals(1, ((ListView) reader.findViewById(R.id.readerBookmarks)).getAdapter().getCount());

        reader.findViewById(R.id.tableOfContent).performClick();
        frames();
        ListView annotations = reader.findViewById(R.id.readerAnnotations);
        // Every annotation whose text is the note is clicked; the latest dialog's negative button
        // then deletes it.
        for (int i = 0; i < annotations.getAdapter().getCount(); i++) {
            if ("یادداشت من".equals(((Annotation) annotations.getAdapter().getItem(i)).text)) {
                annotations.performItemClick(null, i, 0);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames();
        // lists() reopens the panel on each poll until the note is no longer listed.
        assertTrue(waitFor(() -> !lists(reader).contains("یادداشت من"), 15000));
    }

    /** S6: the hits of a word in the book are listed with their pages; a hit opens its page, where next and previous step through the hits and back leaves them; a word not in the book says so. */
    @Test
    public void searchInBookListsHitsAndOpensTheirPage() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        reader.findViewById(R.id.search_in_book).performClick();
        ((EditText) reader.findViewById(R.id.readerSearchText)).setText("زرافه");
        reader.findViewById(R.id.readerSearchButton).performClick();
        // A word with no hits in the book shows the not-found message.
        assertTrue(waitFor(() -> screenText(reader).contains("در این کتاب چیزی پیدا نشد"), 10000));

        ((EditText) reader.findViewById(R.id.readerSearchText)).setText("12");
        reader.findViewById(R.id.readerSearchButton).performClick();
        assertTrue(waitFor(() -> screenText(reader).contains("صفحه: ۱۲"), 10000));
        frames();
        ListView results = reader.findViewById(R.id.readerSearchResults);
        // second is the page of the second hit and hits is the number of results. Both check where
        // next goes and the "query, newline, position/total" counter.
        int second = ((SearchInBookResult) results.getItemAtPosition(1)).page_index, hits = results.getCount();
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Choosing a result closes the search menu and jumps to the hit's page: page 12 is pager
        // item 11.
        assertFalse(reader.findViewById(R.id.readerMenu).isShown());
        ViewPager pager = reader.findViewById(R.id.viewPager);
        assertEquals(11, pager.getCurrentItem());
        assertTrue(searchRow(reader), searchRow(reader).contains("12\n1/" + hits));

        reader.findViewById(R.id.next).performClick();
        assertEquals(second, pager.getCurrentItem());
        assertTrue(searchRow(reader), searchRow(reader).contains("12\n2/" + hits));
        reader.findViewById(R.id.previous).performClick();
        assertEquals(11, pager.getCurrentItem());
        assertTrue(searchRow(reader).contains("12\n1/" + hits));
        // Back leaves the hits for the main layout without finishing the reader.
        reader.onBackPressed();
        assertTrue(reader.findViewById(R.id.layout).isShown());
        assertFalse(reader.isFinishing());
    }

    /** An annotation's dialog shares the page with the annotation as an image. */
    @Test
    public void annotationIsSharedAsImage() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        highlightFirstLine(reader);
        reader.findViewById(R.id.tableOfContent).performClick();
        ListView annotations = reader.findViewById(R.id.readerAnnotations);
        frames();
        annotations.performItemClick(annotations.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        // A one-element array lets the lambda keep the started intent.
        Intent[] share = new Intent[1];
        assertTrue(waitFor(() -> (share[0] = shadowOf(reader).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** Downloaded, the book is read from its offline files without a network; not downloaded and offline, it does not open. */
    @Test
    public void offlineCopyIsReadWithoutNetworkAndOnlineBookNeedsIt() throws Exception {
        NativePDFReaderActivity online = openOwnedBook();
        // The owned book was read online; it has no downloaded copy.
        assertFalse(OfflineEBook.isEBookDownloaded(BOOK));
        online.finish();

        setNetwork(false);
        // With no network, bk-1002 has no local files either, so this reader only shows the error
        // message.
        PDFReaderManager.getInstance().openReader(online, PDFReaderManager.getInstance().getCurrentOptions().setBookToken("bk-1002"));
        NativePDFReaderActivity refused = (NativePDFReaderActivity) TestHost.followStarted(online);
        assertTrue(waitFor(() -> screenText(refused).contains("خطایی رخ داد"), 15000));

        for (String type : new String[] {"json", "webp"}) {
            // Both zips ("json" and "webp") come from the server and are unpacked into the offline
            // folder.
            File zip = new File(OfflineEBook.getOfflineEBookFolderPath(), "bk-1002-" + type + ".zip");
            java.nio.file.Files.write(zip.toPath(), TestHost.server.offlineZip("bk-1002", type));
            assertTrue(PDFReaderManager.getInstance().unzipFile(zip.getPath(), OfflineEBook.getOfflineEBookFolderPath(), true));
        }
        // The current options still carry bk-1002 from the open above. With the network still off,
        // the page image now decodes from the unpacked files.
        PDFReaderManager.getInstance().openReader(refused, PDFReaderManager.getInstance().getCurrentOptions());
        NativePDFReaderActivity offline = NativePDFReaderActivityTest.reader(refused);
        ImageView image = PDFReaderManager.getInstance().getCurrentPageView().getView().findViewById(R.id.image);
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        assertEquals("1", ((EditText) offline.findViewById(R.id.goToPage)).getText().toString());
    }

    /** Saved without a network, an annotation is kept locally and reaches the server on the next open; one deleted offline is removed there, and stays removed. */
    @Test
    public void offlineChangesAreSyncedOnNextOpen() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        highlightFirstLine(reader);
        // A created_at of 0 marks an annotation not yet created on the server, as
        // findUncreatedByBook at 849 relies on. Waiting for a non-zero value means the highlight
        // has synced.
        assertTrue(waitFor(() -> !PDFReaderManager.getInstance().getCurrentPage().annotations.isEmpty()
                && PDFReaderManager.getInstance().getCurrentPage().annotations.get(0).created_at != 0, 5000));
        String synced = PDFReaderManager.getInstance().getCurrentPage().annotations.get(0).token;

        setNetwork(false);
        // Deleting and writing a note with no network: the note is stored with created_at 0.
        PDFReaderManager.getInstance().deleteAnnotation(PDFReaderManager.getInstance().getCurrentPage().annotations.get(0), null);
        reader.findViewById(R.id.note).performClick();
        drag(0.5f, 0.5f, 0.5f, 0.5f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("نوشته در راه");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals(0, new AnnotationDatabaseHelper(reader).findUncreatedByBook(BOOK).get(0).created_at);
        reader.finish();

        setNetwork(true);
        // Turning the network back on and reopening the reader syncs the store until no uncreated
        // or deleted annotations remain.
        PDFReaderManager.getInstance().openReader(reader, PDFReaderManager.getInstance().getCurrentOptions());
        NativePDFReaderActivity again = NativePDFReaderActivityTest.reader(reader);
        AnnotationDatabaseHelper store = new AnnotationDatabaseHelper(again);
        assertTrue(waitFor(() -> store.findUncreatedByBook(BOOK).isEmpty() && store.findDeletedByBook(BOOK).isEmpty(), 15000));
        // The synced highlight deleted offline is gone from the markups; the offline note is there
        // once, with a server time.
        assertTrue(store.findMarkupsByBook(BOOK).stream().noneMatch(a -> a.token.equals(synced)));
        assertEquals(1, store.findMarkupsByBook(BOOK).stream().filter(a -> "نوشته در راه".equals(a.text) && a.created_at != 0).count());
        String lists = lists(again);
        assertTrue(lists, lists.contains("نوشته در راه\nصفحه ۱"));
    }

    /** A highlight drawn over a paragraph without words makes none; a tap where a highlight was deleted opens nothing and toggles the panel. */
    @Test
    public void emptyParagraphAndDeletedHighlightOpenNothing() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        EBookPage page = PDFReaderManager.getInstance().getCurrentPage();
        int before = page.annotations.size();
        reader.findViewById(R.id.annotation).performClick();
        // A highlight at 15% of the height; the wait confirms it was created on the server.
        drag(0.9f, 0.15f, 0.6f, 0.15f);
        reader.findViewById(R.id.done).performClick();
        assertTrue(waitFor(() -> page.annotations.size() > before && page.annotations.get(before).created_at != 0, 5000));
        setNetwork(false);
        // Deleted with no network, where the highlight was.
        PDFReaderManager.getInstance().deleteAnnotation(page.annotations.get(before), null);
        View pager = reader.findViewById(R.id.viewPager);
        int[] at = new int[2];
        annotationView().getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // The tap point is 75% across and 15% down the annotation view, in screen coordinates.
        float x = at[0] + 0.75f * annotationView().getWidth(), y = at[1] + 0.15f * annotationView().getHeight();
        touch(pager, t, MotionEvent.ACTION_DOWN, x, y);
        touch(pager, t + 50, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The tap opens no dialog; it only toggles the panel, which was open, to closed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PDFReaderManager.getInstance().getCurrentState().panelIsOpen);
        setNetwork(true);

        // With the first paragraph's words and the page's words cleared, the same highlight drag
        // must store nothing new: the markup count stays the same.
        page.paragraphs.get(0).words.clear();
        page.words.clear();
        int saved = new AnnotationDatabaseHelper(reader).findMarkupsByBook(BOOK).size();
        highlightFirstLine(reader);
        frames();
        assertEquals(saved, new AnnotationDatabaseHelper(reader).findMarkupsByBook(BOOK).size());
    }

    /** Zoomed in, a drag pans the page; a pinch whose second finger lifts while the first drags on moves the pan on from where it was. */
    @Test
    public void pinchEndingInADragKeepsThePan() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        View pager = reader.findViewById(R.id.viewPager);
        pinch(pager);
        View page = PDFReaderManager.getInstance().getCurrentPageView().getView();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        // Starting one second later keeps these events clear of the pinch's event times.
        long t = SystemClock.uptimeMillis() + 1000;
        touch(pager, t, MotionEvent.ACTION_DOWN, x, y);
        touch(pager, t + 20, MotionEvent.ACTION_MOVE, x - 20, y);
        touch(pager, t + 40, MotionEvent.ACTION_UP, x - 20, y);
        // After the pinch, a 20 px drag to the left pans the page by -20.
        assertEquals(-20f, page.getTranslationX(), 1f);

        t += 1000;
        touch(pager, t, MotionEvent.ACTION_DOWN, x, y);
        // A second finger touches 100 px below and lifts before the first finger moves on.
        touch(pager, t + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y + 100);
        touch(pager, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y + 100);
        touch(pager, t + 60, MotionEvent.ACTION_MOVE, x - 5, y);
        touch(pager, t + 80, MotionEvent.ACTION_UP, x - 5, y);
        // The further 5 px drag continues from -20 to -25, rather than starting over.
        assertEquals(-25f, page.getTranslationX(), 1f);
    }

    /** The page number shows again when its page is asked for after it faded; pages paged away from leave no views listening to the reader. */
    @Test
    public void pageNumberShowsAgainAndLeftPagesStopListening() throws Exception {
        NativePDFReaderActivity reader = openOwnedBook();
        View toast = reader.findViewById(R.id.toastLayout);
        ((ViewPager) reader.findViewById(R.id.viewPager)).setCurrentItem(1);
        frames();
        assertTrue(toast.isShown());
        waitFor(() -> false, 2000);
        // Two seconds of waiting plus 3000 ms of looper time let the page-number toast fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(toast.isShown());
        EditText goToPage = reader.findViewById(R.id.goToPage);
        goToPage.setText("2");
        // Asking for page 2, already the current page, shows the number again.
        goToPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        frames();
        assertTrue(toast.isShown());

        goToPage.setText("9");
        goToPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(waitFor(NativePDFReaderActivityTest::pageShown, 10000));
        java.lang.reflect.Field field = PDFReaderManager.class.getDeclaredField("stateListeners");
        field.setAccessible(true);
        // Every listener in PDFReaderManager's stateListeners that is a View must still be
        // attached: after the jump to page 9, views of pages left behind have stopped listening.
        for (android.support.v4.util.Pair<?, ?> listener : (java.util.List<android.support.v4.util.Pair<?, ?>>) field.get(PDFReaderManager.getInstance())) {
            assertFalse(listener.first instanceof View && !((View) listener.first).isAttachedToWindow());
        }
    }
}
