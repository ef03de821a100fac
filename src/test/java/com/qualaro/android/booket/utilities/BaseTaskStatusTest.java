/*
 * Checks the app's reactions when the server refuses a token, demands a newer app version or
 * reports maintenance. Each test gets the server from TestHost.startApp, changes one server
 * setting, and then drives the screens through RegisterActivityTest's helpers while following the
 * activities they start. statusScreen is the shared path for the update and maintenance cases.
 */
package com.qualaro.android.booket.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivity;
import com.qualaro.android.booket.RegisterActivityTest;
import com.qualaro.android.booket.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import booketserver.StandInServer;

/** BaseTask's answers to 401 (token refresh and retry), 426 (forced update) and 503 (maintenance). */
@RunWith(RobolectricTestRunner.class)
public class BaseTaskStatusTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startApp();
    }

    @After
    public void tearDown() {
        // Setting the minimum version back to 0 and clearing the maintenance message gives the
        // next test normal answers.
        server.setMinAppVersion(0);
        server.setMaintenance(null);
        TestHost.settle();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        String token = AppDataManager.getInstance().getToken();
        // Invalidates the token the login just stored, so the save below first meets an expired
        // token; afterwards the stored token must differ from the old one.
        server.expireTokens();

        Activity edit = RegisterActivityTest.open(main, R.id.profile, R.id.profileChangeProfile);
        edit.findViewById(R.id.registerSaveProfile).performClick();

        assertTrue(RegisterActivityTest.finishes(edit));
        assertTrue(RegisterActivityTest.toast(edit.getString(R.string.register_profile_saved)));
        assertNotEquals(token, AppDataManager.getInstance().getToken());
    }

    /**
     * Sends a login from the login screen; the screen that BaseTask starts instead of answering shows
     * in the login screen itself, which is on top (singleTop).
     */
    Activity statusScreen() throws Exception {
        Activity login = TestHost.launch(RegisterActivity.class, new Intent().putExtra("type", 3));
        RegisterActivityTest.type(login, R.id.registerUsername, "demo@booket.example");
        RegisterActivityTest.type(login, R.id.registerPassword, "booket123");
        login.findViewById(R.id.registerLogin).performClick();
        // Waits up to 10 s for the app to start an activity in answer to the login. A null from
        // followStarted then shows that the start reached the singleTop login screen rather than a
        // new one.
        assertTrue(TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        assertNull(TestHost.followStarted(login));
        return login;
    }

    @Test
    public void anOldAppVersionOpensTheUpdateScreen() throws Exception {
        server.setMinAppVersion(2);
        Activity update = statusScreen();
        assertEquals(9, update.getIntent().getIntExtra("type", 0));
        assertTrue(TestHost.screenText(update).contains("نسخه تازه‌ی بوکت آمده است؛ برای ادامه آن را نصب کنید."));

        update.findViewById(R.id.registerAction).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The expected link is built from server.url(), so the check holds at whatever address the
        // server runs.
        assertEquals(server.url() + "/download/booket.apk", download.getDataString());
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreenWithTheServersMessage() throws Exception {
        server.setMaintenance("بوکت تا ساعت ۸ در دسترس نیست.");
        Activity maintenance = statusScreen();
        assertEquals(10, maintenance.getIntent().getIntExtra("type", 0));
        assertTrue(TestHost.screenText(maintenance).contains("بوکت تا ساعت ۸ در دسترس نیست."));

        maintenance.findViewById(R.id.registerAction).performClick();
        assertTrue(maintenance.isFinishing());
    }

    /** Every request at start answers 426: one update screen opens, not one per request. */
    @Test
    public void manyAnswersOfAnOldAppVersionOpenOneScreen() throws Exception {
        server.setMinAppVersion(2);
        Activity top = RegisterActivityTest.main();
        // The cast exposes the pool's active count and queue, which show when the requests started
        // at launch have all finished.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int screens = 0;
        long end = System.currentTimeMillis() + 15000;
        // The loop runs until at least one screen has opened and the pool has nothing running or
        // queued, and it fails once 15 s pass. Each pass follows any newly started activity and
        // counts it.
        while (screens == 0 || requests.getActiveCount() > 0 || requests.getQueue().size() > 0) {
            assertTrue(System.currentTimeMillis() < end);
            TestHost.waitFor(() -> true, 0);
            Activity next = TestHost.followStarted(top);
            if (next != null) {
                screens++;
                top = next;
            }
        }
        // One more pass after the pool drains catches a screen started by the last answers; none
        // may follow, so exactly one screen opened.
        TestHost.waitFor(() -> true, 0);
        assertNull(TestHost.followStarted(top));
        assertEquals(1, screens);
        assertEquals(RegisterActivity.class, top.getClass());
    }
}
