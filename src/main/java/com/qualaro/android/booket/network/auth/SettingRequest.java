/*
 * Fetches remote app settings with a GET and, on success, reads ten feature flags and six text
 * values from the JSON body, stores each one in AppDataManager and then notifies the
 * SettingCallback. Parsed results and parse failures are delivered through
 * MainApplication.postToMainThread. A failed request is passed to the callback directly, on the
 * thread that called onResult. Each branch makes one callback call.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class SettingRequest extends BaseTask implements BaseTask.TaskListener {

    SettingCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public SettingRequest(SettingCallback callback) {
        this.callback = callback;

        this.url = "https://app-server.example/api/setting";
        this.method = BaseTask.HttpMethod.Get;
        this.listener = this;
    }

    @Override
    public void onResult(final ResultHolder result) {
        if (result.success) {
            // The Runnable is invoked with run() directly rather than handed to a thread or
            // executor, so its body runs synchronously on whatever thread called onResult.
            new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(result.message);
                        // getBoolean throws when a key is absent or cannot be read as a boolean,
                        // so any single missing setting fails the whole update.
                        boolean offlineDownloadEnabled = jsonObject.getBoolean("offlineDownloadEnable");
                        boolean highlightPdfEnabled = jsonObject.getBoolean("highlightPDFEnable");
                        boolean cropPdfEnabled = jsonObject.getBoolean("cropPDFEnable");
                        boolean zoomPdfEnabled = jsonObject.getBoolean("zoomPDFEnable");
                        boolean answerAnalyticEnabled = jsonObject.getBoolean("answerAnalyticEnable");
                        boolean firebaseAnalyticEnabled = jsonObject.getBoolean("firebaseAnalyticEnable");
                        boolean countlyAnalyticEnabled = jsonObject.getBoolean("countlyAnalyticEnable");
                        boolean shareAnnotationEnabled = jsonObject.getBoolean("shareAnnotationEnable");
                        boolean screenShotEnabled = jsonObject.getBoolean("screenShotEnable");

                        boolean bazaarPurchaseEnabled = jsonObject.getBoolean("bazaarPurchaseEnable");
                        String inviteText = jsonObject.getString("inviteText");
                        String inviteWithCodeText = jsonObject.getString("inviteWithCodeText");
                        String contactUsText = jsonObject.getString("contactUsText");
                        String policyText = jsonObject.getString("policyText");
                        String androidSupportLink = jsonObject.getString("androidSupportLink");
                        // skuList is read as one string and stored as it is; it is not split into
                        // separate items here.
                        String skuList = jsonObject.getString("skuList");


                        // All sixteen values are read before any is stored. A missing or mistyped
                        // key therefore throws before the first setter runs, and AppDataManager
                        // keeps its previous settings instead of a mix of old and new values.
                        AppDataManager.getInstance().setOfflineDownloadEnabled(offlineDownloadEnabled);
                        AppDataManager.getInstance().setHighlightPdfEnabled(highlightPdfEnabled);
                        AppDataManager.getInstance().setCropPdfEnabled(cropPdfEnabled);
                        AppDataManager.getInstance().setZoomPdfEnabled(zoomPdfEnabled);
                        AppDataManager.getInstance().setAnswerAnalyticEnabled(answerAnalyticEnabled);
                        AppDataManager.getInstance().setFirebaseAnalyticEnabled(firebaseAnalyticEnabled);
                        AppDataManager.getInstance().setCountlyAnalyticEnabled(countlyAnalyticEnabled);
                        AppDataManager.getInstance().setShareAnnotationEnabled(shareAnnotationEnabled);
                        AppDataManager.getInstance().setScreenShotEnabled(screenShotEnabled);
                        AppDataManager.getInstance().setBazaarPurchaseEnabled(bazaarPurchaseEnabled);
                        AppDataManager.getInstance().setInviteText(inviteText);
                        AppDataManager.getInstance().setInviteWithCodeText(inviteWithCodeText);
                        AppDataManager.getInstance().setContactUsText(contactUsText);
                        AppDataManager.getInstance().setPolicyText(policyText);
                        AppDataManager.getInstance().setAndroidSupportLink(androidSupportLink);
                        AppDataManager.getInstance().setSkuList(skuList);

                        // The callback is posted only after every setter has run, so code in
                        // onSettingsLoaded sees the new values in AppDataManager.
                        MainApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSettingsLoaded(result);
                            }
                        });
                    }
                    catch (Exception ex){
                        Crashlytics.logException(ex);
                        ex.printStackTrace();

                        MainApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The catch parameter ex is effectively final, which lets this
                                // inner Runnable read its message. The failed result carries null
                                // in place of the response body, plus the exception text.
                                callback.onSettingsLoaded(new ResultHolder(false, null, ex.getLocalizedMessage()));
                            }
                        });

                    }
                }
            }.run();
        }
        else {
            // This branch calls the callback immediately rather than through postToMainThread, so
            // the thread the caller runs on depends on which branch ran.
            callback.onSettingsLoaded(result);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface SettingCallback {
        void onSettingsLoaded(ResultHolder result);
    }
}
