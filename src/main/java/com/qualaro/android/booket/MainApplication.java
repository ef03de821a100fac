package com.qualaro.android.booket;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.qualaro.android.booket.receivers.NetworkChangeReceiver;

import ly.count.android.sdk.Countly;

/**
 * Application class: holds the app-wide context, main-thread handler, analytics clients and the
 * two preference stores, plus small typeface and toast helpers.
 */
public class MainApplication extends Application {

    /**
     * Both contexts and the handler stay null until onCreate runs, and every static helper below
     * depends on them.
     */
    public static Context appContext;
    public static Context context;
    public static Handler mainHandler;

    public static FirebaseAnalytics analytics;
    public static Countly analyticsClient;

    /**
     * True while MainActivity is resumed.
     */
    public static boolean active;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String getLocation() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else: NotificationHandler's eager singleton reads appContext when
        // its class loads.
        appContext = getApplicationContext();
        // context is the Application object itself; it and appContext both live as long as the
        // process.
        context = this;
        // Bound to the main looper, so posts from any thread run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        analytics = FirebaseAnalytics.getInstance(this);
        // This only fetches the shared instance; nothing here configures it.
        analyticsClient = Countly.sharedInstance();

        // Apps targeting API 24+ get no CONNECTIVITY_CHANGE through the manifest, so the receiver
        // is registered here.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static SharedPreferences getPlainPreferences() {
        // The names "plain_prefs" and "prefs" name the stored files; renaming one starts an empty
        // store and loses what was saved.
        return appContext.getSharedPreferences("plain_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A second private store, separate from the plain one (dev mode, device secret key).
     */
    public static SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * A TextView gets the typeface, a ViewGroup has its children done in turn, and any other view
     * is left as it is.
     */
    public static void applyBoldTypeface(View view) {
        applyTypeface(view, Typeface.DEFAULT_BOLD);
    }

    public static void applyLightTypeface(View view) {
        applyTypeface(view, Typeface.DEFAULT);
    }

    private static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches nested groups at any depth; children added later do not get the
            // typeface.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postToMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void showShortToast(String text) {
        // Uses the application context, so no activity is held; Toast needs a thread with a
        // looper, in practice the main thread.
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongErrorToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
    }

    public static void setActive(boolean active) {
        // The parameter shadows the field, so the class name is needed to set the static one.
        MainApplication.active = active;
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    static {
        // The adapters keep row positions in the plain tags of the image views that Glide loads
        // into, so Glide keeps its request under an id of its own.
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
    }
}
