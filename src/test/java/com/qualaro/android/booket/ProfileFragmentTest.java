/*
 * Drives the profile tab of a launched MainActivity and borrows RegisterActivityTest's helpers to
 * launch, log in and read the tab's rows. Texts fetched from the server, such as the invite
 * template and the contact text, are awaited before use because the tab fills them in later.
 * Dialogs are read through ShadowDialog's latest dialog, and outgoing intents through the
 * activity's shadow.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The profile tab: the account rows, invite, contact us, about, the hint dialog and dev mode. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    @Test
    public void profileShowsTheAccountAndInvitesWithItsCode() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        // The invite template must have arrived from the server; it holds the placeholder ===
        // where the user's code goes.
        assertTrue(TestHost.waitFor(() -> AppDataManager.getInstance().getInviteWithCodeText().contains("==="), 15000));

        List<String> rows = RegisterActivityTest.profileRows(main);
        for (String value : new String[] {"مینا کاظمی", "demo@booket.example", "دانشگاه صنعتی شریف", "تهران", "کارشناسی", "09120000000", "DEMO42"}) {
            assertTrue(value, rows.contains(value));
        }
        main.findViewById(R.id.profileInviteFriends).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the template with === replaced by the quoted code, so a template
        // ending in "code: ===" ends in code: "DEMO42".
        assertEquals(AppDataManager.getInstance().getInviteWithCodeText().replace("===", "\"DEMO42\""), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactUsAboutAndHintShowTheirTexts() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        main.findViewById(R.id.profile).performClick();
        // The contact text comes from the server; waiting for its support address keeps the dialog
        // check from racing the download.
        assertTrue(TestHost.waitFor(() -> AppDataManager.getInstance().getContactUsText().contains("support@booket.example"), 15000));

        main.findViewById(R.id.profileContactUs).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("ایمیل: support@booket.example"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        main.findViewById(R.id.profileAboutUs).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // About opens a view intent for the server's /about-us page rather than an app screen.
        assertEquals(TestHost.server.url() + "/about-us", about.getDataString());

        main.findViewById(R.id.profileHint).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).startsWith("راهنمای بوکت"));
    }

    @Test
    public void threeTapsAndALongPressOnTheHintImageToggleDevModeAndStartAfresh() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        RegisterActivityTest.logIn(main, "demo@booket.example", "booket123");
        main.findViewById(R.id.profileHint).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        // One tap followed by a long press must not switch dev mode on.
        hint.findViewById(R.id.i1).performClick();
        hint.findViewById(R.id.i1).performLongClick();
        assertFalse(AppDataManager.getInstance().isDevMode());

        for (int i = 0; i < 3; i++) {
            hint.findViewById(R.id.i1).performClick();
        }
        // After three more taps, the long press turns dev mode on, logs the user out, finishes
        // this MainActivity and starts a new one.
        hint.findViewById(R.id.i1).performLongClick();
        assertTrue(RegisterActivityTest.toast("Dev mode enabled"));
        assertTrue(AppDataManager.getInstance().isDevMode());
        assertFalse(AppDataManager.getInstance().isLoggedIn());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the dialog's message from its R.id.text TextView.
     */
    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }
}
