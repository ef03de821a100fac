/*
 * Covers the account flows of RegisterActivity: log-in, sign-up, password reset by texted code,
 * Google sign-in, log-out and profile edit. Each test launches MainActivity, taps a profile-tab
 * button and follows the RegisterActivity it starts. It then types into the fields, taps the
 * action, and waits for the screen to finish or for an exact toast. Results are checked on the
 * AppDataManager singleton and on the main screen, and the server kept from setUp exposes the
 * verification codes it sent. The static helpers here are shared by the other tab tests.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Spinner;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.qualaro.android.booket.customviews.DelayAutoCompleteTextView;
import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import booketserver.StandInServer;

/** The account jobs through RegisterActivity, reached from the profile and library tabs. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Held so the reset test can read the verification codes the server sent to a phone.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startApp();
    }

    @After
    public void tearDown() {
        // Clears any Google account a test set, so later tests start with none.
        GoogleSignIn.setStandInAccount(null);
        TestHost.settle();
    }

    public static MainActivity main() {
        return TestHost.launch(MainActivity.class, new Intent());
    }

    /** Taps a tab of the main screen, then a button on it, and opens the screen it starts. */
    public static Activity open(Activity main, int tab, int button) throws Exception {
        // Taps the tab and pauses 200 ms for its fragment to show, then taps the button; a button
        // of 0 taps only the tab. Returns the activity that the last tap started, as followed by
        // TestHost.
        main.findViewById(tab).performClick();
        TestHost.waitFor(() -> false, 200);
        if (button != 0) {
            main.findViewById(button).performClick();
        }
        return TestHost.followStarted(main);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * True once the activity is finishing, false if 10 s pass first.
     */
    public static boolean finishes(Activity activity) {
        return TestHost.waitFor(activity::isFinishing, 10000);
    }

    public static boolean toast(String text) {
        // Matches the newest toast's text exactly, so a different toast shown later makes this
        // fail.
        return TestHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Logs in on the login screen of the profile tab. */
    public static void logIn(MainActivity main, String username, String password) throws Exception {
        Activity login = open(main, R.id.profile, R.id.profileLogin);
        type(login, R.id.registerUsername, username);
        type(login, R.id.registerPassword, password);
        login.findViewById(R.id.registerLogin).performClick();
        // A finished login screen is taken as a successful log-in.
        assertTrue(finishes(login));
    }

    /** The texts of the profile tab's rows, also those scrolled out of sight. */
    public static List<String> profileRows(Activity main) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = main.findViewById(R.id.profileKeyValue);
        // The group's shown state is part of the loop condition, so a hidden group gives an empty
        // list. Within a shown group, each row's TextViews are read in child order whether or not
        // they are in view.
        for (int i = 0; rows.isShown() && i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    out.add(((TextView) row.getChildAt(j)).getText().toString());
                }
            }
        }
        return out;
    }

    static String newPhone() {
        // nextInt(8999999) gives 0 to 8999998, so the suffix runs from 1000000 to 9999998 and
        // always has seven digits; for example, 234567 gives 09351234567, eleven characters.
        return "0935" + (1000000 + new Random().nextInt(8999999));
    }

    @Test
    public void logInFromTheProfileTabKeepsTheSessionAndShowsTheProfile() throws Exception {
        MainActivity main = main();
        logIn(main, "demo@booket.example", "booket123");

        // Both the session check and the stored flag must agree after log-in, and a device secret
        // key must have been saved.
        assertTrue(AppDataManager.getInstance().isLoggedIn());
        assertTrue(AppDataManager.getInstance().isLoggedInFlag());
        assertTrue(AppDataManager.getInstance().getDeviceSecretKey() != null);
        assertEquals("demo@booket.example", AppDataManager.getInstance().getAccount().email);
        // The profile tab shows the account's name once the profile arrives, which may be after
        // the login screen has closed.
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("مینا کاظمی"), 15000));
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() throws Exception {
        Activity login = open(main(), R.id.profile, R.id.profileLogin);
        type(login, R.id.registerUsername, "demo@booket.example");
        login.findViewById(R.id.registerLogin).performClick();
        // Only the empty password gets the field error; the filled username keeps none.
        assertEquals(login.getString(R.string.register_empty_field), ((EditText) login.findViewById(R.id.registerPassword)).getError().toString());
        assertNull(((EditText) login.findViewById(R.id.registerUsername)).getError());

        type(login, R.id.registerPassword, "wrong-password");
        login.findViewById(R.id.registerLogin).performClick();
        // A wrong password shows the server's message as a toast and leaves the login screen open
        // and the user logged out.
        assertTrue(toast("ایمیل، شماره تلفن یا رمز عبور نادرست است."));
        assertFalse(login.isFinishing());
        assertFalse(AppDataManager.getInstance().isLoggedIn());
    }

    @Test
    public void signUpSignsTheNewUserIn() throws Exception {
        MainActivity main = main();
        Activity signUp = open(main, R.id.profile, R.id.profileSignUp);
        // The sign-up screen shows the policy text, and submitting the form marks the policy
        // accepted.
        assertTrue(TestHost.screenText(signUp).contains(AppDataManager.getInstance().getPolicyText()));
        type(signUp, R.id.registerFirstname, "نگار");
        type(signUp, R.id.registerLastname, "امینی");
        // newPhone is called twice, so the email and the phone get different random digits; both
        // make a clash with an existing account unlikely.
        type(signUp, R.id.registerEmail, "negar" + newPhone() + "@booket.example");
        type(signUp, R.id.registerPhone, newPhone());
        type(signUp, R.id.registerPassword, "secret12");
        signUp.findViewById(R.id.registerSignUp).performClick();

        assertTrue(finishes(signUp));
        assertTrue(AppDataManager.getInstance().isPolicyAccepted());
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(main).contains("نگار امینی"), 15000));
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() throws Exception {
        Activity signUp = open(main(), R.id.profile, R.id.profileSignUp);
        type(signUp, R.id.registerFirstname, "مینا");
        type(signUp, R.id.registerLastname, "کاظمی");
        type(signUp, R.id.registerEmail, "demo@booket.example");
        type(signUp, R.id.registerPhone, newPhone());
        type(signUp, R.id.registerPassword, "secret12");
        signUp.findViewById(R.id.registerSignUp).performClick();

        // The demo account already owns this email, so the server refuses and its message appears
        // as a toast.
        assertTrue(toast("این ایمیل قبلا ثبت شده است."));
        assertFalse(AppDataManager.getInstance().isLoggedIn());
    }

    @Test
    public void resetPasswordWithTheTextedCodeSignsIn() throws Exception {
        Activity login = open(main(), R.id.profile, R.id.profileLogin);
        login.findViewById(R.id.registerForgotPassword).performClick();
        Activity reset = login;
        // The forgot-password tap keeps this same activity, whose intent's type extra must now
        // read 5.
        assertEquals(5, reset.getIntent().getIntExtra("type", 0));
        type(reset, R.id.registerPhone, "09120000000");
        reset.findViewById(R.id.registerSendCode).performClick();
        assertTrue(TestHost.waitFor(() -> reset.findViewById(R.id.registerCodeLayout).isShown(), 10000));
        // The server records each code it sends; the first is kept to check that a wrong code is
        // refused.
        String first = server.lastVerifyCode("09120000000");

        reset.findViewById(R.id.registerResendCode).performClick();
        assertTrue(toast(reset.getString(R.string.register_code_resent)));
        String code = server.lastVerifyCode("09120000000");

        // If the resend gave the same code, 00000 serves as the wrong code; otherwise the earlier
        // first code must be refused.
        type(reset, R.id.registerCode, first.equals(code) ? "00000" : first);
        type(reset, R.id.registerPassword, "booket123");
        reset.findViewById(R.id.registerResetPassword).performClick();
        assertTrue(toast("کد تایید نادرست است."));

        // The latest code resets the password and signs in as the account with this phone.
        type(reset, R.id.registerCode, code);
        reset.findViewById(R.id.registerResetPassword).performClick();
        assertTrue(finishes(reset));
        assertEquals("09120000000", AppDataManager.getInstance().getAccount().phone);
    }

    @Test
    public void googleLoginSignsUpAGoogleAccountAndRefusesNone() throws Exception {
        Activity login = open(main(), R.id.profile, R.id.profileLogin);
        ShadowActivity shadow = shadowOf(login);
        login.findViewById(R.id.registerGoogle).performClick();
        // With no Google account set, a RESULT_OK result with an empty intent still yields the
        // failure toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(toast(login.getString(R.string.register_google_failed)));

        String email = "g" + newPhone() + "@gmail.example";
        GoogleSignIn.setStandInAccount(new GoogleSignInAccount("id-token", email, "سارا", "نیکو"));
        login.findViewById(R.id.registerGoogle).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        assertTrue(finishes(login));
        // The account's email and first name must reach the saved account once the result comes
        // back.
        assertEquals(email, AppDataManager.getInstance().getAccount().email);
        assertEquals("سارا", AppDataManager.getInstance().getAccount().user.firstname);
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLoginButtons() throws Exception {
        MainActivity main = main();
        logIn(main, "demo@booket.example", "booket123");
        // The token before log-out, to check that log-out replaces it.
        String token = AppDataManager.getInstance().getToken();
        Activity logout = open(main, R.id.profile, R.id.profileLogout);
        assertTrue(TestHost.screenText(logout).contains(logout.getString(R.string.register_logout_text)));
        logout.findViewById(R.id.registerAction).performClick();

        assertTrue(finishes(logout));
        assertFalse(AppDataManager.getInstance().isLoggedIn());
        assertFalse(AppDataManager.getInstance().isLoggedInFlag());
        assertNotEquals(token, AppDataManager.getInstance().getToken());
        // After log-out, the profile tab shows the login button again.
        assertTrue(main.findViewById(R.id.profileLogin).isShown());
    }

    @Test
    public void profileEditPicksCityAndDegreeFromTheListsLoadedAtStart() throws Exception {
        MainActivity main = main();
        String phone = newPhone();
        Activity signUp = open(main, R.id.profile, R.id.profileSignUp);
        type(signUp, R.id.registerFirstname, "رضا");
        type(signUp, R.id.registerLastname, "کریمی");
        type(signUp, R.id.registerEmail, "reza" + phone + "@booket.example");
        type(signUp, R.id.registerPhone, phone);
        type(signUp, R.id.registerPassword, "secret12");
        signUp.findViewById(R.id.registerSignUp).performClick();
        assertTrue(finishes(signUp));
        // Cities and degrees load in the background; the test waits until both lists are non-empty
        // before opening the edit screen.
        assertTrue(TestHost.waitFor(() -> !AppDataManager.getInstance().getCities().isEmpty()
                && !AppDataManager.getInstance().getDegrees().isEmpty(), 10000));

        Activity edit = open(main, R.id.profile, R.id.profileChangeProfile);
        assertTrue(TestHost.screenText(edit).contains("رضا"));
        DelayAutoCompleteTextView city = edit.findViewById(R.id.registerCity);
        city.setText("تبر");
        // the field filters once typing pauses for its delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The typed prefix must narrow the suggestions to exactly one city.
        assertTrue(TestHost.waitFor(() -> city.getAdapter().getCount() == 1, 15000));
        // Calls the listener directly with position 0 and no views, choosing the single suggestion
        // as a tap would.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("تبریز", city.getText().toString());
        Spinner degree = edit.findViewById(R.id.registerDegree);
        degree.setSelection(1);
        // The test expects spinner position 1 to save the first degree of the loaded list, so the
        // expected title is read from index 0.
        String degreeTitle = AppDataManager.getInstance().getDegrees().get(0).title;
        type(edit, R.id.registerPostalCode, "5166616471");
        edit.findViewById(R.id.registerSaveProfile).performClick();

        assertTrue(finishes(edit));
        assertTrue(toast(edit.getString(R.string.register_profile_saved)));
        // The tab's rows refresh after saving; the city, the degree title and the postal code must
        // all appear in them.
        assertTrue(TestHost.waitFor(() -> profileRows(main).contains("تبریز"), 15000));
        assertTrue(profileRows(main).contains(degreeTitle));
        assertTrue(profileRows(main).contains("5166616471"));
    }
}
