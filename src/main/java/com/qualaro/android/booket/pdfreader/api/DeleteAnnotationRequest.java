/*
 * Deletes one annotation by its token and reports only whether that worked. There is no body to
 * parse: onResult hands the task's result to the caller's DeleteAnnotationListener. If that
 * callback throws on the success path, it is called again with a failure built from the
 * exception's message.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class DeleteAnnotationRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener {

	DeleteAnnotationListener deleteAnnotationListener;

	public static String getLocationTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public DeleteAnnotationRequest(DeleteAnnotationListener listener) {
		this.deleteAnnotationListener = listener;
		url = "https://reader.example/api/annotations{annotation_token}";
		// Uses HTTP DELETE, whereas the annotation list and post requests use Post.
		method = BaseTask.HttpMethod.Delete;
		// Routes the task's reply into onResult below.
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface DeleteAnnotationListener {
		void onDeleteResult(ResultHolder result);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				deleteAnnotationListener.onDeleteResult(result);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				deleteAnnotationListener.onDeleteResult(new ResultHolder(false, null, e.getLocalizedMessage()));
			}
		} else {
			// A failed delete is passed through unchanged.
			deleteAnnotationListener.onDeleteResult(result);
		}
	}

}
