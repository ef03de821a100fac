/*
 * Sends FCM messages through the app's FirebaseMessagingService on a thread of their own and
 * checks where they land. They go to a dialog on a showing main screen, which also refreshes the
 * data the message names, or to the system tray. A tapped tray message is kept in AppDataManager's
 * notification list until the main screen shows it. push wraps the notification JSON as the
 * message's only data key, "body". shownDialog and trayNotification read Robolectric's shadows for
 * the showing dialog and the posted notification. setUp clears NotificationHandler's callback so
 * each test starts with no registered screen.
 */
package com.qualaro.android.booket.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivityTest;
import com.qualaro.android.booket.StoreFragmentTest;
import com.qualaro.android.booket.TestHost;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
        // a new process: no screen has registered for notifications yet
        NotificationHandler.getInstance().clearCallback();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Delivers a message to the messaging service on a thread of its own, as FCM does. */
    static void push(String bNotification) throws InterruptedException {
        // Robolectric.setupService creates the service and runs its onCreate.
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", bNotification))));
        thread.start();
        // Waits up to 5 s for delivery; a slower thread is left running, not stopped.
        thread.join(5000);
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing and has an ok view, so other dialogs are
        // ignored.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ok) != null ? dialog : null;
    }

    static Notification trayNotification(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null". The first notification whose text
            // equals the body is returned.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** While the main screen shows, a message with a dialog refreshes what it names and shows its dialog; ok opens its link. */
    @Test
    public void messageWhileTheMainScreenShowsRefreshesAndOpensItsDialog() throws Exception {
        MainActivity main = StoreFragmentTest.launchMain();
        // The library tab's book is only expected after logging in through RegisterActivityTest's
        // helper.
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        main.findViewById(R.id.library).performClick();
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("سفر به ستاره‌ها"), 10000));
        // the library kept on the device falls behind the server's
        AppDataManager.getInstance().saveLibrary(new ArrayList<Book>(), true);
        assertTrue(TestHost.waitFor(() -> !TestHost.screenText(main).contains("سفر به ستاره‌ها"), 15000));

        push("{\"token\":\"n-1\",\"title\":\"بوکت\",\"body\":\"کتاب تازه‌ای به کتابخانه‌ی شما آمد.\",\"meta\":{\"hasDialog\":true,"
                + "\"hasCancelButton\":true,\"okText\":\"دیدن کتاب\",\"url\":\"https://store.example/books/bk-1005\",\"refresh\":[\"library\"]}}");

        assertTrue(TestHost.waitFor(() -> shownDialog() != null, 15000));
        Dialog dialog = shownDialog();
        // The dialog's shown texts in order: the body, the cancel label (hasCancelButton is true)
        // and the message's okText.
        assertEquals(Arrays.asList("کتاب تازه‌ای به کتابخانه‌ی شما آمد.", main.getString(R.string.cancel), "دیدن کتاب"),
                TestHost.texts(dialog.getWindow().getDecorView()));
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("سفر به ستاره‌ها"), 10000));
        // A message shown as a dialog is not also posted to the tray.
        assertNull(trayNotification("کتاب تازه‌ای به کتابخانه‌ی شما آمد."));

        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        // followStarted launches whatever ok started. The bookToken is the last segment of the
        // message's url.
        Activity book = TestHost.followStarted(main);
        assertTrue(book instanceof BookActivity);
        assertEquals("bk-1005", book.getIntent().getStringExtra("bookToken"));
        book.finish();
    }

    /** A message without a dialog goes to the tray even while the main screen shows; its tap opens the app and keeps nothing. */
    @Test
    public void messageWithoutADialogGoesToTheTrayAndItsTapOpensTheApp() throws Exception {
        MainActivity main = StoreFragmentTest.launchMain();
        push("{\"token\":\"n-2\",\"body\":\"تخفیف تابستانه آغاز شد.\",\"meta\":{\"hasDialog\":false}}");
        // The condition never holds, so this idles the looper for about 300 ms; the false result
        // is ignored.
        TestHost.waitFor(() -> false, 300);
        assertNull(shownDialog());
        Notification notification = trayNotification("تخفیف تابستانه آغاز شد.");
        // The message JSON has no title, and the tray notification is titled "Booket".
        assertEquals("Booket", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        notification.contentIntent.send();
        TestHost.waitFor(() -> false, 300);
        // The tap starts MainActivity with the launcher category, and no notification is kept for
        // it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(AppDataManager.getInstance().getNotifications().isEmpty());
        assertNull(shownDialog());
    }

    /**
     * With no main screen, a dialog message waits in the tray; its tap keeps it and opens the app,
     * whose main screen shows it once. Its expiry is not checked: a message whose expire_time has
     * passed shows all the same.
     */
    @Test
    public void expiredDialogMessageTappedInTheTrayShowsOnceOnTheMainScreen() throws Exception {
        // past is one day ago; start_time becomes two days ago and expire_time one day ago.
        long past = System.currentTimeMillis() - 86400000L;
        push("{\"token\":\"n-3\",\"body\":\"این پیام گذشته است.\",\"start_time\":" + (past - 86400000L) + ",\"expire_time\":" + past
                + ",\"meta\":{\"hasDialog\":true,\"hasCancelButton\":false}}");
        // No activity is launched in this test, so no dialog appears and the message goes to the
        // tray.
        assertNull(shownDialog());
        Notification notification = trayNotification("این پیام گذشته است.");

        notification.contentIntent.send();
        TestHost.waitFor(() -> false, 300);
        List<com.qualaro.android.booket.modules.BNotification> kept = AppDataManager.getInstance().getNotifications();
        // The tap keeps the message for the main screen to show.
        assertEquals(1, kept.size());
        // No activity exists, so the started intent is read from the application's shadow and
        // launched by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = (MainActivity) TestHost.launch(MainActivity.class, started);

        assertTrue(TestHost.waitFor(() -> shownDialog() != null, 15000));
        Dialog dialog = shownDialog();
        // hasCancelButton is false, so only the body and the ok label are shown, and the cancel
        // view is GONE.
        assertEquals(Arrays.asList("این پیام گذشته است.", main.getString(R.string.ok)), TestHost.texts(dialog.getWindow().getDecorView()));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        // Showing the dialog empties the kept list, so it is shown only once.
        assertTrue(AppDataManager.getInstance().getNotifications().isEmpty());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A message for an account keeps that account's fields through the tray and its tap. */
    @Test
    public void aMessageForAnAccountKeepsItThroughTheTray() throws Exception {
        push("{\"token\":\"n-4\",\"body\":\"اشتراک شما تمدید شد.\",\"account_id\":7,\"account\":{\"user_id\":7,\"email\":\"demo@booket.example\"},"
                + "\"meta\":{\"hasDialog\":true}}");
        trayNotification("اشتراک شما تمدید شد.").contentIntent.send();
        // Gson serializes the kept notifications; the account fields must appear together in the
        // JSON within 5 s.
        assertTrue(TestHost.waitFor(() -> new Gson().toJson(AppDataManager.getInstance().getNotifications()).contains("\"user_id\":7,\"email\":\"demo@booket.example\""), 5000));
    }
}
