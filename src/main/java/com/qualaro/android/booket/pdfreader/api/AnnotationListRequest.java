/*
 * Fetches the annotations of one book and turns the JSON array in the reply into Annotation
 * objects. The constructor fixes the endpoint and HTTP method and registers the object as its own
 * task listener. The reply therefore comes back through onResult, which parses it and passes the
 * list (or a failure with a null list) to the caller's AnnotationListListener, together with the
 * book token.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AnnotationListRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener {

	AnnotationListListener annotationListListener;
	/**
	 * Passed back unchanged in every listener call made from onResult.
	 */
	String bookToken;

	public static String getLocationTag() {
		// Frame 0 of a fresh Throwable is this method, so the text is this line's source number, a
		// hyphen, then the matching line in getLineTag; a part is negative when line info is
		// absent.
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public AnnotationListRequest(String bookToken, AnnotationListListener listener) {
		this.bookToken = bookToken;
		this.annotationListListener = listener;
		url = "https://reader.example/api/e-books{book_token}/annotations";
		method = BaseTask.HttpMethod.Post;
		// Makes this object the task's listener, so the reply arrives in onResult below.
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface AnnotationListListener {
		void onAnnotationListResult(ResultHolder result, String bookToken, List<Annotation> list);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				List<Annotation> listAnnotations = new ArrayList<>();
				// Throws if the body is not a JSON array, and the catch then reports a failure
				// with a null list; an empty array gives an empty, non-null list.
				JSONArray jsonArray = new JSONArray(result.message);
				for(int i = 0; i < jsonArray.length(); i++) {
					// Each element is turned back into text and mapped onto Annotation by a new
					// Gson.
					Annotation annotation = (new Gson()).fromJson(jsonArray.get(i).toString(), Annotation.class);
					listAnnotations.add(annotation);
				}
				annotationListListener.onAnnotationListResult(result, bookToken,  listAnnotations);
			} catch (Exception e) {
				// A throw from the listener call above also lands here, so the listener can be
				// called a second time, then with a failure.
				Crashlytics.logException(e);
				e.printStackTrace();
				annotationListListener.onAnnotationListResult(new ResultHolder(false, null, e.getLocalizedMessage()), bookToken, null);
			}
		} else {
			// A failed request is passed on unchanged, with no list.
			annotationListListener.onAnnotationListResult(result, bookToken, null);
		}
	}

}
