/*
 * Under Robolectric, checks what the app reports about the device when the main screen opens,
 * using the server that TestHost.startApp returns. The test fixes ANDROID_ID in the secure
 * settings, reads the mac id from AppDataManager and launches the main screen. It then polls for
 * up to 10 seconds until the server's entry for that mac id is complete, and only then compares
 * each reported field.
 */
package com.qualaro.android.booket.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.StoreFragmentTest;
import com.qualaro.android.booket.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import booketserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** At start the app tells the server about the device and its push token, and keeps the device key it answers. */
    @Test
    public void startRegistersTheDeviceAndItsPushToken() throws Exception {
        StandInServer server = TestHost.startApp();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-test");
        String macId = AppDataManager.getInstance().getMacId();
        StoreFragmentTest.launchMain();

        // server.device is checked for null before containsKey so that an absent entry fails the
        // poll instead of throwing; requiring the device secret key as well keeps the wait going
        // until the app has stored its part of the exchange.
        assertTrue(TestHost.waitFor(() -> server.device(macId) != null && server.device(macId).containsKey("model")
                && server.device(macId).containsKey("fcm_token") && AppDataManager.getInstance().getDeviceSecretKey() != null, 10000));
        Map<String, String> device = server.device(macId);
        assertEquals(Build.MODEL, device.get("model"));
        // The SDK level is compared as decimal text, so level 28 must arrive as "28".
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("os_version"));
        assertEquals("MOBILE", device.get("screen"));
        assertEquals("1", device.get("app_version"));
        assertEquals("false", device.get("has_fidibo"));
        assertEquals(MainApplication.getPlainPreferences().getString("fcm_token", null), device.get("fcm_token"));
    }
}
