/*
 * Chooses the server base address from the dev-mode flag or a system property. It also has helpers
 * that read source line numbers from stack traces.
 */
package com.qualaro.android.booket.utilities;

public class ServerUrls {

    // Line number of this call site joined with the line number inside getLineNumber33()
    public static String getCallerLocation() {
        // Frame 0 is the method that builds the Throwable, so each number is a line inside that
        // helper and not in its caller.
        String r = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
        r+="-"+getLineNumber33();
        return r;
    }

    public static String getBaseUrl() {
        // If the booket.server system property is set, it wins over both the dev and the
        // production choice.
        return System.getProperty("booket.server", AppDataManager.getInstance().isDevMode()?"https://dev.service.example":"https://service.example");
    }

    public static String getApiBaseUrl() {
        return System.getProperty("booket.server", AppDataManager.getInstance().isDevMode()?"https://dev.service.example":"https://service.example");
    }

    public static String getLineNumber33() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

    public static String getBaseUrlForMode(boolean isDev) {
        // The flag alone picks the address here, and the system property is not consulted.
        return (isDev?"https://dev.service.example":"https://service.example");
    }

    public static String getBaseUrlForFlag(boolean isDev) {
        return (isDev?"https://dev.service.example":"https://service.example");
    }
}
