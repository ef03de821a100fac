package com.qualaro.android.booket.utilities.bazaarbilling;

/**
 * Outcome of a billing operation: a response code (0 is success) and a message.
 */
public class BazaarResult {

    int response;
    String message;

    public BazaarResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 counts as success; every other code, negatives included, is a failure.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
