// Stand-in for Fabric Answers 2.x (not served by Maven Central): logs events.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    /**
     * Events only go to logcat here, while the Fabric Answers kit sends them on to its analytics
     * backend.
     */
    private void log(AnswersEvent<?> event) {
        Log.d(TAG, event.toString());
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log(event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log(event);
    }

    public void logInvite(InviteEvent event) {
        log(event);
    }

    public void logShare(ShareEvent event) {
        log(event);
    }
}
