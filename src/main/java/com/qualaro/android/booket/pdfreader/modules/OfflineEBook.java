/*
 * Tracks each book's offline download as a per-token record of state and progress, stored as JSON
 * in the app's plain preferences. Static helpers build the download URL and the on-disk paths
 * under the private BooketFolder directory, and they check for or delete those files. A book
 * counts as downloaded when both its JSON file and its page image directory exist, and
 * isEBookDownloaded writes that result back into the record. Version and downloaded-once flags are
 * kept under separate preference keys.
 */
package com.qualaro.android.booket.pdfreader.modules;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OfflineEBook implements Serializable {

    /**
     * Forms part of the preference key; save writes under whatever token holds at that moment, and
     * a null token makes the key end in "null".
     */
    String token;
    State state;
    int progress;

    public int getProgress() {
        return progress;
    }

    public State getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    /**
     * Each setter persists the whole record through a synchronous commit, so the change is stored
     * by the time the call returns.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        save();
    }

    public void setState(State state) {
        this.state = state;
        save();
    }

    public void setToken(String token) {
        this.token = token;
        save();
    }

    public enum State {
        None, Downloading, Downloaded, Failed
    }

    /**
     * Gson writes the token, state and progress fields; a later get for the same token reads them
     * back.
     */
    public void save() {
        MainApplication.getPlainPreferences().edit().putString("offlineEBook:" + token, new Gson().toJson(this)).commit();
    }

    /**
     * A missing or empty entry creates a record with progress 0 and state None. setToken runs
     * first so that the two following saves go under this token's key. Each call returns a new
     * object, so one instance does not see another's changes until it is read again.
     */
    public static OfflineEBook get(String token) {
        if (MainApplication.getPlainPreferences().getString("offlineEBook:" + token, "").equals("")) {
            OfflineEBook offlineEBook = new OfflineEBook();
            offlineEBook.setToken(token);
            offlineEBook.setProgress(0);
            offlineEBook.setState(State.None);

            return offlineEBook;
        }
        return new Gson().fromJson(MainApplication.getPlainPreferences().getString("offlineEBook:" + token, ""), OfflineEBook.class);
    }

    /**
     * Substitutes the token into the path, adds the type and the current screen width in pixels as
     * query parameters, then passes the result through BaseTask.rewriteUrl.
     */
    public static String getDownloadUrl(Activity activity, String token, String type) {

        Map<String, String> pathParams = new HashMap<String, String>();
        pathParams.put("{book_token}", token);

        String downloadUrl = BaseTask.substitutePath("https://reader.example/api/e-books{book_token}/download", pathParams);
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("type", type);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        queryParams.put("width", String.valueOf(width));

        return BaseTask.rewriteUrl(BaseTask.appendQuery(downloadUrl, queryParams));
    }

    /**
     * Context.getDir creates the folder when it does not exist yet, so the returned path can be
     * used directly as a parent.
     */
    public static String getOfflineEBookFolderPath() {
        return MainApplication.appContext.getDir("BooketFolder", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Book JSON sits under e-books, page images under storage/books/<token>/pages, and per-page
     * JSON under e-books/<token>/pages; e.g. token abc, page 3 gives .../e-books/abc/pages/3.json.
     */
    public static String getEBookPath(String token) {
        return getOfflineEBookFolderPath() + "/e-books/" + token + ".json";
    }

    public static String getEBookImagePath(String token) {
        return getOfflineEBookFolderPath() + "/storage/books/" + token + "/pages";
    }

    public static String getEBookPagePath(String token, int positionPage) {
        return getOfflineEBookFolderPath() + "/e-books/" + token + "/pages/" + positionPage + ".json";
    }

    public static boolean isEBookJsonDownloaded(String token) {
        return new File(getEBookPath(token)).exists();
    }

    public static boolean isEBookWebpDownloaded(String token) {
        return new File(getEBookImagePath(token)).exists();
    }

    /**
     * Has side effects: it sets the state to Downloaded and the downloaded-once flag when both
     * parts exist, and otherwise sets it to None, replacing Downloading or Failed. The result is
     * then read back through a fresh get.
     */
    public static boolean isEBookDownloaded(String token) {


        if (isEBookJsonDownloaded(token) && isEBookWebpDownloaded(token)) {
            OfflineEBook.get(token).setState(State.Downloaded);
            setEBookDownloadedOnce(token);
        } else {
            OfflineEBook.get(token).setState(State.None);
        }

        return OfflineEBook.get(token).getState() == OfflineEBook.State.Downloaded;
    }

    /**
     * True when a download is only partly present: not both parts, but at least one of the JSON
     * file and the image directory.
     */
    public static boolean isEBookInvalidated(String token) {
        return !isEBookDownloaded(token) && (isEBookWebpDownloaded(token) || isEBookJsonDownloaded(token));
    }

    /**
     * The image pass always receives true, so any toast comes from the JSON pass, as controlled by
     * show.
     */
    public static void deleteEBookFile(String token, boolean show) {
        deleteEBookFile(token, "webp", true);
        deleteEBookFile(token, "json", show);
    }

    /**
     * Type webp removes the storage/books/<token> directory, the parent of the pages folder. Type
     * json removes the book JSON file and the e-books/<token> folder that holds the per-page JSON.
     * Any other type string deletes nothing. The success toast is raised when show is false.
     */
    public static void deleteEBookFile(String token, String type, boolean show) {
        if (type.equals("webp")) {
            File webpDir = new File(getOfflineEBookFolderPath() + "/storage/books/" + token);

            if (webpDir.exists()) {
                MiscUtils.deleteRecursively(webpDir);
            }
        }

        if (type.equals("json")) {
            File jsonFile = new File(getOfflineEBookFolderPath() + "/e-books", token + ".json");
            File imageDir = new File(getOfflineEBookFolderPath() + "/e-books/" + token);


            if (jsonFile.exists()) {
                jsonFile.delete();
            }

            if (imageDir.exists()) {
                MiscUtils.deleteRecursively(imageDir);
            }
        }

        if (!show) {
            MainApplication.showShortToast(MainApplication.appContext.getString(R.string.remove_downloaded_book_success));
        }
    }

    /**
     * Set by isEBookDownloaded on success and not cleared by deleteEBookFile, so it records that
     * the book was downloaded at some point.
     */
    public static void setEBookDownloadedOnce(String token) {
        MainApplication.getPlainPreferences().edit()
                .putBoolean("EBookDownloadedOnce-" + token, true)
                .commit();
    }

    public static boolean isEBookDownloadedOnce(String token) {
        return MainApplication.getPlainPreferences().getBoolean("EBookDownloadedOnce-" + token, false);
    }

    /**
     * Stores a version string per token; getEBookVersion returns null when none has been saved.
     */
    public static void setEBookVersion(String token, String version) {

        MainApplication.getPlainPreferences().edit()
                .putString("EBookVersion-" + token, version)
                .commit();
    }

    public static String getEBookVersion(String token) {

        return MainApplication.getPlainPreferences().getString("EBookVersion-" + token, null);
    }
}
