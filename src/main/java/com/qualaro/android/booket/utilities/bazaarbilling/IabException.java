package com.qualaro.android.booket.utilities.bazaarbilling;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BazaarResult (an error).
 * To get the BazaarResult, call getResult().
 */
public class IabException extends Exception {
    /**
     * Holds the error outcome; its message is also the exception message.
     */
    BazaarResult result;

    public IabException(BazaarResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new BazaarResult(response, message));
    }
    /**
     * r must not be null, since its message is read before it is stored.
     */
    public IabException(BazaarResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new BazaarResult(response, message), cause);
    }

    /** Returns the BazaarResult (and the error code) that corresponds to this exception. */
    public BazaarResult getResult() { return result; }
}
