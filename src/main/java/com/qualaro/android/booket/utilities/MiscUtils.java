/*
 * Static helpers used across the app: converting dp to pixels, deleting a file tree, formatting a
 * timestamp as a Persian-calendar date with Persian digits, naming a currency, and building a
 * dash-joined debug tag from line numbers that many other classes report. The pixel and currency
 * helpers read resources through MainApplication.appContext, so that context must be set before
 * they run. The date helper shifts the timestamp, passes its calendar fields to PersianDate, then
 * runs the result through toPersianDigits. The only field is the debug tag, fixed when the class
 * first loads.
 */
package com.qualaro.android.booket.utilities;

import android.util.Log;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.BasketActivity;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.BookListActivity;
import com.qualaro.android.booket.CategoryFragment;
import com.qualaro.android.booket.ExitActivity;
import com.qualaro.android.booket.LibraryFragment;
import com.qualaro.android.booket.LinkActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.ProfileFragment;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivity;
import com.qualaro.android.booket.SearchFragment;
import com.qualaro.android.booket.ShetabActivity;
import com.qualaro.android.booket.StoreFragment;
import com.qualaro.android.booket.TutorialActivity;
import com.qualaro.android.booket.TutorialActivity2;
import com.qualaro.android.booket.api.BookDetailRequest;
import com.qualaro.android.booket.api.BookstoreQueryRequest;
import com.qualaro.android.booket.api.FileDownloadTask;
import com.qualaro.android.booket.api.LibraryRequest;
import com.qualaro.android.booket.api.SearchInBookRequest;
import com.qualaro.android.booket.api.SearchRequest;
import com.qualaro.android.booket.api.StudyGroupsRequest;
import com.qualaro.android.booket.api.VitrinesRequest;
import com.qualaro.android.booket.network.auth.DevicesRequest;
import com.qualaro.android.booket.network.auth.GoogleLoginRequest;
import com.qualaro.android.booket.network.auth.LoginRequest;
import com.qualaro.android.booket.network.auth.LogoutRequest;
import com.qualaro.android.booket.network.auth.PhoneVerifyRequest;
import com.qualaro.android.booket.network.auth.RefreshTokenRequest;
import com.qualaro.android.booket.network.auth.RegisterRequest;
import com.qualaro.android.booket.network.auth.ResendVerifyRequest;
import com.qualaro.android.booket.network.auth.ResetPasswordRequest;
import com.qualaro.android.booket.network.auth.SettingRequest;
import com.qualaro.android.booket.network.auth.UserRequest;
import com.qualaro.android.booket.api.checkout.AddToCartRequest;
import com.qualaro.android.booket.api.checkout.BankRedirectRequest;
import com.qualaro.android.booket.api.checkout.CheckoutCouponRequest;
import com.qualaro.android.booket.api.checkout.GetCartRequest;
import com.qualaro.android.booket.api.checkout.RemoveOrderRequest;
import com.qualaro.android.booket.api2.DegreesRequest;
import com.qualaro.android.booket.api2.GetProfileRequest;
import com.qualaro.android.booket.api2.PostProfileRequest;
import com.qualaro.android.booket.api2.StudyFieldsRequest;
import com.qualaro.android.booket.api2.UniversitiesRequest;
import com.qualaro.android.booket.pdfreader.NativePDFReaderActivity;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.PdfPageFragment;
import com.qualaro.android.booket.pdfreader.WebViewPDFReaderActivity;
import com.qualaro.android.booket.pdfreader.api.AnnotationListRequest;
import com.qualaro.android.booket.pdfreader.api.AnnotationPostRequest;
import com.qualaro.android.booket.pdfreader.api.DeleteAnnotationRequest;
import com.qualaro.android.booket.pdfreader.api.EBookPageRequest;
import com.qualaro.android.booket.pdfreader.api.EBookRequest;
import com.qualaro.android.booket.pdfreader.api.PreviewRequest;
import com.qualaro.android.booket.pdfreader.api.ResultForwarder;
import com.qualaro.android.booket.receivers.NetworkChangeReceiver;
import com.qualaro.android.booket.receivers.NotificationBroadcastReceiver;
import com.qualaro.android.booket.receivers.ServiceResultReceiver;
import com.qualaro.android.booket.receivers.TimeChangedReceiver;
import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.shetab.Shetab2Activity;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class MiscUtils {

    /**
     * Computed once during class initialization, so the first use of any MiscUtils member runs
     * buildDebugTag. That calls static methods on dozens of other classes, which can initialize
     * those classes as a side effect, and it writes a debug log line.
     */
    public static final String debugTag = buildDebugTag();

    /**
     * Uses the current display density, and the cast truncates the float result toward zero, so 3
     * dp at density 1.5 gives 4.5 and returns 4, not 5.
     */
    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MainApplication.appContext.getResources().getDisplayMetrics());
    }

    /**
     * Depth-first: children are removed before their parent because a directory can only be
     * deleted once it is empty. The results of delete are ignored, so a file that cannot be
     * removed is left without any signal, and its parent then stays as well. A path that does not
     * exist is not a directory, and the final delete simply fails.
     */
    public static void deleteRecursively(File dir) {
        boolean recursive = dir.isDirectory();
        if (recursive) {
            // listFiles returns null when the directory cannot be read; then no child is deleted.
            File[] files = dir.listFiles();
            for (File child : files == null ? new File[0] : files) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    /**
     * Returns year/month/day in Persian digits, or a single space if anything throws, after the
     * exception is reported to Crashlytics. For millis 0 the calendar moves from 1970-01-01 00:00
     * UTC to 04:31 the same day, so PersianDate receives 1970, 1, 1.
     */
    public static String formatDateFromMillis(long millis) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(millis);
            // Shift UTC by 4 hours 31 minutes before converting to the Persian calendar
            cal.add(Calendar.HOUR, 4);
            cal.add(Calendar.MINUTE, 31);
            PersianDate pdate = new PersianDate();
            // Calendar.MONTH counts from 0, hence the +1. The calendar stays in UTC, so the added
            // offset is the only adjustment to which day is picked.
            pdate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            return toPersianDigits(pdate.getYear() + "/" + pdate.getMonth() + "/" + pdate.getDay());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return " ";
    }

    /**
     * A leading minus sign is kept, so -12 becomes a minus followed by the Persian digits for 1
     * and 2.
     */
    public static String intToPersianDigits(int input) {
        return toPersianDigits(String.valueOf(input));
    }

    /**
     * Replaces each ASCII digit with the matching Extended Arabic-Indic digit used in Persian and
     * leaves every other character unchanged, so "2024/3/7" keeps its slashes and gets Persian
     * digits. Each replace scans the whole string, ten passes in all. A null input throws
     * NullPointerException.
     */
    public static String toPersianDigits(String input) {
        input = input.replace('0', '۰');
        input = input.replace('1', '۱');
        input = input.replace('2', '۲');
        input = input.replace('3', '۳');
        input = input.replace('4', '۴');
        input = input.replace('5', '۵');
        input = input.replace('6', '۶');
        input = input.replace('7', '۷');
        input = input.replace('8', '۸');
        input = input.replace('9', '۹');
        return input;
    }

    public static String currencyName(String currency) {
        // A null currency is treated as Iranian rial. The comparisons are exact and
        // case-sensitive, so "usd" or any other code falls through to the unknown label.
        if (currency == null) currency = "IRR";
        if (currency.equals("IRR"))
            return MainApplication.appContext.getString(R.string.irr_currency);
        else if (currency.equals("USD"))
            return MainApplication.appContext.getString(R.string.usd_currency);
        else if (currency.equals("EUR"))
            return MainApplication.appContext.getString(R.string.eur_currency);
        return MainApplication.appContext.getString(R.string.unknown);
    }

    public static String currentLineNumber() {
        // Index 0 of the stack trace is the frame that created the Throwable, so this returns the
        // line of this statement inside currentLineNumber, not the caller's line.
        String m = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
        return m;
    }

    public static String describeCallSite() {
        // Joins two numbers with a dash: the line of this statement inside describeCallSite, then
        // the line that currentLineNumber reports for itself.
        String strLoc = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + currentLineNumber();
        return strLoc;
    }

    // Joins the source line tags reported by each class, separated by dashes.
    public static String buildDebugTag() {
        // The tag is built by plain concatenation. ShetabActivity.getLocation is called twice, so
        // its value appears twice in the result. The last piece has no trailing dash.
        String msg = "";
        msg += AnnotationPostRequest.getLocationTag() + "-";
        msg += EBookPageRequest.getLocationTag() + "-";
        msg += PreviewRequest.getLocationTag() + "-";
        msg += EBookRequest.getLocationTag() + "-";
        msg += DeleteAnnotationRequest.getLocationTag() + "-";
        msg += ResultForwarder.getLocationTag() + "-";
        msg += AnnotationListRequest.getLocationTag() + "-";
        msg += PdfPageFragment.getCallerLineTag() + "-";
        msg += NativePDFReaderActivity.getLineTag() + "-";
        msg += PDFReaderManager.getCallerLocation() + "-";
        msg += WebViewPDFReaderActivity.locationTag() + "-";
        msg += ServiceResultReceiver.lineInfo() + "-";
        msg += NetworkChangeReceiver.lineInfo() + "-";
        msg += NotificationBroadcastReceiver.lineInfo() + "-";
        msg += TimeChangedReceiver.lineInfo() + "-";
        msg += DownloadBookService.lineInfo() + "-";
        msg += ShetabActivity.getLocation() + "-";
        msg += Shetab2Activity.lineTag() + "-";
        msg += CryptoUtils.getLocationTag() + "-";
        msg += AppDataManager.getCallerLocation() + "-";
        msg += BaseTask.getCallerLocation() + "-";
        msg += BookDialogUtils.getLineInfo() + "-";
        msg += ServerUrls.getCallerLocation() + "-";
        msg += describeCallSite() + "-";
        msg += ResultHolder.describeCallSite() + "-";
        msg += AddToCartRequest.getTraceLocation() + "-";
        msg += ResetPasswordRequest.lineTag() + "-";
        msg += UserRequest.lineTag() + "-";
        msg += FileDownloadTask.getLineTag() + "-";
        msg += PostProfileRequest.logLocation() + "-";
        msg += GetCartRequest.getTraceLocation() + "-";
        msg += BookstoreQueryRequest.getLineTag() + "-";
        msg += BookDetailRequest.getLineTag() + "-";
        msg += StudyGroupsRequest.getLineTag() + "-";
        msg += DegreesRequest.logLocation() + "-";
        msg += LibraryRequest.getLineTag() + "-";
        msg += GetProfileRequest.logLocation() + "-";
        msg += SearchRequest.getLineTag() + "-";
        msg += SearchInBookRequest.getLineTag() + "-";
        msg += SettingRequest.lineTag() + "-";
        msg += VitrinesRequest.getLineTag() + "-";
        msg += StudyFieldsRequest.logLocation() + "-";
        msg += UniversitiesRequest.logLocation() + "-";
        msg += LoginRequest.lineTag() + "-";
        msg += LogoutRequest.lineTag() + "-";
        msg += BankRedirectRequest.getTraceLocation() + "-";
        msg += RefreshTokenRequest.lineTag() + "-";
        msg += RegisterRequest.lineTag() + "-";
        msg += RemoveOrderRequest.getTraceLocation() + "-";
        msg += GoogleLoginRequest.lineTag() + "-";
        msg += DevicesRequest.lineTag() + "-";
        msg += CheckoutCouponRequest.getTraceLocation() + "-";
        msg += BasketActivity.getLocationTag() + "-";
        msg += BookActivity.lineTag() + "-";
        msg += BookListActivity.logLocation() + "-";
        msg += CategoryFragment.lineTag() + "-";
        msg += ExitActivity.lineTag() + "-";
        msg += LibraryFragment.lineTag() + "-";
        msg += LinkActivity.logLocation() + "-";
        msg += MainApplication.getLocation() + "-";
        msg += ProfileFragment.getCallerLocation() + "-";
        msg += RegisterActivity.lineTag() + "-";
        msg += SearchFragment.currentLocation() + "-";
        msg += ShetabActivity.getLocation() + "-";
        msg += StoreFragment.currentLocation() + "-";
        msg += PhoneVerifyRequest.lineTag() + "-";
        msg += ResendVerifyRequest.lineTag() + "-";
        msg += TutorialActivity.getLocation() + "-";
        msg += TutorialActivity2.lineTag();
        // The assembled tag goes to the debug log under the tag TMP every time this method runs,
        // including the run during class initialization.
        Log.d("TMP", String.valueOf(msg));


        return msg;
    }


}
