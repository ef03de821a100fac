/*
 * Turns a ResultHolder's detail text into a message for the user, and showError shows that message
 * as a long error toast. Two fixed detail strings map to the no-connection resource. Any other
 * detail is parsed as JSON, and text that cannot be parsed falls back to the generic error.
 */
package com.qualaro.android.booket.utilities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorMessages {

    public static String getErrorMessage(ResultHolder result) {
        // A missing holder or a missing detail returns the generic error before any parsing is
        // tried.
        if (result==null || result.detail==null) {
            return MainApplication.appContext.getString(R.string.error);
        } else if (result.detail.equals("NO INTERNET CONNECTION") || result.detail.equals("SOCKET TIMEOUT")) {
            return MainApplication.appContext.getString(R.string.no_internet_connection);
        }

        try {
            // Three shapes are tried in order: an array whose first object has a message, then an
            // object with a message, then an object with an error. For example, [] makes
            // getJSONObject(0) throw, and both object parses then fail, so control reaches the
            // fallback.
            JSONArray jArr = new JSONArray(result.detail);
            return jArr.getJSONObject(0).getString("message");
        } catch (Exception e) {
            try {
                JSONObject jObjResponse = new JSONObject(result.detail);
                return jObjResponse.getString("message");
            } catch (Exception e1) {
                try {
                    JSONObject jObjResponse = new JSONObject(result.detail);
                    return jObjResponse.getString("error");
                } catch (Exception e2) {

                }

                // Only in dev mode is the raw detail copied to the clipboard and appended to the
                // generic text after a newline.
                if (result.detail!=null && AppDataManager.getInstance().isDevMode()){
                    ClipboardManager clipboard = (ClipboardManager) MainApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("APP_ERROR", result.detail);
                    clipboard.setPrimaryClip(clip);
                    MainApplication.showShortToast("Error copied to clipboard");
                    return MainApplication.appContext.getString(R.string.error) + "\n" + result.detail;
                } else {
                    return MainApplication.appContext.getString(R.string.error);
                }
            }
        }
    }

    public static void showError(ResultHolder result) {
        MainApplication.showLongErrorToast(ErrorMessages.getErrorMessage(result));
    }

}
