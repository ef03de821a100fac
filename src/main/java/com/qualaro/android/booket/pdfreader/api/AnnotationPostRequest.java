/*
 * Posts an annotation for a page of a book and maps the JSON reply onto a single Annotation.
 * Because the object registers itself as its own task listener, the reply reaches onResult. There
 * the caller's AnnotationPostListener gets either the original result with the parsed annotation,
 * or a failure result with null.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.utilities.ResultHolder;

public class AnnotationPostRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener{

	AnnotationPostListener annotationPostListener;

	public static String getLocationTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public AnnotationPostRequest(AnnotationPostListener listener) {
		this.annotationPostListener = listener;
		url = "https://reader.example/api/e-books{book_token}/pages{page_index}/annotations";
		method = com.qualaro.android.booket.utilities.BaseTask.HttpMethod.Post;
		// Without this, the reply would not be routed to onResult below.
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface AnnotationPostListener {
		void onAnnotationResult(ResultHolder result, Annotation annotation);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				// A body that is not a JSON object makes Gson throw, which becomes a failure
				// result; an empty body gives a null annotation with a success result.
				Annotation annotation = (new Gson()).fromJson(result.message, Annotation.class);

				annotationPostListener.onAnnotationResult(result, annotation);
			} catch (Exception e) {
				// This also catches a throw from the listener itself, which is then called again
				// with a failure.
				Crashlytics.logException(e);
				e.printStackTrace();
				annotationPostListener.onAnnotationResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
			}
		} else {
			// Request failures go through as they are, with no annotation.
			annotationPostListener.onAnnotationResult(result, null);
		}
	}

}
