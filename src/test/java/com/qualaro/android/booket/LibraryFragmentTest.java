/*
 * Robolectric tests of the library tab. Each test logs a new user into the test server through
 * userWithBooks, with owned books and their expiry times, and then checks the rows the tab lists.
 * Other tests cover offline copies made by DownloadBookService: their decryption, deletion,
 * removal when a rental ends, and invalidation when the book's version changes. The last test
 * covers the clock-change and connectivity broadcasts that block and then reopen reading. Offline
 * copies are files under OfflineEBook's paths, and they persist across launches within a test.
 * That is why putOfflineCopy can seed one before login, and why a fresh main screen can see the
 * copy a previous one left.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.NativePDFReaderActivity;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import booketserver.StandInServer;

/** The library tab, offline copies and their housekeeping, and the clock and network receivers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    /**
     * One day in milliseconds, used to place expiry times in the past or future.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The server started for this test, used to add users, grant books and change book data.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** A new user of the stand-in who owns the given books (token, expiry in ms or -1), logged in, on the library tab once it lists the shown rows. */
    MainActivity userWithBooks(int shown, Object... owned) throws Exception {
        // A random address keeps each test's user separate on the server.
        String email = "reader" + new Random().nextInt(1000000000) + "@booket.example";
        server.addUser(email, "secret12");
        // owned is read in pairs of a String token and a Long expiry. An odd length makes owned[i
        // + 1] throw ArrayIndexOutOfBoundsException, and other types throw ClassCastException.
        for (int i = 0; i < owned.length; i += 2) {
            server.giveBook(email, (String) owned[i], (Long) owned[i + 1]);
        }
        MainActivity main = RegisterActivityTest.main();
        RegisterActivityTest.logIn(main, email, "secret12");
        main.findViewById(R.id.library).performClick();
        // The screen text is the failure message, so a wrong row count shows what the tab
        // displayed.
        assertTrue(TestHost.screenText(main), TestHost.waitFor(() -> rows(main).size() == shown, 10000));
        return main;
    }

    static List<View> rows(Activity main) {
        // The book rows live two ViewGroup levels under the library list. The first child at that
        // level is skipped, so one child gives an empty list.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.libraryListView)).getChildAt(0)).getChildAt(0);
        View[] out = new View[content.getChildCount() - 1];
        for (int i = 1; i < content.getChildCount(); i++) {
            out[i - 1] = content.getChildAt(i);
        }
        return Arrays.asList(out);
    }

    static View row(Activity main, String title) {
        for (View row : rows(main)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    static Intent nextDownload() {
        Intent next;
        // Drains the started-service queue up to the first DownloadBookService intent. Other
        // services are dropped, and null means none is left.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && !next.getComponent().getClassName().equals(DownloadBookService.class.getName()));
        return next;
    }

    static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads only the dialog's text view. Unlike BookActivityTest.dialogText, it returns null,
        // not "", when no dialog is showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.text)).getText().toString() : null;
    }

    /** The offline copy as the download leaves it: the json part and the page images' folder. */
    static void putOfflineCopy(String token) throws Exception {
        // Creates an empty json file and an empty page-image folder at the paths OfflineEBook
        // checks, so the book counts as downloaded without any real data.
        new File(OfflineEBook.getEBookImagePath(token)).mkdirs();
        new File(OfflineEBook.getEBookPath(token)).getParentFile().mkdirs();
        new File(OfflineEBook.getEBookPath(token)).createNewFile();
    }

    @Test
    public void demoUserLogsInFromTheLibraryTabAndSeesOwnedBooksWithDatesButTheDownloadIsRefused() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        Activity login = RegisterActivityTest.open(main, R.id.library, 0);
        // Logged out, the tab shows the empty-library text behind the login screen.
        assertTrue(TestHost.screenText(main).contains(main.getString(R.string.empty_library)));
        RegisterActivityTest.type(login, R.id.registerUsername, "demo@booket.example");
        RegisterActivityTest.type(login, R.id.registerPassword, "booket123");
        login.findViewById(R.id.registerLogin).performClick();
        assertTrue(RegisterActivityTest.finishes(login));
        // The demo user owns two books: one bought and one rented.
        assertTrue(TestHost.waitFor(() -> rows(main).size() == 2, 10000));

        View bought = row(main, "مبانی برنامه‌نویسی جاوا");
        View rented = row(main, "سفر به ستاره‌ها");
        assertFalse(shows(bought, R.id.expireTime));
        // A bought book shows no expiry. The rental is expected to end seven days from now, and
        // its text uses MiscUtils.formatDateFromMillis for that instant.
        assertEquals("این کتاب تا تاریخ " + MiscUtils.formatDateFromMillis(System.currentTimeMillis() + 7 * DAY) + " قابل مشاهده است", ((TextView) rented.findViewById(R.id.expireTime)).getText().toString());
        // A book the user does not own is not listed.
        assertFalse(TestHost.screenText(main).contains("کوچه‌ی اقاقیا"));
        assertTrue(shows(bought, R.id.libraryDownloadLayout));

        // The library hint dialog shows when the tab is opened again, and only until it is
        // confirmed with ok. The next open shows no dialog.
        main.findViewById(R.id.store).performClick();
        main.findViewById(R.id.library).performClick();
        assertEquals(main.getString(R.string.library_hint), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        main.findViewById(R.id.store).performClick();
        main.findViewById(R.id.library).performClick();
        assertNull(dialogText());

        // The demo user's download fails with an error toast, and no download service is started.
        bought.findViewById(R.id.libraryDownload).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطایی پیش آمد."));
        assertNull(nextDownload());
    }

    /** A cover that fails to load is tried twice more, and its row stays with the loading bar. */
    @Test
    public void aCoverThatFailsToLoadIsTriedTwiceMore() throws Exception {
        // Points bk-1006's rounded cover at a path the cover cannot load from. The finally block
        // puts the working cover back for later tests.
        server.setRoundedCover("bk-1006", "/covers/bk-1006.png");
        try {
            MainActivity main = userWithBooks(1, "bk-1006", -1L);
            RecyclerView list = main.findViewById(R.id.libraryListView);
            // The adapter's retry count for position 0 reaches 3, matching the first attempt plus
            // two more.
            assertTrue(TestHost.waitFor(() -> ((com.qualaro.android.booket.adapters.LibraryAdapter) list.getAdapter()).retryCounts[0] == 3, 10000));
            assertTrue(shows(row(main, "تاریخ علم"), R.id.loading));
        } finally {
            server.setRoundedCover("bk-1006", "/images/cover-6.png");
        }
    }

    /** On a device set to Tehran's time, a rental that ends in the evening shows its own day. */
    @Test
    public void aRentalEndingInTheEveningShowsItsOwnDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is swapped for the test and restored in finally, since formatting
        // uses the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            // The rental ends at 21:00 Tehran time, three days from now.
            long evening = java.time.ZonedDateTime.now(java.time.ZoneId.of("Asia/Tehran")).plusDays(3).withHour(21).withMinute(0).toInstant().toEpochMilli();
            MainActivity main = userWithBooks(1, "bk-1001", evening);
            // The expected text formats the instant 12 hours earlier. For an end at 21:00 on day
            // D, that is 09:00 on D, so the row shows day D.
            assertEquals(BookDialogUtils.formatExpiry(evening - 12 * 60 * 60 * 1000L), ((TextView) row(main, "باغ انار").findViewById(R.id.expireTime)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aPendingBookShowsItsDialogAndOffersNoDownload() throws Exception {
        MainActivity main = userWithBooks(1, "bk-1008", -1L);
        View pending = row(main, "شب‌های کوتاه");
        // A pending book offers neither download nor delete.
        assertFalse(shows(pending, R.id.libraryDownloadLayout));
        assertFalse(shows(pending, R.id.libraryDeleteLayout));
        pending.performClick();
        assertEquals(main.getString(R.string.ebook_status_is_pending), dialogText());
        // Tapping it only shows the pending dialog and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Behind the key check: the code holds the book key, so the test starts the download where the check lets it. */
    @Test
    @SuppressWarnings("unchecked")
    public void downloadBehindTheKeyCheckUnzipsBothPartsIntoAnOfflineCopy() throws Exception {
        MainActivity main = userWithBooks(1, "bk-1005", -1L);
        RecyclerView list = main.findViewById(R.id.libraryListView);
        // The view holders are read from RecyclerView's private holders field by reflection. Index
        // 1 and position 1 are the book row, after the first child that rows() skips.
        Field holders = RecyclerView.class.getDeclaredField("holders");
        holders.setAccessible(true);
        RecyclerView.ViewHolder holder = ((List<RecyclerView.ViewHolder>) holders.get(list)).get(1);
        ((com.qualaro.android.booket.adapters.LibraryAdapter) list.getAdapter()).startDownload(holder, 1);

        // The download runs as two service starts, page images (webp) first and then the json.
        // Each intent is run by hand through buildService.
        for (String type : new String[] {"webp", "json"}) {
            Intent intent = nextDownload();
            assertEquals(type, intent.getStringExtra("TYPE"));
            Robolectric.buildService(DownloadBookService.class, intent).create().startCommand(0, 1);
            // Each part is done when the service's static downloading flag is false and
            // OfflineEBook reports that part present.
            assertTrue(TestHost.waitFor(() -> !DownloadBookService.downloading
                    && (type.equals("webp") ? OfflineEBook.isEBookWebpDownloaded("bk-1005") : OfflineEBook.isEBookJsonDownloaded("bk-1005")), 20000));
        }
        View row = row(main, "شعرهای باران");
        // With both parts in, the row swaps its download layout for the delete layout, and
        // progress reads 100.
        assertTrue(TestHost.waitFor(() -> shows(row, R.id.libraryDeleteLayout) && !shows(row, R.id.libraryDownloadLayout), 15000));
        assertEquals(100, OfflineEBook.get("bk-1005").getProgress());

        String key = server.bookKey("bk-1005");
        // The json part is decrypted with the md5 hex of the book key and of the salt string, then
        // inflated, then parsed into an EBook.
        byte[] json = CryptoUtils.inflateBytes(CryptoUtils.decryptFile(new File(OfflineEBook.getEBookPath("bk-1005")), CryptoUtils.md5Hex(key), CryptoUtils.md5Hex("BOOK_KEY_SALT")));
        EBook eBook = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), EBook.class);
        // The book has 64 pages, so index 63 is the last one. Its page file must exist.
        assertEquals(64, eBook.pages.size());
        assertTrue(new File(OfflineEBook.getEBookPagePath("bk-1005", 63)).exists());
        // Page images use the same key but a different salt string.
        byte[] image = CryptoUtils.decryptFile(new File(OfflineEBook.getOfflineEBookFolderPath() + eBook.pages.get(63).image.webp), CryptoUtils.md5Hex(key), CryptoUtils.md5Hex("Booket"));
        // Bytes 1 to 3 of a PNG file's signature are the ASCII letters PNG, so this proves the
        // image decrypted to a PNG.
        assertEquals("PNG", new String(image, 1, 3, StandardCharsets.US_ASCII));
    }

    /** An archive that cannot be unzipped (a file stands where its folder goes) is a failed download. */
    @Test
    @SuppressWarnings("unchecked")
    public void anArchiveThatCannotBeUnzippedIsAFailedDownload() throws Exception {
        MainActivity main = userWithBooks(1, "bk-1005", -1L);
        // A plain file is created where the page-image folder's parent must go, so unzipping
        // cannot create that folder.
        File blocked = new File(OfflineEBook.getEBookImagePath("bk-1005")).getParentFile();
        blocked.getParentFile().mkdirs();
        blocked.createNewFile();
        RecyclerView list = main.findViewById(R.id.libraryListView);
        Field holders = RecyclerView.class.getDeclaredField("holders");
        holders.setAccessible(true);
        ((com.qualaro.android.booket.adapters.LibraryAdapter) list.getAdapter()).startDownload(((List<RecyclerView.ViewHolder>) holders.get(list)).get(1), 1);

        // Only the first download intent is run. Its unzip failure is enough to show the
        // download_failed toast.
        Robolectric.buildService(DownloadBookService.class, nextDownload()).create().startCommand(0, 1);
        assertTrue(TestHost.waitFor(() -> main.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void deletingTheOfflineCopyRemovesItsFilesAndOffersTheDownloadAgain() throws Exception {
        // The copy is seeded before login, so the row shows the delete layout from the start.
        putOfflineCopy("bk-1001");
        MainActivity main = userWithBooks(1, "bk-1001", -1L);
        View row = row(main, "باغ انار");
        assertTrue(shows(row, R.id.libraryDeleteLayout));
        row.findViewById(R.id.libraryDelete).performClick();
        assertEquals(main.getString(R.string.delete_book_text), dialogText());
        // Confirming the dialog deletes both the json file and the image folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        assertEquals(main.getString(R.string.remove_downloaded_book_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(OfflineEBook.getEBookPath("bk-1001")).exists());
        assertFalse(new File(OfflineEBook.getEBookImagePath("bk-1001")).exists());
        assertTrue(shows(row, R.id.libraryDownloadLayout));
        assertFalse(shows(row, R.id.libraryDeleteLayout));
        // After deletion the row offers the download again, with no invalidation text.
        assertFalse(shows(row, R.id.invalidateText));
    }

    @Test
    public void anEndedRentalDropsOutAndItsOfflineCopyIsDeleted() throws Exception {
        putOfflineCopy("bk-1015");
        // bk-1015's rental ended a day ago. bk-1001 is owned with no end date, so the tab still
        // lists exactly one row.
        MainActivity main = userWithBooks(1, "bk-1015", System.currentTimeMillis() - DAY, "bk-1001", -1L);
        assertTrue(TestHost.screenText(main).contains("باغ انار"));
        // The ended rental is not listed, and both files of its offline copy are gone.
        assertNull(row(main, "آواز چکاوک"));
        assertFalse(new File(OfflineEBook.getEBookImagePath("bk-1015")).exists());
        assertFalse(new File(OfflineEBook.getEBookPath("bk-1015")).exists());
    }

    @Test
    public void aMinorVersionChangeInvalidatesTheCopyAndAMajorOneRemovesIt() throws Exception {
        putOfflineCopy("bk-1014");
        // The local copy is marked 1.0.0, matching the server, so it first shows as a valid
        // download.
        OfflineEBook.setEBookVersion("bk-1014", "1.0.0");
        MainActivity main = userWithBooks(1, "bk-1014", -1L);
        assertTrue(shows(row(main, "قصه‌های شب یلدا"), R.id.libraryDeleteLayout));
        try {
            // Each change of the server's version is checked by a new main screen, whose library
            // tab loads again. The finally block resets the server to 1.0.0.
            server.setEBookVersion("bk-1014", "1.1.0");
            MainActivity minor = RegisterActivityTest.main();
            minor.findViewById(R.id.library).performClick();
            // With 1.0.0 local and 1.1.0 on the server, the row shows the invalidation text and
            // offers the download. The images stay and the json is removed.
            assertTrue(TestHost.waitFor(() -> rows(minor).size() == 1 && shows(rows(minor).get(0), R.id.invalidateText), 10000));
            assertTrue(shows(rows(minor).get(0), R.id.libraryDownloadLayout));
            assertTrue(OfflineEBook.isEBookWebpDownloaded("bk-1014"));
            assertFalse(OfflineEBook.isEBookJsonDownloaded("bk-1014"));

            putOfflineCopy("bk-1014");
            OfflineEBook.setEBookVersion("bk-1014", "1.1.0");
            // With 1.1.0 local and 2.0.0 on the server, both parts are removed, and the row offers
            // a plain download with no invalidation text.
            server.setEBookVersion("bk-1014", "2.0.0");
            MainActivity major = RegisterActivityTest.main();
            major.findViewById(R.id.library).performClick();
            assertTrue(TestHost.waitFor(() -> !OfflineEBook.isEBookWebpDownloaded("bk-1014") && rows(major).size() == 1, 10000));
            assertFalse(OfflineEBook.isEBookJsonDownloaded("bk-1014"));
            assertTrue(shows(rows(major).get(0), R.id.libraryDownloadLayout));
            assertFalse(shows(rows(major).get(0), R.id.invalidateText));
        } finally {
            server.setEBookVersion("bk-1014", "1.0.0");
        }
    }

    @Test
    public void aClockChangeOfflineBlocksReadingUntilAReconnectReloadsTheLibrary() throws Exception {
        MainActivity main = userWithBooks(1, "bk-1001", -1L);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info to restore it later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With the network reported as disconnected, the time-changed broadcast sets the app's
        // time-changed state. The 300 ms pause lets the receiver run.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestHost.waitFor(() -> false, 300);

        row(main, "باغ انار").performClick();
        assertEquals(main.getString(R.string.library_time_changed_warning), dialogText());
        // While the time-changed state is set, tapping a book shows the warning and starts no
        // reader.
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Restoring the network and sending the connectivity broadcast reloads the library, which
        // clears the time-changed state. After that, a tap opens NativePDFReaderActivity.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestHost.waitFor(() -> !AppDataManager.getInstance().isTimeChanged(), 10000));
        row(main, "باغ انار").performClick();
        assertEquals(NativePDFReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
