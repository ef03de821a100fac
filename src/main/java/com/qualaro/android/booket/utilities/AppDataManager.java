/*
 * Keeps the app's session and cache state in shared preferences and runs the cart, profile and
 * library network calls, passing their results to four listener lists. The one eagerly created
 * instance implements the request callback interfaces. Each load or action method starts a request
 * with itself as the callback, and the matching on-method stores the result and notifies
 * listeners. Login state rests on a token sentinel: the stored token reads "expired" when unset or
 * cleared. When logged out, the load methods feed an empty or failed result straight into their
 * own callbacks. Lists are stored as Gson JSON strings and read back with an empty-list fallback,
 * and resetAll wipes them and notifies every listener type.
 */
package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualaro.android.booket.BasketActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.RegisterActivity;
import com.qualaro.android.booket.api.LibraryRequest;
import com.qualaro.android.booket.network.auth.DevicesRequest;
import com.qualaro.android.booket.api.checkout.AddToCartRequest;
import com.qualaro.android.booket.api.checkout.CheckoutCouponRequest;
import com.qualaro.android.booket.api.checkout.GetCartRequest;
import com.qualaro.android.booket.api.checkout.RemoveOrderRequest;
import com.qualaro.android.booket.api2.CitiesRequest;
import com.qualaro.android.booket.api2.DegreesRequest;
import com.qualaro.android.booket.api2.GetProfileRequest;
import com.qualaro.android.booket.api2.StudyFieldsRequest;
import com.qualaro.android.booket.api2.UniversitiesRequest;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.modules.BooketSurprise;
import com.qualaro.android.booket.modules.CachedOrder;
import com.qualaro.android.booket.modules.CategoryTree;
import com.qualaro.android.booket.modules.City;
import com.qualaro.android.booket.modules.Degree;
import com.qualaro.android.booket.modules.ShopMethod;
import com.qualaro.android.booket.modules.StudyField;
import com.qualaro.android.booket.modules.University;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.modules.vitrine.VitrineBanner;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.modules.vitrine.VitrineHeader;
import com.qualaro.android.booket.pdfreader.AnnotationDatabaseHelper;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBilling;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataManager implements AddToCartRequest.AddToCartListener,
        GetCartRequest.GetCartListener, RemoveOrderRequest.RemoveOrderListener,
        CheckoutCouponRequest.CheckoutCouponListener,
        GetProfileRequest.GetProfileCallback,
        LibraryRequest.LibraryCallback {

    // Source line numbers taken from a fresh stack trace, joined with a dash.
    public static String getCallerLocation() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber32();
    }

    public static String getLineNumber32() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Created when the class loads, with a private constructor, so every caller shares this one
     * object and its four listener lists.
     */
    private static AppDataManager instance = new AppDataManager();

    public static AppDataManager getInstance() {
        return instance;
    }

    private AppDataManager() {

    }

    /**
     * Listeners stay registered until they are removed. Null entries are accepted and skipped at
     * dispatch. Dispatch uses a plain for-each, so a listener that adds or removes a listener of
     * the same kind inside its callback makes the loop throw ConcurrentModificationException.
     */
    private List<DataListener> refreshListeners = new ArrayList<>();
    private List<BasketListener> basketListeners = new ArrayList<>();
    private List<ChangeListener> changeListeners = new ArrayList<>();
    private List<LibraryListener> libraryListeners = new ArrayList<>();

    public void addDataListener(DataListener listener) {
        refreshListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        refreshListeners.remove(listener);
    }

    /**
     * Returns the live list rather than a copy, so a caller that edits it changes who receives
     * onDataChanged.
     */
    public List<DataListener> getDataListeners() {
        return refreshListeners;
    }

    public void addBasketListener(BasketListener listener) {
        basketListeners.add(listener);
    }

    public void removeBasketListener(BasketListener listener) {
        basketListeners.remove(listener);
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void addLibraryListener(LibraryListener listener) {
        libraryListeners.add(listener);
    }

    public void removeLibraryListener(LibraryListener listener) {
        libraryListeners.remove(listener);
    }

    /**
     * getToken falls back to "expired" when no token was ever saved, so a fresh install counts as
     * logged out. clearToken writes the same sentinel back.
     */
    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && !token.equals("expired");
    }

    /**
     * The library and basket loads report through their own callbacks. The data listeners below
     * are notified in the same call, right after the account is saved, without waiting for those
     * loads.
     */
    public void updateAccount(Account account) {
        saveAccount(account);
        loadLibrary();
        loadBasket();
        for (DataListener listener : refreshListeners) {
            if (listener != null)
                listener.onDataChanged();
        }
    }

    /**
     * The token is cleared first, so any listener that checks isLoggedIn during the notifications
     * below already sees a logged-out state. clearLibrary also deletes each listed book's files
     * and fires the library listeners itself.
     */
    public void resetAll() {
        clearToken();
        clearAccount();
        clearFcmToken();
        clearPolicyAccepted();
        clearBasketCount();
        clearLibrary();
        clearNotifications();
        clearUniversities();
        clearStudyFields();
        clearCities();
        clearCategoryTree();
        clearProfilePath();
        clearCategoryTree();
        clearVitrines();
        clearBooketSurprise();
        // Sets the static cancel flag on the download service. Nothing in this class sets it back
        // to false.
        DownloadBookService.cancelRequested = true;

        // Clears the PDF reader's preferences and deletes all annotation rows through a new helper
        // bound to the application context.
        PDFReaderManager.getInstance().clearPreferences();
        AnnotationDatabaseHelper dbHandler = new AnnotationDatabaseHelper(MainApplication.appContext);
        dbHandler.deleteAll();
        for (DataListener listener : refreshListeners) {
            if (listener != null)
                listener.onDataChanged();
        }

        // Basket listeners receive a failed result with an empty Basket, while change listeners
        // are told only that something changed. The basket count has already been reset to 0 by
        // clearBasketCount.
        for (BasketListener listener : basketListeners) {
            if (listener != null)
                listener.onBasketLoadResult(new ResultHolder(false, null, null), new Basket());
        }
        for (ChangeListener listener : changeListeners) {
            if (listener != null)
                listener.onChanged();
        }
    }

    /**
     * The flag is committed before the wipe and lives in the store that resetAll never touches, so
     * it survives the reset. Switching mode therefore always logs the user out and drops every
     * cache.
     */
    public void setDevMode(boolean enabled) {
        MainApplication.getPreferences().edit().putBoolean("devMode", enabled).commit();
        resetAll();
    }


    public boolean isDevMode() {
        return MainApplication.getPreferences().getBoolean("devMode", false);
    }

    /**
     * Every setter in this class uses commit(), which writes synchronously, so a following getter
     * sees the new value. In SharedPreferences, a null token removes the key, and getToken then
     * returns the sentinel.
     */
    public void setToken(String token) {
        MainApplication.getPlainPreferences().edit().putString("token", token).commit();
    }

    public String getToken() {
        return MainApplication.getPlainPreferences().getString("token", "expired");
    }

    public void clearToken() {
        MainApplication.getPlainPreferences().edit().putString("token", "expired").commit();
    }

    /**
     * Stored in getPreferences(), not the plain store used by most keys. The two stores are
     * separate, so a key must be read from the store it was written to. Returns null when the key
     * was never set.
     */
    public void setDeviceSecretKey(String secretKey) {
        MainApplication.getPreferences().edit().putString("deviceSecretKey", secretKey).commit();
    }

    public String getDeviceSecretKey() {
        return MainApplication.getPreferences().getString("deviceSecretKey", null);
    }

    /**
     * Serialized whole with Gson under "user", and the account is also handed to EventTracker as
     * the user profile.
     */
    public void saveAccount(Account account) {

        Gson gson = new Gson();
        String json = gson.toJson(account);
        MainApplication.getPlainPreferences().edit().putString("user", json).commit();
        EventTracker.setUserProfile(account);
    }

    /**
     * The "expired" sentinel, written by clearAccount or present as the default, maps to null.
     * Callers must handle a null account whenever the user is logged out.
     */
    public Account getAccount() {
        String json = MainApplication.getPlainPreferences().getString("user", "expired");
        if (json.equals("expired")) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(json, Account.class);
    }

    public void clearAccount() {
        MainApplication.getPlainPreferences().edit().putString("user", "expired").commit();
    }

    /**
     * Writes the same "expired" sentinel used for the token and the account, rather than removing
     * the key.
     */
    public void clearProfilePath() {
        MainApplication.getPlainPreferences().edit().putString("profilePath", "expired").commit();
    }

    public void setFcmToken(String fcmToken) {
        MainApplication.getPlainPreferences().edit().putString("fcm_token", fcmToken).commit();
    }

    public void clearFcmToken() {
        MainApplication.getPlainPreferences().edit().putString("fcm_token", "expired").commit();
    }

    public void setTutorialShown(boolean shown) {
        MainApplication.getPlainPreferences().edit().putBoolean("tutorial_shown", shown).commit();
    }

    public boolean isTutorialShown() {
        return MainApplication.getPlainPreferences().getBoolean("tutorial_shown", false);
    }

    /**
     * clearPolicyAccepted writes false, which is also the default, so after a reset the policy has
     * to be accepted again.
     */
    public void setPolicyAccepted(boolean accepted) {
        MainApplication.getPlainPreferences().edit().putBoolean("policyAccepted", accepted).commit();
    }

    public boolean isPolicyAccepted() {
        return MainApplication.getPlainPreferences().getBoolean("policyAccepted", false);
    }

    public void clearPolicyAccepted() {
        MainApplication.getPlainPreferences().edit().putBoolean("policyAccepted", false).commit();
    }

    /**
     * A cached copy of the size of the last basket received. It is updated by onBasketLoaded,
     * onRemoved and the add-to-cart result, and read by change listeners after they are notified.
     */
    public void setBasketCount(int count) {
        MainApplication.getPlainPreferences().edit().putInt("basketCount", count).commit();
    }

    public int getBasketCount() {
        return MainApplication.getPlainPreferences().getInt("basketCount", 0);
    }

    public void clearBasketCount() {
        MainApplication.getPlainPreferences().edit().putInt("basketCount", 0).commit();
    }

    /**
     * When never set, each feature switch from here to the purchase switch defaults to true,
     * except the share-annotation and screenshot switches, which default to false.
     */
    public void setOfflineDownloadEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("offlineDownloadEnable", enable).commit();
    }

    public boolean isOfflineDownloadEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("offlineDownloadEnable", true);
    }

    public void setHighlightPdfEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("highlightPDFEnable", enable).commit();
    }

    public boolean isHighlightPdfEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("highlightPDFEnable", true);
    }

    public void setCropPdfEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("cropPDFEnable", enable).commit();
    }

    public boolean isCropPdfEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("cropPDFEnable", true);
    }

    public void setZoomPdfEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("zoomPDFEnable", enable).commit();
    }

    public boolean isZoomPdfEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("zoomPDFEnable", true);
    }

    public void setFirebaseAnalyticEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("firebaseAnalyticEnable", enable).commit();
    }

    public boolean isFirebaseAnalyticEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("firebaseAnalyticEnable", true);
    }

    public void setAnswerAnalyticEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("answerAnalyticEnable", enable).commit();
    }

    public boolean isAnswerAnalyticEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("answerAnalyticEnable", true);
    }

    public void setCountlyAnalyticEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("countlyAnalyticEnable", enable).commit();
    }

    public boolean isCountlyAnalyticEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("countlyAnalyticEnable", true);
    }

    public void setShareAnnotationEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("shareAnnotationEnable", enable).commit();
    }

    public boolean isShareAnnotationEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("shareAnnotationEnable", false);
    }

    public void setScreenShotEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("screenShotEnable", enable).commit();
    }

    public boolean isScreenShotEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("screenShotEnable", false);
    }

    public void setBazaarPurchaseEnabled(boolean enable) {
        MainApplication.getPlainPreferences().edit().putBoolean("bazaarPurchaseEnable", enable).commit();
    }

    public boolean isBazaarPurchaseEnabled() {
        return MainApplication.getPlainPreferences().getBoolean("bazaarPurchaseEnable", true);
    }

    /**
     * If no override was saved, these text getters resolve their default from string resources on
     * every call. So the shown text follows the current locale until an override is stored.
     */
    public void setInviteText(String inviteText) {
        MainApplication.getPlainPreferences().edit().putString("inviteText", inviteText).commit();
    }

    public String getInviteText() {
        return MainApplication.getPlainPreferences().getString("inviteText", MainApplication.appContext.getString(R.string.invite_text));
    }

    public void setInviteWithCodeText(String inviteWithCodeText) {
        MainApplication.getPlainPreferences().edit().putString("inviteWithCodeText", inviteWithCodeText).commit();
    }

    public String getInviteWithCodeText() {
        return MainApplication.getPlainPreferences().getString("inviteWithCodeText", MainApplication.appContext.getString(R.string.invite_text_with_invite_code));
    }

    public void setContactUsText(String contactUsText) {
        MainApplication.getPlainPreferences().edit().putString("contactUsText", contactUsText).commit();
    }

    public String getContactUsText() {
        return MainApplication.getPlainPreferences().getString("contactUsText", MainApplication.appContext.getString(R.string.profile_contact_us));
    }

    public void setPolicyText(String policyText) {
        MainApplication.getPlainPreferences().edit().putString("policyText", policyText).commit();
    }

    public String getPolicyText() {
        return MainApplication.getPlainPreferences().getString("policyText", MainApplication.appContext.getString(R.string.policy_text));
    }

    /**
     * An independent flag: isLoggedIn never reads it and resetAll never clears it, so it can
     * disagree with the token-based check.
     */
    public void setLoggedIn(boolean loggedIn) {
        MainApplication.getPlainPreferences().edit().putBoolean("loggedIn", loggedIn).commit();
    }

    public boolean isLoggedInFlag() {
        return MainApplication.getPlainPreferences().getBoolean("loggedIn", false);
    }

    public void setAndroidSupportLink(String link) {
        MainApplication.getPlainPreferences().edit().putString("androidSupportLink", link).commit();
    }

    public String getAndroidSupportLink() {
        return MainApplication.getPlainPreferences().getString("androidSupportLink", "tg://resolve?domain=SampleHelpDesk");
    }

    public void setSkuList(String skuList) {
        MainApplication.getPlainPreferences().edit().putString("skuList", skuList).commit();
    }

    public String getSkuList() {
        return MainApplication.getPlainPreferences().getString("skuList", "");
    }



    public void setLibraryHintShown(boolean shown) {
        MainApplication.getPlainPreferences().edit().putBoolean("library_hint_shown", shown).commit();
    }

    public boolean isLibraryHintShown() {
        return MainApplication.getPlainPreferences().getBoolean("library_hint_shown", false);
    }

    /**
     * When logged out, no request is made. The listeners get a failed result with a fresh Basket
     * through onBasketLoaded, whose failure branch never reads basket.orders.
     */
    public void loadBasket() {
        if (AppDataManager.getInstance().isLoggedIn()) {
            GetCartRequest getCartRequest = new GetCartRequest(this);
            getCartRequest.setBearerToken(AppDataManager.getInstance().getToken());
            getCartRequest.startRequest();
        } else {
            onBasketLoaded(new ResultHolder(false, null, null), new Basket());
        }
    }

    /**
     * orders is set to an empty list because the success path below calls basket.orders.size().
     * The result is a basket count of 0 and a notification to both basket and change listeners.
     */
    public void clearBasket() {
        Basket basket = new Basket();
        basket.orders = new ArrayList<>();
        onBasketLoaded(new ResultHolder(true, "", ""), basket);
    }

    /**
     * Callback for GetCartRequest, and also called directly by loadBasket and clearBasket.
     */
    @Override
    public void onBasketLoaded(ResultHolder result, Basket basket) {
        // On success, the count is stored before the change listeners run, so getBasketCount
        // already returns the new size inside onChanged. On failure, only basket listeners are
        // told and the stored count keeps its old value.
        if (result.success) {
            for (BasketListener listener : basketListeners) {
                if (listener != null)
                    listener.onBasketLoadResult(result, basket);
            }
            AppDataManager.getInstance().setBasketCount(basket.orders.size());
            for (ChangeListener listener : changeListeners) {
                if (listener != null)
                    listener.onChanged();
            }
        } else {
            for (BasketListener listener : basketListeners) {
                if (listener != null)
                    listener.onBasketLoadResult(result, basket);
            }
        }
    }

    /**
     * When logged out, the failed result below makes onResult do nothing: nothing is saved and no
     * listener fires.
     */
    public void loadAccount() {
        if (AppDataManager.getInstance().isLoggedIn()) {
            GetProfileRequest getProfileRequest = new GetProfileRequest(this);
            getProfileRequest.setBearerToken(AppDataManager.getInstance().getToken());
            getProfileRequest.startRequest();
        } else {
            onResult(new ResultHolder(false, null, null), null);
        }
    }

    /**
     * Callback for GetProfileRequest. On failure the stored account is left unchanged and no
     * listener is notified.
     */
    @Override
    public void onResult(ResultHolder result, Account account) {
        if (result.success) {
            AppDataManager.getInstance().saveAccount(account);
            for (DataListener listener : refreshListeners) {
                if (listener != null)
                    listener.onDataChanged();
            }
        }
    }

    /**
     * Starts four lookup requests with no ordering between them. The callbacks passed here take no
     * action on the results.
     */
    public void loadStaticData() {
        UniversitiesRequest universitiesRequest = new UniversitiesRequest(new UniversitiesRequest.UniversitiesCallback() {
            @Override
            public void onResult(ResultHolder result, List<University> universities) {
            }
        });
        universitiesRequest.startRequest();

        StudyFieldsRequest studyFieldsRequest = new StudyFieldsRequest(new StudyFieldsRequest.StudyFieldsCallback() {
            @Override
            public void onResult(ResultHolder result, List<StudyField> studyFields) {
            }
        });
        studyFieldsRequest.startRequest();

        CitiesRequest citiesRequest = new CitiesRequest(new CitiesRequest.CitiesCallback() {
            @Override
            public void onResult(ResultHolder result, List<City> cities) {
            }
        });
        citiesRequest.startRequest();


        DegreesRequest degreesRequest = new DegreesRequest(new DegreesRequest.DegreesCallback() {
            @Override
            public void onResult(ResultHolder result, List<Degree> degrees) {
            }
        });
        degreesRequest.startRequest();
    }

    /**
     * When logged out, it reports success with an empty list. onLibraryResult then replaces the
     * stored library with an empty one and notifies library listeners.
     */
    public void loadLibrary() {
        if (AppDataManager.getInstance().isLoggedIn()) {
            LibraryRequest libraryRequest = new LibraryRequest(this);
            libraryRequest.setBearerToken(AppDataManager.getInstance().getToken());
            libraryRequest.startRequest();
        } else {
            onLibraryResult(new ResultHolder(true, null, null), new ArrayList<Book>());
        }
    }

    /**
     * Callback for LibraryRequest, and also called directly by loadLibrary when logged out.
     */
    @Override
    public void onLibraryResult(ResultHolder result, List<Book> list) {
        if (result.success) {
            // The first save is silent. getLibrary then reloads the list, drops expired books
            // (deleting their files) and saves again. So the version checks below run only on
            // books that are still valid.
            AppDataManager.getInstance().saveLibrary(list, false);
            List<Book> books = AppDataManager.getInstance().getLibrary();
            // A successful library load resets the time-changed flag stored in getPreferences().
            AppDataManager.getInstance().setTimeChanged(false);

            for (Book book : books) {

                // Only books already downloaded are checked. The downloaded copy's version is
                // compared with the version the server now reports, and a mismatch is passed to
                // deleteIfVersionChanged.
                if (OfflineEBook.isEBookDownloaded(book.token)) {
                    String eBookVersion = OfflineEBook.getEBookVersion(book.token);
                    EBook loadEBook = book.e_book;
                    if (book != null)
                        if (book.e_book != null) {
                            if (eBookVersion != null)
                                if (loadEBook != null)
                                    if (eBookVersion != null)
                                        if (loadEBook != null)
                                            if (loadEBook.version != null) {
                                                if (!eBookVersion.equals(loadEBook.version)) {
                                                    deleteIfVersionChanged(eBookVersion, loadEBook.version, book.token);
                                                }
                                            }
                        }
                }
            }
            // The second save notifies library listeners, so the UI refreshes once, after expired
            // books are pruned and stale downloads are removed.
            AppDataManager.getInstance().saveLibrary(books, true);
        }
    }

    // A major version change removes the whole downloaded book, a minor or patch change only its json part.
    public void deleteIfVersionChanged(String eBookVersion, String loadEBookVersion, String bookToken) {
        // Each version is split on dots and compared part by part. With stored "2.1.0": server
        // "3.0.0" deletes the whole book, "2.2.0" deletes only the json part, and "2.1.3" does the
        // same. A version with too few parts, such as "2.1" against "2.1.0", throws an index
        // exception at the missing part and falls into the catch.
        try {
            if (!eBookVersion.split("\\.")[0].equals(loadEBookVersion.split("\\.")[0])) {
                OfflineEBook.deleteEBookFile(bookToken, true);
            } else {
                if (!eBookVersion.split("\\.")[1].equals(loadEBookVersion.split("\\.")[1])) {
                    OfflineEBook.deleteEBookFile(bookToken, "json", true);
                } else {
                    if (!eBookVersion.split("\\.")[2].equals(loadEBookVersion.split("\\.")[2])) {
                        OfflineEBook.deleteEBookFile(bookToken, "json", true);
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            OfflineEBook.deleteEBookFile(bookToken, true);
        }

    }

    /**
     * The whole list is rewritten as one JSON string under "libraryJson" in getPreferences(). Only
     * a true notifyChange fires onLibraryChanged.
     */
    public void saveLibrary(List<Book> books, boolean notifyChange) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Book>>() {
        }.getType();
        String json = gson.toJson(books, listType);
        MainApplication.getPreferences().edit().putString("libraryJson", json).commit();
        if (notifyChange) {
            for (LibraryListener listener : libraryListeners) {
                if (listener != null)
                    listener.onLibraryChanged();
            }
        }
    }

    /**
     * This is not a plain read. Each call deletes the files of books that BookDialogUtils marks as
     * expired, removes those books, and silently saves the pruned list back. The default "[]" and
     * the null check both give an empty list when nothing is stored.
     */
    public List<Book> getLibrary() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Book>>() {
        }.getType();
        List<Book> books = gson.fromJson(MainApplication.getPreferences().getString("libraryJson", "[]"), listType);
        if (books == null) {
            books = new ArrayList<>();
        }
        List<Book> toRemove = new ArrayList<>();
        for (Book book : books) {
            if (BookDialogUtils.isExpired(book)) {
                toRemove.add(book);
                OfflineEBook.deleteEBookFile(book.token, true);
            }
        }
        books.removeAll(toRemove);
        saveLibrary(books, false);
        return books;
    }

    /**
     * getLibrary runs first, so expired books are pruned and their files deleted there. The loop
     * then deletes files for the remaining books, and the empty list is saved with notification.
     */
    public void clearLibrary() {
        List<Book> books = getLibrary();
        for (Book book : books) {
            OfflineEBook.deleteEBookFile(book.token, true);
        }
        saveLibrary(new ArrayList<Book>(), true);
    }

    /**
     * Notifications are kept in the plain store as a JSON array. The getter returns an empty list
     * when nothing was saved.
     */
    public void saveNotifications(List<BNotification> notifications) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<BNotification>>() {
        }.getType();
        String json = gson.toJson(notifications, listType);
        MainApplication.getPlainPreferences().edit().putString("notificationJson", json).commit();
    }

    public List<BNotification> getNotifications() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<BNotification>>() {
        }.getType();
        List<BNotification> notifications = gson.fromJson(MainApplication.getPlainPreferences().getString("notificationJson", "[]"), listType);
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    public void clearNotifications() {
        saveNotifications(new ArrayList<BNotification>());
    }

    /**
     * Same save-and-read pattern as notifications, under "categoryTreeJson".
     */
    public void saveCategoryTree(List<CategoryTree> categoryTree) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<CategoryTree>>() {
        }.getType();
        String json = gson.toJson(categoryTree, listType);
        MainApplication.getPlainPreferences().edit().putString("categoryTreeJson", json).commit();
    }

    public List<CategoryTree> getCategoryTree() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<CategoryTree>>() {
        }.getType();
        List<CategoryTree> categoryTrees = gson.fromJson(MainApplication.getPlainPreferences().getString("categoryTreeJson", "[]"), listType);
        if (categoryTrees == null) {
            categoryTrees = new ArrayList<>();
        }
        return categoryTrees;
    }

    public void clearCategoryTree() {
        saveCategoryTree(new ArrayList<CategoryTree>());
    }

    /**
     * Saved as one JSON array. Reading it back needs the per-entry type dispatch in getVitrines,
     * because the list holds several Vitrine subtypes.
     */
    public void saveVitrines(List<Vitrine> vitrine) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Vitrine>>() {
        }.getType();
        String json = gson.toJson(vitrine, listType);
        MainApplication.getPlainPreferences().edit().putString("vitrineJson", json).commit();
    }

    /**
     * Each entry is parsed by its "type" field: "books" and "baner" are appended in order, and
     * "header" is inserted at index 0. Unknown types are dropped. For example, [books A, header H,
     * baner B] comes back as [H, A, B]. Several headers end up in reverse order at the front.
     */
    public List<Vitrine> getVitrines() {
        Gson gson = new Gson();
        JSONArray jsonArray;
        List<Vitrine> vitrines = new ArrayList<>();
        try {
            jsonArray = new JSONArray(MainApplication.getPlainPreferences().getString("vitrineJson", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = new JSONObject(jsonArray.get(i).toString());
                String type = entry.getString("type");
                if (type.equals("books")) {
                    VitrineBookList vitrineBookList = gson.fromJson(jsonArray.get(i).toString(), VitrineBookList.class);
                    vitrines.add(vitrineBookList);
                }
                if (type.equals("baner")) {
                    VitrineBanner vitrineBanner = gson.fromJson(jsonArray.get(i).toString(), VitrineBanner.class);
                    vitrines.add(vitrineBanner);
                }
                if (type.equals("header")) {
                    VitrineHeader vitrineHeader = gson.fromJson(jsonArray.get(i).toString(), VitrineHeader.class);
                    vitrines.add(0, vitrineHeader);
                }
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
        return vitrines;
    }

    public void clearVitrines() {
        saveVitrines(new ArrayList<Vitrine>());
    }

    public void saveBooketSurprise(BooketSurprise booketSurprise) {
        Gson gson = new Gson();
        String json = gson.toJson(booketSurprise);
        MainApplication.getPlainPreferences().edit().putString("booketSurprise", json).commit();
    }

    /**
     * The default "{}" makes Gson return an object with default field values rather than null.
     * clearBooketSurprise writes that same "{}".
     */
    public BooketSurprise getBooketSurprise() {
        Gson gson = new Gson();
        return gson.fromJson(MainApplication.getPlainPreferences().getString("booketSurprise", "{}"), BooketSurprise.class);
    }

    public void clearBooketSurprise() {
        MainApplication.getPlainPreferences().edit().putString("booketSurprise", "{}").commit();
    }

    /**
     * Defaults to 0 when no store update time was ever saved.
     */
    public void setStoreLastTimeUpdated(long time) {
        MainApplication.getPlainPreferences().edit().putLong("storeLastTimeUpdated", time).commit();
    }

    public long getStoreLastTimeUpdated() {
        return MainApplication.getPlainPreferences().getLong("storeLastTimeUpdated", 0);
    }


    /**
     * The university, study field, city and degree caches below follow one pattern: a Gson JSON
     * array in the plain store, read back with "[]" as the default and a null guard. resetAll
     * clears universities, study fields and cities, but not degrees.
     */
    public void saveUniversities(List<University> universities) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<University>>() {
        }.getType();
        String json = gson.toJson(universities, listType);
        MainApplication.getPlainPreferences().edit().putString("universityJson", json).commit();
    }

    public List<University> getUniversities() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<University>>() {
        }.getType();
        List<University> universities = gson.fromJson(MainApplication.getPlainPreferences().getString("universityJson", "[]"), listType);
        if (universities == null) {
            universities = new ArrayList<>();
        }
        return universities;
    }

    public void clearUniversities() {
        saveUniversities(new ArrayList<University>());
    }


    public void saveStudyFields(List<StudyField> studyFields) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<StudyField>>() {
        }.getType();
        String json = gson.toJson(studyFields, listType);
        MainApplication.getPlainPreferences().edit().putString("studyFieldJson", json).commit();
    }

    public void saveCities(List<City> cities) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<City>>() {
        }.getType();
        String json = gson.toJson(cities, listType);
        MainApplication.getPlainPreferences().edit().putString("cityJson", json).commit();
    }


    public List<StudyField> getStudyFields() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<StudyField>>() {
        }.getType();
        List<StudyField> studyFields = gson.fromJson(MainApplication.getPlainPreferences().getString("studyFieldJson", "[]"), listType);
        if (studyFields == null) {
            studyFields = new ArrayList<>();
        }
        return studyFields;
    }

    public void clearStudyFields() {
        saveStudyFields(new ArrayList<StudyField>());
    }

    public void saveDegrees(List<Degree> degrees) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Degree>>() {
        }.getType();
        String json = gson.toJson(degrees, listType);
        MainApplication.getPlainPreferences().edit().putString("degreeJson", json).commit();
    }

    public List<Degree> getDegrees() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Degree>>() {
        }.getType();
        List<Degree> degrees = gson.fromJson(MainApplication.getPlainPreferences().getString("degreeJson", "[]"), listType);
        if (degrees == null) {
            degrees = new ArrayList<>();
        }
        return degrees;
    }


    public List<City> getCities() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<City>>() {
        }.getType();
        List<City> cities = gson.fromJson(MainApplication.getPlainPreferences().getString("cityJson", "[]"), listType);
        if (cities == null) {
            cities = new ArrayList<>();
        }
        return cities;
    }

    public void clearCities() {
        saveCities(new ArrayList<City>());
    }

    /**
     * Stored in getPreferences(). onLibraryResult sets it back to false after each successful
     * library load.
     */
    public void setTimeChanged(boolean timeChanged) {
        MainApplication.getPreferences().edit().putBoolean("timeChanged", timeChanged).commit();
    }

    public boolean isTimeChanged() {
        return MainApplication.getPreferences().getBoolean("timeChanged", false);
    }

    /**
     * Set to true by openPaymentPage. Nothing in this class sets it back to false.
     */
    public void setImportantDataChanged(boolean importantDataChanged) {
        MainApplication.getPreferences().edit().putBoolean("importantDataChanged", importantDataChanged).commit();
    }

    public boolean isImportantDataChanged() {
        return MainApplication.getPreferences().getBoolean("importantDataChanged", false);
    }

    /**
     * Holds the first device id ever seen. getMacId writes it only when it is absent.
     */
    private void saveLastMacId(String currentMacId) {
        MainApplication.getPlainPreferences().edit().putString("lastMacID", currentMacId).commit();
    }

    private String getLastMacId() {
        return MainApplication.getPlainPreferences().getString("lastMacID", null);
    }

    // Builds the device id from ANDROID_ID and reports when it differs from the first one stored.
    public String getMacId() {
        // The id is rebuilt from ANDROID_ID on every call rather than read from storage, so the
        // returned value always reflects the current device setting.
        String currentMacId = "ANDROID-" + Settings.Secure.getString(MainApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String lastMacId = getLastMacId();
        // Only the first id is saved. After a change the stored value is never replaced, so every
        // later call logs the change again with the same old id.
        if (lastMacId == null) {
            saveLastMacId(currentMacId);
        } else if (!lastMacId.equals(currentMacId)) {
            EventTracker.logMacIdChanged(lastMacId, currentMacId);
        }
        return currentMacId;
    }

    /**
     * Every entry is added inside the try, after getPackageInfo. If the app's own package lookup
     * fails, the map comes back empty rather than partly filled.
     */
    public Map<String, String> getDeviceInfo() {
        Map<String, String> params = new HashMap<>();

        Context context = MainApplication.appContext;
        String macId = getMacId();
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("type", "ANDROID");
            // Screen class comes from isTablet, and the versions are sent as numbers in string
            // form: the SDK level and the app's versionCode.
            params.put("screen", isTablet(context) ? "TABLET" : "MOBILE");
            params.put("model", Build.MODEL);
            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
            params.put("os_version", osVersion);
            String appVersion = String.valueOf(pInfo.versionCode);
            params.put("app_version", appVersion);
            params.put("mac_id", macId);
            params.put("has_fidibo", String.valueOf(hasFidibo()));
            params.put("has_taaghche", String.valueOf(hasTaaghche()));
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Sent without a bearer token, unlike the cart and library calls. The callback takes no action
     * on the result.
     */
    public void sendDeviceInfo() {
        DevicesRequest devicesRequest = new DevicesRequest(new DevicesRequest.DevicesCallback() {
            @Override
            public void onDevicesUpdated(ResultHolder result) {
            }
        });
        devicesRequest.setBodyParams(getDeviceInfo());
        devicesRequest.startRequest();
    }

    /**
     * Masks out the screen size bits of screenLayout. Both the large and the extra-large size
     * classes compare at or above LARGE and count as a tablet.
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean hasFidibo() {
        return isPackageInstalled("com.fidibo.reader");
    }

    public boolean hasTaaghche() {
        return isPackageInstalled("ir.mservices.mybook");
    }

    /**
     * Returns true when the package manager finds the package and false on NameNotFoundException.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager pm = MainApplication.appContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When logged out, opens RegisterActivity with extra "type" = 1 instead of adding to the cart.
     */
    public void purchaseBook(final android.support.v7.app.AppCompatActivity activity, Book book, ShopMethod shopMethod) {
        if (AppDataManager.getInstance().isLoggedIn()) {
            try {
                // orders holds exactly one entry, so the loop runs once. The body is
                // {"orders":[{"book":{"token":...},"type":...}],"fromBazaar":...}, where the type
                // is the ShopMethod's toString().
                List<CachedOrder> orders = new ArrayList<>();
                orders.add(new CachedOrder(book.token, shopMethod.toString()));

                JSONObject bodyJson = new JSONObject();
                JSONArray ordersJson = new JSONArray();
                for (int i = 0; i < orders.size(); i++) {
                    JSONObject bookJson = new JSONObject();
                    JSONObject body = new JSONObject();
                    bookJson.put("token", book.token);
                    body.put("book", bookJson);
                    body.put("type", shopMethod.toString());
                    ordersJson.put(body);
                }

                bodyJson.put("orders", ordersJson);
                bodyJson.put("fromBazaar", BazaarBilling.isBazaarBillingAvailable());

                // The activity and book are passed into the request so they come back to the
                // add-to-cart onResult below, where they are used for navigation and event
                // logging.
                AddToCartRequest addToCartRequest = new AddToCartRequest(this, activity, book);
                addToCartRequest.setBearerToken(AppDataManager.getInstance().getToken());
                addToCartRequest.setRawBody(bodyJson.toString());
                addToCartRequest.startRequest();
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            activity.startActivity(new Intent(activity, RegisterActivity.class).putExtra("type", 1));
        }
    }

    /**
     * Does nothing when logged out. The order token replaces the "{order_token}" placeholder in
     * the request URL, and the result comes back in onRemoved.
     */
    public void removeOrder(android.support.v7.app.AppCompatActivity activity, String orderToken) {
        if (AppDataManager.getInstance().isLoggedIn()) {
            RemoveOrderRequest removeOrderRequest = new RemoveOrderRequest(this, activity);
            removeOrderRequest.setBearerToken(AppDataManager.getInstance().getToken());
            removeOrderRequest.addUrlParam("{order_token}", orderToken);
            removeOrderRequest.startRequest();
        }
    }

    /**
     * Unlike removeOrder, it makes no login check and sends the stored token as it is. The result
     * comes back in onCouponChecked.
     */
    public void applyCoupon(String couponCode) {
        CheckoutCouponRequest checkoutCouponRequest = new CheckoutCouponRequest(this);
        checkoutCouponRequest.addBodyParam("coupon_code", couponCode);
        checkoutCouponRequest.setBearerToken(AppDataManager.getInstance().getToken());
        checkoutCouponRequest.startRequest();
    }

    public void openPaymentPage(android.support.v7.app.AppCompatActivity activity, String couponCode, String cartToken) {
        // The payment page opens in an external viewer through ACTION_VIEW. The query string is
        // built by plain concatenation of the coupon code and the cart token.
        String url = ServerUrls.getBaseUrl() + "/app/payment" + "?coupon_code=" + couponCode + "&cart_token=" + cartToken;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
        // Raised once the payment page is opened, and left set until something outside this class
        // clears it.
        getInstance().setImportantDataChanged(true);
    }

    /**
     * Callback for RemoveOrderRequest. If the activity is gone or finishing, the result is dropped
     * entirely: no toast, no listener call, and the stored count is not updated.
     */
    @Override
    public void onRemoved(ResultHolder result, android.support.v7.app.AppCompatActivity activity, Basket basket) {
        if (activity != null && !activity.isFinishing()) {
            if (result.success) {
                // On success: a toast, then onBasketRemoved for basket listeners, then the new
                // count, then change listeners. Failures show an error message and leave the
                // stored count alone.
                MainApplication.showShortToast(MainApplication.appContext.getString(R.string.order_removed_successfully));
                for (BasketListener listener : basketListeners) {
                    if (listener != null)
                        listener.onBasketRemoved(basket);
                }
                AppDataManager.getInstance().setBasketCount(basket.orders.size());
                for (ChangeListener listener : changeListeners) {
                    if (listener != null)
                        listener.onChanged();
                }
            } else {
                ErrorMessages.showError(result);
            }
        }
    }

    /**
     * Passes both successful and failed coupon results to onBasketResult. The stored basket count
     * is not touched here.
     */
    @Override
    public void onCouponChecked(ResultHolder result, final Basket updatedBasket) {
        for (BasketListener listener : basketListeners) {
            if (listener != null)
                listener.onBasketResult(result, updatedBasket);
        }
    }

    /**
     * Callback for AddToCartRequest. A finishing or missing activity drops the result before any
     * logging or notification.
     */
    @Override
    public void onResult(ResultHolder result, final Basket basket, android.support.v7.app.AppCompatActivity activity, Book book) {
        if (activity == null || activity.isFinishing())
            return;
        if (result.success) {
            // The logged price is taken from the last order in the returned basket, which assumes
            // the new order is appended at the end. With three orders, that is
            // orders.get(2).price.
            EventTracker.logAddToCart(basket.orders.get(basket.orders.size() - 1).price,
                    basket.currency, book.title, "book", book.token, 1, true);
            // BasketActivity is opened before basket and change listeners are notified and before
            // the count is stored.
            activity.startActivity(new Intent(activity, BasketActivity.class));
            for (BasketListener listener : basketListeners) {
                if (listener != null)
                    listener.onBasketUpdated(basket);
            }
            AppDataManager.getInstance().setBasketCount(basket.orders.size());
            for (ChangeListener listener : changeListeners) {
                if (listener != null)
                    listener.onChanged();
            }
        } else {
            // On failure the event is logged with price 0 and the basket's currency, or "IRR" when
            // no basket came back.
            EventTracker.logAddToCart(0,
                    basket != null ? basket.currency : "IRR", book.title, "book", book.token, 1, false);
            ErrorMessages.showError(result);
        }
    }

    /**
     * Fired after an account is saved from the profile request or updateAccount, and after
     * resetAll.
     */
    public interface DataListener {
        void onDataChanged();
    }

    /**
     * onBasketLoadResult carries each loaded basket, also the empty one sent on a reset or logout.
     */
    public interface BasketListener {
        /**
         * Delivered only after a successful add to cart.
         */
        void onBasketUpdated(Basket updatedBasket);

        /**
         * Delivered with every coupon check result, whether it succeeded or failed.
         */
        void onBasketResult(ResultHolder result, Basket updatedBasket);

        /**
         * Delivered after a successful order removal, and only while the removing activity is
         * still alive.
         */
        void onBasketRemoved(Basket updatedBasket);

        void onBasketLoadResult(ResultHolder result, Basket updatedBasket);
    }

    /**
     * Fired after a stored basket count change on success paths, and during resetAll.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Fired whenever saveLibrary runs with notifyChange true: at the end of onLibraryResult and
     * from clearLibrary.
     */
    public interface LibraryListener {
        void onLibraryChanged();
    }
}
