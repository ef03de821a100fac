/*
 * Robolectric tests of push-token registration. Each test writes its own ANDROID_ID, reads the
 * device key from AppDataManager.getMacId, and then calls onTokenRefresh on a
 * FirebaseInstanceIdService set up by Robolectric. The first test checks what the server stored
 * for that key, the token kept in the plain preferences, and that no alarm is pending. The second
 * test points the server property at a failing address, inspects the retry alarm, and moves the
 * main looper's clock past it. setUp must run first, because both tests use the server handle and
 * the AlarmManager it stores.
 */
package com.qualaro.android.booket.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.TestHost;
import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Map;

import booketserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private StandInServer server;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // startApp returns the server the app talks to; every device lookup in the tests goes
        // through this handle.
        server = TestHost.startApp();
        alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** This test's own device, so that the stand-in's record of it starts empty. */
    static String deviceId(String androidId) {
        // ANDROID_ID is written before getMacId is read, so each test reads the key for its own
        // string ("token-test" or "retry-test").
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return AppDataManager.getInstance().getMacId();
    }

    /** A new token from FCM is kept and registered with the server, which keys the device. */
    @Test
    public void newTokenIsRegisteredWithTheServer() {
        String macId = deviceId("token-test");
        // Registration is not checked at once: the assertions below poll with waitFor for up to
        // 10000 ms until both the server record and the device secret key appear.
        Robolectric.setupService(FirebaseInstanceIdService.class).onTokenRefresh();

        assertTrue(TestHost.waitFor(() -> server.device(macId) != null && AppDataManager.getInstance().getDeviceSecretKey() != null, 10000));
        String token = FirebaseInstanceId.getInstance().getToken();
        Map<String, String> device = server.device(macId);
        assertEquals(token, device.get("fcm_token"));
        assertEquals("ANDROID", device.get("type"));
        assertEquals("1", device.get("app_version"));
        assertEquals(token, MainApplication.getPlainPreferences().getString("fcm_token", null));
        // A successful registration leaves no retry alarm pending.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** With the server out of reach, registration is tried again an hour later, by alarm. */
    @Test
    public void failedRegistrationIsRetriedAnHourLater() {
        String macId = deviceId("retry-test");
        // alarms go off when the host's clock reaches them
        ShadowAlarmManager.setAutoSchedule(true);
        // Port 1 on the local host makes the registration request fail. The finally block restores
        // the real URL, so the retry an hour later reaches the server.
        System.setProperty("booket.server", "http://127.0.0.1:1");
        try {
            Robolectric.setupService(FirebaseInstanceIdService.class).onTokenRefresh();
            assertTrue(TestHost.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 10000));
        } finally {
            System.setProperty("booket.server", server.url());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger must be 3600000 ms (one hour) after the current elapsed-realtime clock,
        // within 5000 ms to allow for the time spent polling.
        assertEquals(SystemClock.elapsedRealtime() + 3600000L, alarm.getTriggerAtMs(), 5000);
        assertEquals(RefreshTokenBroadcast.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(server.device(macId));

        // At 59 minutes the alarm has not fired, so the device is still unknown. Two more minutes
        // (61 in all) pass the trigger, and the auto-scheduled alarm's broadcast registers the
        // token with the restored server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(server.device(macId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(TestHost.waitFor(() -> server.device(macId) != null, 10000));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.device(macId).get("fcm_token"));
    }
}
