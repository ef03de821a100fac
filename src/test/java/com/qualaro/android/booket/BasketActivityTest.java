/*
 * Drives the basket through Robolectric: each test signs a fresh user up with newUser, fills the
 * basket with order from book pages, then checks screen text, toasts and AppDataManager counts
 * after removing orders, applying coupons or paying. Paying goes either to a bank page fetched
 * over HTTP from TestHost.server or, once bazaarAvailable and bazaarLoggedIn have set up the
 * package manager and service binding, to Bazaar credit. The static options field carries the last
 * order's dialog text back to the calling test.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.bazaar.logincheck.LoginCheckService;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBillingHelper;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Buy and rent from book pages, the basket, coupons and the bank payment page, each as a new user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class BasketActivityTest {

    /**
     * Each test starts the app afresh through TestHost and tearDown settles it afterwards, so no
     * test sees another's screens.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Signs a new user up from the profile tab (an empty basket and library). */
    static MainActivity newUser() throws Exception {
        // Returns the main activity the sign-up was opened from, so callers keep using its tabs
        // after the sign-up screen finishes.
        MainActivity main = RegisterActivityTest.main();
        Activity signUp = RegisterActivityTest.open(main, R.id.profile, R.id.profileSignUp);
        // The email is built from the new phone number, so both change together from one call to
        // the next.
        String phone = RegisterActivityTest.newPhone();
        RegisterActivityTest.type(signUp, R.id.registerFirstname, "سینا");
        RegisterActivityTest.type(signUp, R.id.registerLastname, "نوری");
        RegisterActivityTest.type(signUp, R.id.registerEmail, "sina" + phone + "@booket.example");
        RegisterActivityTest.type(signUp, R.id.registerPhone, phone);
        RegisterActivityTest.type(signUp, R.id.registerPassword, "secret12");
        signUp.findViewById(R.id.registerSignUp).performClick();
        // The sign-up screen finishing is the sign that registration went through; a failed
        // sign-up fails the test here.
        assertTrue(RegisterActivityTest.finishes(signUp));
        return main;
    }

    /** The texts of the options dialog that order() chose from. */
    static String options;

    /** On a book's page, taps buy or rent, then an option of its dialog; the basket opens. */
    static BasketActivity order(String book, int button, int option) throws Exception {
        // button is R.id.buy or R.id.rent, and option a layout id inside the dialog it opens, such
        // as R.id.ebookLayout or R.id.rent3Layout.
        BookActivity page = BookActivityTest.openBook(book);
        page.findViewById(button).performClick();
        // The options dialog's text can be empty at first, so the test waits up to 15000 ms for it
        // before reading or clicking.
        TestHost.waitFor(() -> !BookActivityTest.dialogText().isEmpty(), 15000);
        options = BookActivityTest.dialogText();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // Choosing an option starts the basket; the started intent is awaited for up to 10000 ms,
        // then followed into a live BasketActivity.
        assertTrue(TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
        BasketActivity basket = (BasketActivity) TestHost.followStarted(page);
        // The list being shown marks the basket as loaded, so later text checks see its orders.
        assertTrue(TestHost.waitFor(() -> basket.findViewById(R.id.listView).isShown(), 10000));
        return basket;
    }

    static boolean shows(Activity activity, String text) {
        // Waits up to 10000 ms for the text to appear anywhere on the activity's screen.
        return TestHost.waitFor(() -> TestHost.screenText(activity).contains(text), 10000);
    }

    static void coupon(BasketActivity basket, String code) {
        ((EditText) basket.findViewById(R.id.coupon)).setText(code);
        basket.findViewById(R.id.check).performClick();
    }

    /** J12, J13: a priced book bought and another rented show in the basket with their totals; removing empties it. */
    @Test
    public void buyAndRentFillTheBasketAndRemovingOrdersEmptiesIt() throws Exception {
        newUser();
        // bk-1002 bought as an e-book costs 45000 rial, which is also the final amount while it is
        // the only order.
        BasketActivity basket = order("bk-1002", R.id.buy, R.id.ebookLayout);
        assertTrue(shows(basket, "سفر به ستاره‌ها\nنسخه الکترونیکی\n۴۵۰۰۰ ریال"));
        assertTrue(shows(basket, "مبلغ نهایی: ۴۵۰۰۰ ریال"));
        // The app-wide basket count follows the orders: 1 here, 2 after the rent, 0 once both are
        // removed.
        assertEquals(1, AppDataManager.getInstance().getBasketCount());

        basket = order("bk-1010", R.id.rent, R.id.rent3Layout);
        // The rent dialog lists both rent options with their prices, 7000 for one week and 15000
        // for three months; rent3Layout picks the second.
        assertEquals("اجاره یک هفته‌ای\n۷۰۰۰ ریال\n۹۰ ٪ ارزان‌تر\nاجاره ۳ ماهه\n۱۵۰۰۰ ریال\n۷۸ ٪ ارزان‌تر", options);
        String screen = TestHost.screenText(basket);
        assertTrue(screen, screen.contains("سفر به ستاره‌ها\nنسخه الکترونیکی\n۴۵۰۰۰ ریال\nکوچه‌ی اقاقیا\nاجاره ۳ ماهه\n۱۵۰۰۰ ریال"));
        // With no coupon the discount is 0 and the final amount is the plain sum, 45000 + 15000 =
        // 60000.
        assertTrue(screen, screen.contains("تخفیف: ۰ ریال\nمبلغ نهایی: ۶۰۰۰۰ ریال"));
        assertEquals(2, AppDataManager.getInstance().getBasketCount());

        ListView list = basket.findViewById(R.id.listView);
        // Rows follow the order of adding, so row 0 is the e-book; once it is removed the rented
        // book moves up to row 0, which is why the second delete also uses index 0.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(RegisterActivityTest.toast(basket.getString(R.string.order_removed_successfully)));
        assertTrue(shows(basket, "کوچه‌ی اقاقیا\nاجاره ۳ ماهه\n۱۵۰۰۰ ریال"));
        assertFalse(TestHost.screenText(basket).contains("سفر به ستاره‌ها"));
        assertTrue(shows(basket, "مبلغ نهایی: ۱۵۰۰۰ ریال"));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(shows(basket, basket.getString(R.string.empty_basket)));
        // An empty basket hides the pay button.
        assertFalse(basket.findViewById(R.id.pay).isShown());
        assertEquals(0, AppDataManager.getInstance().getBasketCount());
    }

    /** The basket icons of the store and profile tabs: the login screen for a guest, else the basket (empty for a new user). */
    @Test
    public void basketIconsOpenTheLoginScreenForAGuestElseTheBasket() throws Exception {
        MainActivity main = RegisterActivityTest.main();
        // A guest tapping the store tab's basket gets RegisterActivity instead, with the int extra
        // type set to 1 rather than the default 0.
        Activity register = RegisterActivityTest.open(main, R.id.store, R.id.storeBasket);
        assertTrue(register instanceof RegisterActivity);
        assertEquals(1, register.getIntent().getIntExtra("type", 0));

        // After sign-up the profile tab's basket layout opens BasketActivity, empty for the new
        // user.
        main = newUser();
        Activity basket = RegisterActivityTest.open(main, R.id.profile, R.id.profileBasketLayout);
        assertTrue(basket instanceof BasketActivity);
        assertTrue(shows(basket, basket.getString(R.string.empty_basket)));
        assertFalse(basket.findViewById(R.id.pay).isShown());
    }

    /** J14: a valid code takes its share off each order and the totals; a wrong or blank code shows the server's error. */
    @Test
    public void couponChangesTheTotalsAndWrongCodesShowTheirErrors() throws Exception {
        newUser();
        order("bk-1002", R.id.buy, R.id.ebookLayout);
        BasketActivity basket = order("bk-1003", R.id.buy, R.id.printPlusLayout);
        // bk-1002 at 45000 plus the print-plus copy of bk-1003 give a final 260000 that includes
        // 25000 shipping, so the orders themselves come to 235000.
        assertTrue(shows(basket, "تخفیف: ۰ ریال\nهزینه حمل و نقل: ۲۵۰۰۰ ریال\nمبلغ نهایی: ۲۶۰۰۰۰ ریال"));

        // An unknown code is refused with the server's invalid-code toast, and a code of only
        // spaces with its empty-code toast.
        coupon(basket, "NOPE");
        assertTrue(RegisterActivityTest.toast("کد تخفیف نامعتبر است."));
        coupon(basket, "  ");
        assertTrue(RegisterActivityTest.toast("کد تخفیف را وارد کنید."));
        // Resetting the toast count makes the zero below refer only to the empty field, which
        // shows no toast; the 500 ms wait on a condition that never holds gives a toast time to
        // appear.
        ShadowToast.reset();
        coupon(basket, "");
        TestHost.waitFor(() -> false, 500);
        assertEquals(0, ShadowToast.shownToastCount());
        // None of the refused codes changes the final amount.
        assertTrue(shows(basket, "مبلغ نهایی: ۲۶۰۰۰۰ ریال"));

        // The lower-case code is accepted and shown back as BOOKET20. It takes 20% off each order,
        // 45000 to 36000, and off the orders' total, 235000 × 0.2 = 47000, while shipping stays:
        // 235000 − 47000 + 25000 = 213000.
        coupon(basket, "booket20");
        assertTrue(RegisterActivityTest.toast(basket.getString(R.string.coupon_success)));
        String screen = TestHost.screenText(basket);
        assertTrue(screen, screen.contains("سفر به ستاره‌ها\nنسخه الکترونیکی\n۴۵۰۰۰ ریال\n۳۶۰۰۰ ریال"));
        assertTrue(screen, screen.contains("کد تخفیف BOOKET20 روی این سبد اعمال شده است.\nتخفیف: ۴۷۰۰۰ ریال\nهزینه حمل و نقل: ۲۵۰۰۰ ریال\nمبلغ نهایی: ۲۱۳۰۰۰ ریال"));
    }

    /** J15: pay opens the stand-in's bank page for the basket, which shows the amount and leaves the basket unpaid. */
    @Test
    public void payOpensTheBankPageWithTheAmount() throws Exception {
        newUser();
        order("bk-1010", R.id.rent, R.id.oneweekLayout);
        // One-week rent of bk-1010 at 7000 plus bk-1002 at 45000 make 52000; WELCOME takes off
        // 20000, leaving 32000.
        BasketActivity basket = order("bk-1002", R.id.buy, R.id.ebookLayout);
        coupon(basket, "WELCOME");
        assertTrue(shows(basket, "تخفیف: ۲۰۰۰۰ ریال\nمبلغ نهایی: ۳۲۰۰۰ ریال"));

        basket.findViewById(R.id.pay).performClick();
        BasketActivity shown = basket;
        assertTrue(TestHost.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null, 10000));
        Intent browser = shadowOf(basket).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The bank page URL on TestHost.server carries the coupon code and a cart token; the page
        // fetched from it shows the same 32000 in Latin digits.
        assertTrue(url, url.startsWith(TestHost.server.url() + "/app/payment?coupon_code=WELCOME&cart_token="));
        assertTrue(page(url).contains("مبلغ قابل پرداخت: 32000 ریال"));
        // Paying marks the app's important data as changed, yet the basket still shows its unpaid
        // total.
        assertTrue(AppDataManager.getInstance().isImportantDataChanged());
        assertTrue(shows(basket, "مبلغ نهایی: ۳۲۰۰۰ ریال"));
    }

    /** J15, S7: a basket whose final price is 0 is checked out on pay; back from the page, the book is in the library. */
    @Test
    public void freeBookCheckedOutReachesTheLibrary() throws Exception {
        MainActivity main = newUser();
        BookActivity page = BookActivityTest.openBook("bk-1001");
        page.findViewById(R.id.buy).performClick();
        TestHost.waitFor(() -> !BookActivityTest.dialogText().isEmpty(), 15000);
        // bk-1001's buy dialog offers only the e-book, priced 0.
        assertEquals("نسخه الکترونیکی\n۰ ریال", BookActivityTest.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.ebookLayout).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
        // The basket is built through a controller rather than followed, so the test can later
        // pause and resume it as when coming back from the browser.
        ActivityController<BasketActivity> controller = Robolectric.buildActivity(BasketActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        BasketActivity basket = controller.get();
        assertTrue(shows(basket, "باغ انار\nنسخه الکترونیکی\n۰ ریال"));
        assertTrue(shows(basket, "مبلغ نهایی: ۰ ریال"));

        basket.findViewById(R.id.pay).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(basket).peekNextStartedActivity() != null, 10000));
        // Even with a final price of 0 the pay tap opens a page, and that page reports the order
        // as placed.
        assertTrue(page(shadowOf(basket).getNextStartedActivity().getDataString()).contains("سفارش شما ثبت شده است"));
        // After the pause and resume the basket must show empty and the library must reach one
        // book.
        controller.pause().resume();
        assertTrue(shows(basket, basket.getString(R.string.empty_basket)));
        assertTrue(TestHost.waitFor(() -> AppDataManager.getInstance().getLibrary().size() == 1, 10000));

        // Back returns to main, whose library tab lists the book by its title.
        basket.findViewById(R.id.back).performClick();
        main.findViewById(R.id.library).performClick();
        assertTrue(shows(main, "باغ انار"));
    }

    /**
     * Reads the whole page and decodes it as UTF-8, so Persian text on the bank page can be
     * matched.
     */
    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    //-----------------------------------------------
    // Bazaar paths, behind the availability check: the test installs Bazaar and turns its purchases on
    //-----------------------------------------------

    static void bazaarAvailable() {
        PackageInfo bazaar = new PackageInfo();
        // The shadow package manager reports a package installed from its name alone.
        bazaar.packageName = "com.farsitel.bazaar";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bazaar);
        AppDataManager.getInstance().setBazaarPurchaseEnabled(true);
    }

    /** The test's own answer of Bazaar's login check: logged in. */
    static void bazaarLoggedIn() {
        // Robolectric answers a bindService for this action and package with the given stub, so
        // the app reaches a login check service without Bazaar itself.
        Intent bind = new Intent("com.farsitel.bazaar.service.LoginCheckService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", "LoginCheckService"), new LoginCheckService.Stub() {
                    @Override
                    public boolean isLoggedIn() {
                        // Always logged in; a test wanting the logged-out path leaves this call
                        // out.
                        return true;
                    }
                });
    }

    static boolean credit(int credit) {
        // Waits up to 10000 ms for the account's bazaar_credit to equal the given value.
        return TestHost.waitFor(() -> AppDataManager.getInstance().getAccount().bazaar_credit == credit, 10000);
    }

    /** J19, J17: a purchase left unconsumed is credited at the next start and consumed; the credit then pays the basket. */
    @Test
    public void purchaseRecoveredAtStartPaysTheBasketFromCredit() throws Exception {
        newUser();
        bazaarAvailable();
        // An unconsumed credit_50000 purchase is queued in the billing helper; System.nanoTime
        // makes its token differ on every run.
        BazaarPurchase purchase = new BazaarPurchase("com.qualaro.android.booket", "credit_50000", "test-" + System.nanoTime());
        BazaarBillingHelper.addPurchaseForTest(purchase);
        // Starting the main screen picks the purchase up: bazaar_credit becomes 500000, which the
        // pay dialog later shows as 50000.
        RegisterActivityTest.main();
        assertTrue(credit(500000));
        // A second start, given 15000 ms, must leave the credit at 500000, since the consumed
        // purchase is not credited again.
        RegisterActivityTest.main();
        TestHost.waitFor(() -> false, 15000);
        assertTrue(credit(500000));

        bazaarAvailable();
        bazaarLoggedIn();
        BasketActivity basket = order("bk-1002", R.id.buy, R.id.ebookLayout);
        basket.findViewById(R.id.pay).performClick();
        // With Bazaar available and logged in, pay first asks in a dialog that shows the current
        // credit; yes pays from it.
        assertTrue(TestHost.waitFor(() -> BookActivityTest.dialogText().contains("اعتبار فعلی ۵۰۰۰۰ ریال"), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(RegisterActivityTest.toast("خرید با موفقیت انجام شد"));
        assertTrue(basket.isFinishing());
        // The field falls from 500000 to 50000, a drop of 450000 for the 45000 basket, the same
        // tenfold ratio as 500000 shown as 50000.
        assertTrue(credit(50000));
        assertTrue(TestHost.waitFor(() -> AppDataManager.getInstance().getLibrary().size() == 1, 10000));
        assertEquals(0, AppDataManager.getInstance().getBasketCount());
    }

    /** J18: logged out of Bazaar, pay opens Bazaar's login; logged in with too little credit, the SKUs show and a purchase is refused unpaid. */
    @Test
    public void tooLittleCreditOffersCreditThatTheStandInNeverSells() throws Exception {
        newUser();
        bazaarAvailable();
        BasketActivity basket = order("bk-1010", R.id.rent, R.id.rent3Layout);
        basket.findViewById(R.id.pay).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(basket).peekNextStartedActivity() != null, 10000));
        assertEquals("bazaar://login", shadowOf(basket).getNextStartedActivity().getDataString());

        bazaarLoggedIn();
        basket.findViewById(R.id.pay).performClick();
        assertTrue(TestHost.waitFor(() -> BookActivityTest.dialogText().contains("credit_200000"), 10000));
        // With credit 0, short of the 15000 basket, the dialog lists the three credit SKUs from
        // smallest to largest.
        assertTrue(BookActivityTest.dialogText(), BookActivityTest.dialogText().contains("اعتبار فعلی ۰ ریال\ncredit_50000\ncredit_100000\ncredit_200000"));
        ListView skus = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Tapping credit_50000 starts a purchase that fails: the failure toast shows, the credit
        // stays 0 and the basket keeps its 15000 total.
        skus.performItemClick(skus.getChildAt(0), 0, 0);
        assertTrue(RegisterActivityTest.toast("پرداخت موفقیت آمیز نبود"));
        assertEquals(0, AppDataManager.getInstance().getAccount().bazaar_credit);
        assertTrue(shows(basket, "مبلغ نهایی: ۱۵۰۰۰ ریال"));
    }
}
