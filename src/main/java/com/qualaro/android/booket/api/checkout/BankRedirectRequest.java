/*
 * Handles the response of the bank gateway step. When the JSON body has a url key, it collects the
 * gateway fields and builds both a form-encoded body and a javascript: snippet that posts a hidden
 * form, then passes them to onRedirectForm. Otherwise it parses the body as a Basket for onBasket.
 * Failed requests and any exception are reported through onRedirectForm with null url, postData
 * and js, so that callback must also handle the failure case.
 */
package com.qualaro.android.booket.api.checkout;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Purpose: bank gateway redirect request; yields either the gateway form or the updated basket
 */
public class BankRedirectRequest extends BaseTask implements BaseTask.TaskListener {

    /**
     * onBasket is reached only on a successful response without a url key; onRedirectForm carries
     * both the redirect data and every failure.
     */
    public interface BankRedirectListener {
        void onBasket(ResultHolder result, android.support.v7.app.AppCompatActivity activity ,Basket basket);
        void onRedirectForm(ResultHolder result, android.support.v7.app.AppCompatActivity activity, String url, String postData, String js);
    }

    android.support.v7.app.AppCompatActivity activity;
    BankRedirectListener callback;

    /**
     * Element 0 of each stack trace is the frame that built the Throwable, so the result joins
     * this method's own source line and getLineNumber's own line with a dash.
     */
    public static String getTraceLocation(){
        return (new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }


    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success){

            try {
                // Each field read builds a fresh JSONObject from the same message; the presence of
                // url alone picks the redirect path.
                if (new JSONObject(result.message).has("url")){
                    String url = new JSONObject(result.message).getString("url");

                    // Every listed key must exist, since getString throws JSONException on a
                    // missing one, which lands in the catch and becomes a failed redirect
                    // callback. The map key redirectAddress takes its value from the JSON field
                    // redirectUrl.
                    Map<String, String> posts = new HashMap<>();
                    posts.put("redirectAddress", new JSONObject(result.message).getString("redirectUrl"));
                    posts.put("invoiceNumber", new JSONObject(result.message).getString("invoiceNumber"));
                    posts.put("invoiceDate", new JSONObject(result.message).getString("invoiceDate"));
                    posts.put("amount", new JSONObject(result.message).getString("amount"));
                    posts.put("terminalCode", new JSONObject(result.message).getString("terminalCode"));
                    posts.put("merchantCode", new JSONObject(result.message).getString("merchantCode"));
                    posts.put("timeStamp", new JSONObject(result.message).getString("timeStamp"));
                    posts.put("action", new JSONObject(result.message).getString("action"));
                    posts.put("sign", new JSONObject(result.message).getString("sign"));

                    // encodeForm turns these pairs into the postData string handed to the listener
                    // alongside the script.
                    String postData = encodeForm(posts);

                    // builds and submits a hidden POST form to the gateway inside the web view
                    String js = "javascript:var to = '" + url + "';" +
                            "var p = " + "{" +
                            "redirectAddress:'" + posts.get("redirectAddress") + "'," +
                            "invoiceNumber:'" + posts.get("invoiceNumber") + "'," +
                            "invoiceDate:'" + posts.get("invoiceDate") + "'," +
                            "amount:'" + posts.get("amount") + "'," +
                            "terminalCode:'" + posts.get("terminalCode") + "'," +
                            "merchantCode:'" + posts.get("merchantCode") + "'," +
                            "timeStamp:'" + posts.get("timeStamp") + "'," +
                            "action:'" + posts.get("action") + "'," +
                            "sign:'" + posts.get("sign") + "'" +
                            "};" +
                            "var myForm = document.createElement('form');" +
                            "myForm.method='post' ;" +
                            "myForm.action = to;" +
                            "for (var k in p) {" +
                            "var myInput = document.createElement('input') ;" +
                            "myInput.setAttribute('type', 'text');" +
                            "myInput.setAttribute('name', k) ;" +
                            "myInput.setAttribute('value', p[k]);" +
                            "myForm.appendChild(myInput) ;" +
                            "}" +
                            "document.body.appendChild(myForm) ;" +
                            "myForm.submit() ;" +
                            "document.body.removeChild(myForm) ;";

                    // Logs the encoded form body under the BANK tag before the listener is called.
                    Log.d("BANK", postData);

                    // The listener receives the gateway url, the encoded body and the script,
                    // which embeds the same map values inside single-quoted JavaScript literals
                    // and submits them as text inputs with url as the form action.
                    callback.onRedirectForm(result, activity, url, postData, js);
                } else {
                    // A successful body without url is taken as the updated basket.
                    Basket basket = new Gson().fromJson(result.message, Basket.class);
                    callback.onBasket(result, activity, basket);
                }
            } catch (Exception e) {
                // Parse errors, missing keys and exceptions thrown by either listener call all end
                // here and are reported as a failed result built from the exception's localized
                // message.
                Crashlytics.logException(e);
                e.printStackTrace();
                callback.onRedirectForm(new ResultHolder(false,null, e.getLocalizedMessage()), activity, null, null, null);
            }
        } else {
            // A failed request is passed through unchanged with all redirect data null.
            callback.onRedirectForm(result, activity, null, null, null);
        }
    }

    /**
     * Stack element 0 is this method's own frame, so it returns the source line of this statement
     * regardless of the caller.
     */
    public static String getLineNumber(){
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
