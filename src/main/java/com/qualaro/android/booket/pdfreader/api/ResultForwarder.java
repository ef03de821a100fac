/*
 * Passes a task's result on to a ResultListener without looking at the body. On success it
 * forwards the result, and if the listener throws, it calls the listener again with a failure
 * built from the exception message. Failures are passed through as they are.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.ResultHolder;

public class ResultForwarder extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener {

	ResultListener resultListener;

	public static String getLocationTag() {
		// Frame 0 is this method itself, so the text pairs this line's number with getLineTag's,
		// joined by a hyphen.
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface ResultListener {
		void onForwardResult(ResultHolder result);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				resultListener.onForwardResult(result);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				resultListener.onForwardResult(new ResultHolder(false, null, e.getLocalizedMessage()));
			}
		} else {
			// The failed result reaches the listener unchanged.
			resultListener.onForwardResult(result);
		}
	}

}
