/*
 * Fans each app event out to up to three analytics backends: Firebase Analytics through
 * MainApplication.analytics, Crashlytics Answers, and MainApplication.analyticsClient. Each
 * backend sits behind its own AppDataManager flag, read again on every call, so a flag change
 * applies from the next event. Every log method carries the same values three ways: a Bundle with
 * snake_case keys, a typed or custom Answers event with its own attribute names, and a String map
 * for analyticsClient passed through withoutEmptyEntries. The tutorial and reading begin/complete
 * pairs start a named timed event on analyticsClient that the matching complete method ends, so
 * begin must run first. setUserProfile attaches the account's identity, trackScreen and
 * getScreenName record screen views, and the class holds no state of its own.
 */
package com.qualaro.android.booket.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qualaro.android.booket.BasketActivity;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.BookListActivity;
import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.pdfreader.NativePDFReaderActivity;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;

import ly.count.android.sdk.Countly;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class EventTracker {
    /**
     * Reports that the user viewed one item. Firebase receives all three values in the Bundle even
     * when some are null, while analyticsClient gets only the non-empty ones: with itemId null,
     * view_item is recorded with just name and category.
     */
    public static void logViewItem(final String itemName, final String itemType, final String itemId) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        // Answers uses its ContentViewEvent fields, so itemType lands as the content type rather
        // than under a category key.
        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logContentView(
                    new ContentViewEvent()
                            .putContentName(itemName)
                            .putContentType(itemType)
                            .putContentId(itemId));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            segmentation.put(FirebaseAnalytics.Param.ITEM_ID, itemId);
            // withoutEmptyEntries returns a new map, and reassigning it here keeps the unfiltered
            // one from reaching recordEvent. The trailing 1 is the same fixed value every
            // single-occurrence event passes.
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("view_item", segmentation, 1);
        }
    }

    /**
     * Reports a content selection with the item category and the place it was chosen from. Key
     * names differ per backend: Firebase and analyticsClient use the ITEM_CATEGORY param constant
     * and "from", while Answers uses "itemType" and "from" on a custom event named selectContent.
     */
    public static void logSelectContent(final String itemType, final String from) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            bundle.putString("from", from);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("selectContent")
                            .putCustomAttribute("itemType", itemType)
                            .putCustomAttribute("from", from));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            segmentation.put("from", from);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("select_content", segmentation, 1);
        }
    }

    /**
     * Records an app open with no attributes: Firebase gets an empty Bundle, Answers a bare custom
     * event, and analyticsClient the one-argument recordEvent with no segmentation or number.
     */
    public static void logOpen() {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            MainApplication.analytics.logEvent("open", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("open"));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            MainApplication.analyticsClient.recordEvent("open");
        }
    }

    /**
     * Reports a login attempt and whether it succeeded. success goes as a real boolean to Firebase
     * and Answers but as the text "true" or "false" to analyticsClient; that text is never empty,
     * so withoutEmptyEntries always keeps it, while a null loginMethod is dropped.
     */
    public static void logLogin(final String loginMethod, final boolean success) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("login_method", loginMethod);
            bundle.putBoolean("success", success);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logLogin(
                    new LoginEvent()
                            .putMethod(loginMethod)
                            .putSuccess(success));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("login_method", loginMethod);
            segmentation.put("success", String.valueOf(success));
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("login", segmentation, 1);
        }
    }

    /**
     * Same shape as logLogin for registrations, with the method under sign_up_method.
     */
    public static void logSignUp(final String signUpMethod, final boolean success) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("sign_up_method", signUpMethod);
            bundle.putBoolean("success", success);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logSignUp(
                    new SignUpEvent()
                            .putMethod(signUpMethod)
                            .putSuccess(success));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("sign_up_method", signUpMethod);
            segmentation.put("success", String.valueOf(success));
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("sign_up", segmentation, 1);
        }
    }

    /**
     * Reports a search query. An empty or null searchTerm still records the event on every enabled
     * backend; on analyticsClient the segmentation is then empty because its only entry is
     * filtered out.
     */
    public static void logSearch(final String searchTerm) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logSearch(
                    new SearchEvent()
                            .putQuery(searchTerm));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("search", segmentation, 1);
        }
    }

    /**
     * Reports the start of checkout with a total, a currency code, an item count and an optional
     * coupon. value is an int, widened to double for Firebase and turned into a BigDecimal for
     * Answers.
     */
    public static void logBeginCheckout(final int value, final String currency, final int itemCount, final String coupon) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            // A null coupon becomes "" so every backend gets a string. analyticsClient then drops
            // it again in withoutEmptyEntries, so only Firebase and Answers see an empty coupon.
            bundle.putString(FirebaseAnalytics.Param.COUPON, TextUtils.isEmpty(coupon) ? "":coupon);
            bundle.putInt("item_count", itemCount);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            // Currency.getInstance throws for a null currency or one that is not an ISO 4217 code.
            // Callers must therefore pass a valid code whenever Answers is enabled, while the
            // other backends store the string as given.
            Answers.getInstance().logStartCheckout(
                    new StartCheckoutEvent()
                            .putTotalPrice(BigDecimal.valueOf(value))
                            .putCurrency(Currency.getInstance(currency))
                            .putCustomAttribute(FirebaseAnalytics.Param.COUPON, TextUtils.isEmpty(coupon) ? "":coupon)
                            .putItemCount(itemCount));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.VALUE, String.valueOf(value));
            segmentation.put(FirebaseAnalytics.Param.CURRENCY, currency);
            segmentation.put(FirebaseAnalytics.Param.COUPON, TextUtils.isEmpty(coupon) ? "":coupon);
            segmentation.put("item_count", String.valueOf(itemCount));
            segmentation = withoutEmptyEntries(segmentation);
            // Unlike the single-occurrence events, itemCount and value go in as numeric arguments
            // after the segmentation. For value 150000 and itemCount 3 the call is
            // recordEvent("begin_checkout", map, 3, 150000), and both numbers also stay in the map
            // as the strings "150000" and "3".
            MainApplication.analyticsClient.recordEvent("begin_checkout", segmentation, itemCount, value);
        }
    }

    /**
     * Reports one item added to the basket, with its price, quantity and whether the add
     * succeeded. success is sent only in the Firebase Bundle, and Answers carries quantity as a
     * custom attribute. analyticsClient takes quantity and value as numeric arguments: quantity 2
     * and value 20000 give recordEvent("add_to_cart", map, 2, 20000).
     */
    public static void logAddToCart(final int value, final String currency, final String itemName, final String itemType, final String itemId, final int quantity, boolean success) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putInt(FirebaseAnalytics.Param.QUANTITY, quantity);
            bundle.putBoolean("success", success);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            // As with checkout, Currency.getInstance needs a valid ISO 4217 code here.
            Answers.getInstance().logAddToCart(
                    new AddToCartEvent()
                            .putItemPrice(BigDecimal.valueOf(value))
                            .putCurrency(Currency.getInstance(currency))
                            .putItemName(itemName)
                            .putItemType(itemType)
                            .putItemId(itemId)
                            .putCustomAttribute(FirebaseAnalytics.Param.QUANTITY, quantity));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.VALUE, String.valueOf(value));
            segmentation.put(FirebaseAnalytics.Param.CURRENCY, currency);
            segmentation.put(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            segmentation.put(FirebaseAnalytics.Param.ITEM_ID, itemId);
            segmentation.put(FirebaseAnalytics.Param.QUANTITY, String.valueOf(quantity));
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("add_to_cart", segmentation, quantity, value);
        }
    }

    /**
     * Reports an invite and whether an invite code was present. Firebase gets has_invite_code as a
     * boolean, while Answers and analyticsClient get the string "true" or "false" under
     * hasInviteCode and has_invite_code.
     */
    public static void logInvite(final String inviteMethod, final boolean hasInvite) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("invite_method", inviteMethod);
            bundle.putBoolean("has_invite_code", hasInvite);
            MainApplication.analytics.logEvent("invite", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logInvite(
                    new InviteEvent()
                            .putMethod(inviteMethod)
                            .putCustomAttribute("hasInviteCode", String.valueOf(hasInvite)));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("invite_method", inviteMethod);
            segmentation.put("has_invite_code", String.valueOf(hasInvite));
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("invite", segmentation, 1);
        }
    }

    /**
     * Reports a share of one item. shareMethod reaches only Answers, through putMethod; Firebase
     * and analyticsClient record just the item name, category and id.
     */
    public static void logShare(final String shareMethod, String itemName, String itemType, String itemId) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logShare(
                    new ShareEvent()
                            .putMethod(shareMethod)
                            .putContentName(itemName)
                            .putContentType(itemType)
                            .putContentId(itemId));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, itemType);
            segmentation.put(FirebaseAnalytics.Param.ITEM_ID, itemId);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("share", segmentation, 1);
        }
    }

    /**
     * Marks the start of the tutorial. Firebase and Answers log a one-off event with no
     * attributes, while analyticsClient starts a timed event that logTutorialComplete must end.
     */
    public static void logTutorialBegin() {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("tutorialBegin"));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            // The Countly call starts "tutorial_complete", while the other backends log a begin
            // event. The same name is ended with a duration by endEvent in
            // logTutorialComplete.
            MainApplication.analyticsClient.startEvent("tutorial_complete");
        }
    }

    /**
     * Ends the tutorial with a duration measured by the caller. Firebase and Answers store it as a
     * "duration" attribute and analyticsClient passes it to endEvent; unlike logReadingComplete,
     * this method does not compute the time itself.
     */
    public static void logTutorialComplete(final long duration) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putLong("duration", duration);
            MainApplication.analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("tutorialComplete")
                            .putCustomAttribute("duration", duration));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            // The map has no entries, so filtering returns another empty map, and endEvent
            // receives only the name, 1 and the duration.
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.endEvent("tutorial_complete", segmentation, 1, duration);
        }
    }

    /**
     * Reports that a book was opened in the reader, with the reader type, book token and search
     * text from options. options and options.getType() must be non-null, since toString is called
     * on the type with no check; only logReadingComplete guards against a null options.
     */
    public static void logReadingBegin(PDFReaderOptions options) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("type", options.getType().toString());
            bundle.putString("book_token", options.getBookToken());
            bundle.putString("search", options.getSearch());
            MainApplication.analytics.logEvent("reading_begin", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("readingBegin")
                            .putCustomAttribute("type", options.getType().toString())
                            .putCustomAttribute("bookToken", options.getBookToken())
                            .putCustomAttribute("search", options.getSearch()));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            // Uses "reading_complete", the same name that logReadingComplete later ends with
            // endEvent. The Countly start and end calls must keep matching names.
            MainApplication.analyticsClient.startEvent("reading_complete");
        }
    }

    /**
     * Reports the end of a reading session. The duration is the current time minus
     * options.getStartTime(), so options must still hold the start time set when reading began: a
     * start 90000 ms ago yields 90000.
     */
    public static void logReadingComplete(PDFReaderOptions options) {
        // A null options logs nothing on any backend, so the reading_complete event started by
        // logReadingBegin is not ended here.
        if (options == null)
            return;

        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            // System.currentTimeMillis is read separately for each backend, so the three durations
            // can differ by the few milliseconds between those calls.
            bundle.putLong("duration", System.currentTimeMillis() - options.getStartTime());
            bundle.putString("type", options.getType().toString());
            bundle.putString("book_token", options.getBookToken());
            bundle.putString("search", options.getSearch());
            MainApplication.analytics.logEvent("reading_complete", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("readingComplete")
                            .putCustomAttribute("duration", System.currentTimeMillis() - options.getStartTime())
                            .putCustomAttribute("type", options.getType().toString())
                            .putCustomAttribute("bookToken", options.getBookToken())
                            .putCustomAttribute("search", options.getSearch()));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("type", options.getType().toString());
            segmentation.put("book_token", options.getBookToken());
            segmentation.put("search", options.getSearch());
            segmentation = withoutEmptyEntries(segmentation);
            // endEvent uses the same name as startEvent in logReadingBegin and gets the duration
            // computed in place. Type, book token and search travel in the filtered segmentation.
            MainApplication.analyticsClient.endEvent("reading_complete", segmentation, 1, System.currentTimeMillis() - options.getStartTime());
        }
    }

    /**
     * Reports a new annotation by its type and whether it carries note text; annotation must be
     * non-null. note is true exactly when annotation.text is neither null nor empty, so "abc"
     * gives true and "" or null gives false. On analyticsClient it becomes the string "true" or
     * "false", which withoutEmptyEntries keeps.
     */
    public static void logAnnotation(Annotation annotation) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, annotation.type);
            bundle.putBoolean("note", !TextUtils.isEmpty(annotation.text));
            MainApplication.analytics.logEvent("annotation", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("annotation")
                            .putCustomAttribute("itemType", annotation.type)
                            .putCustomAttribute("note", String.valueOf(!TextUtils.isEmpty(annotation.text))));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, annotation.type);
            segmentation.put("note", String.valueOf(!TextUtils.isEmpty(annotation.text)));
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("annotation", segmentation, 1);
        }
    }

    /**
     * Reports a change of the mac id from oldMacId to newMacId. Firebase and analyticsClient use
     * old_mac_id and new_mac_id, while Answers uses oldMacID and newMacID. On analyticsClient a
     * null or empty oldMacId is dropped, leaving only new_mac_id.
     */
    public static void logMacIdChanged(String oldMacId, String newMacId) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("old_mac_id", oldMacId);
            bundle.putString("new_mac_id", newMacId);
            MainApplication.analytics.logEvent("mac_id_changed", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("mac_id_changed")
                            .putCustomAttribute("oldMacID", oldMacId)
                            .putCustomAttribute("newMacID", newMacId));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("old_mac_id", oldMacId);
            segmentation.put("new_mac_id", newMacId);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("mac_id_changed", segmentation, 1);
        }
    }

    /**
     * Reports a download of one item, always with the category fixed to "book". Only itemId comes
     * from the caller, and a null itemId leaves just the category in the analyticsClient
     * segmentation.
     */
    public static void logDownload(String itemId) {
        if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "book");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            MainApplication.analytics.logEvent("download", bundle);
        }

        if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
            Answers.getInstance().logCustom(
                    new CustomEvent("download")
                            .putCustomAttribute("itemType", "book")
                            .putCustomAttribute("itemId", itemId));
        }

        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put(FirebaseAnalytics.Param.ITEM_CATEGORY, "book");
            segmentation.put(FirebaseAnalytics.Param.ITEM_ID, itemId);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("download", segmentation, 1);
        }
    }

    /**
     * Attaches the current user to the backends. The full profile is sent only when AppDataManager
     * reports a login and account, account.user and account.email are all non-null. Otherwise only
     * the user id is set, on Firebase and Crashlytics, and analyticsClient receives nothing. In
     * both branches the id is getMacId(), not an account field.
     */
    public static void setUserProfile(Account account) {
        if (AppDataManager.getInstance().isLoggedIn() && account != null && account.user != null && account.email != null) {
            if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
                // title, email and phone are set with no null check, while the postal code and the
                // user fields are set only when present.
                MainApplication.analytics.setUserId(AppDataManager.getInstance().getMacId());
                MainApplication.analytics.setUserProperty("username", account.title);
                MainApplication.analytics.setUserProperty("email", account.email);
                MainApplication.analytics.setUserProperty("phone", account.phone);
                MainApplication.analytics.setUserProperty("has_fidibo", String.valueOf(AppDataManager.getInstance().hasFidibo()));
                MainApplication.analytics.setUserProperty("has_taaghche", String.valueOf(AppDataManager.getInstance().hasTaaghche()));

                if (account.postal_code != null) {
                    MainApplication.analytics.setUserProperty("postal_code", account.postal_code);
                }

                if (account.user != null) {
                    // name is set only when both parts exist and is joined with one space, so
                    // firstname "A" and lastname "B" give "A B".
                    if (account.user.firstname != null && account.user.lastname != null) {
                        MainApplication.analytics.setUserProperty("name", account.user.firstname + " " + account.user.lastname);
                    }

                    // Degree, university, study field and city are each reported by their token,
                    // and each is skipped when that object is null.
                    if (account.user.degree != null) {
                        MainApplication.analytics.setUserProperty("degree_token", account.user.degree.token);
                    }

                    if (account.user.university != null) {
                        MainApplication.analytics.setUserProperty("university_token", account.user.university.token);
                    }

                    if (account.user.study_field != null) {
                        MainApplication.analytics.setUserProperty("study_field_token", account.user.study_field.token);
                    }

                    if (account.user.city != null) {
                        MainApplication.analytics.setUserProperty("city_token", account.user.city.token);
                    }
                }
            }

            if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
                // The Crashlytics identity calls are gated by the Answers flag, not by a separate
                // one.
                Crashlytics.setUserIdentifier(AppDataManager.getInstance().getMacId());
                Crashlytics.setUserEmail(account.email);
                Crashlytics.setUserName(account.title);
            }

            if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
                // userData collects username, email, phone, name and the two has_ flags for
                // setUserData's first map, and customData collects the postal code and the four
                // tokens.
                Map<String, String> userData = new HashMap<>();
                Map<String, String> customData = new HashMap<>();
                userData.put("username", account.title);
                userData.put("email", account.email);
                userData.put("phone", account.phone);
                userData.put("has_fidibo", String.valueOf(AppDataManager.getInstance().hasFidibo()));
                userData.put("has_taaghche", String.valueOf(AppDataManager.getInstance().hasTaaghche()));

                if (account.postal_code != null) {
                    customData.put("postal_code", account.postal_code);
                }

                if (account.user != null) {
                    if (account.user.firstname != null && account.user.lastname != null) {
                        userData.put("name", account.user.firstname + " " + account.user.lastname);
                    }

                    if (account.user.degree != null) {
                        customData.put("degree_token", account.user.degree.token);
                    }

                    if (account.user.university != null) {
                        customData.put("university_token", account.user.university.token);
                    }

                    if (account.user.study_field != null) {
                        customData.put("study_field_token", account.user.study_field.token);
                    }

                    if (account.user.city != null) {
                        customData.put("city_token", account.user.city.token);
                    }
                }
                // Filtering drops null or empty values, such as a missing phone or a null token,
                // since only the parent objects were checked above.
                userData = withoutEmptyEntries(userData);
                customData = withoutEmptyEntries(customData);
                // save() follows setUserData directly so the staged profile is sent.
                Countly.userData.setUserData(userData, customData);
                Countly.userData.save();
            }
        } else {
            // Logged-out users and incomplete accounts still get the getMacId() value as their
            // identifier on Firebase and Crashlytics.
            if (AppDataManager.getInstance().isFirebaseAnalyticEnabled()) {
                MainApplication.analytics.setUserId(AppDataManager.getInstance().getMacId());
            }

            if (AppDataManager.getInstance().isAnswerAnalyticEnabled()) {
                Crashlytics.setUserIdentifier(AppDataManager.getInstance().getMacId());
            }
        }
    }

    /**
     * Screen views go only to Countly's shared instance, through recordView; Firebase and Answers
     * get nothing here. The name can come from getScreenName.
     */
    public static void trackScreen(String screenName) {
        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Countly.sharedInstance().recordView(screenName);
        }
    }

    /**
     * Reports one network request with its URL and a time, to analyticsClient only. The url is the
     * sole segmentation entry, so a null or empty url gives an empty map, and 1, 0.0 and time
     * follow the segmentation in that order.
     */
    public static void logRequest(String url, long time) {
        if (AppDataManager.getInstance().isCountlyAnalyticEnabled()) {
            Map<String, String> segmentation = new HashMap<>();
            segmentation.put("request_url", url);
            segmentation = withoutEmptyEntries(segmentation);
            MainApplication.analyticsClient.recordEvent("request", segmentation, 1, 0.0, time);
        }
    }

    /**
     * Maps an activity to the screen name used for tracking. The instanceof checks run in order
     * and the first match wins; any other activity, or null, returns "".
     */
    public static String getScreenName(Activity activity) {
        if (activity instanceof MainActivity)
            return "activityMain";
        else if (activity instanceof BasketActivity)
            return "activityBasket";
        else if (activity instanceof BookActivity)
            return "activityBook";
        else if (activity instanceof BookListActivity)
            return "activityBookList";
        else if (activity instanceof NativePDFReaderActivity)
            return "activityNativePDFReader";
        else
            return "";
    }

    /**
     * Returns a new HashMap with only the entries whose key and value are both non-null and
     * non-empty; the input map is not modified, and a null map yields an empty map. For
     * {item_name="X", item_id=null, coupon=""} the result is {item_name="X"}.
     */
    public static Map<String, String> withoutEmptyEntries(Map<String, String> map) {
        Map<String, String> result = new HashMap<>();
        if (map != null) {
            for (String key : map.keySet()) {
                if (key == null || key.length() == 0)
                    continue;

                if (map.get(key) == null || map.get(key).length() == 0)
                    continue;

                result.put(key, map.get(key));
            }
        }
        return result;
    }
}
