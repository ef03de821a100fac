/*
 * Sends a POST with the stored bearer token and parses the JSON reply into a Post with Gson. Each
 * onResult call hands the callback either the parsed post or null, together with a result that
 * tells success or failure.
 */
package com.qualaro.android.booket.paragraph.request;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.paragraph.model.Post;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Posts a new paragraph post on a book; the response is the created post.
 */
public class CreatePostRequest extends BaseTask implements BaseTask.TaskListener {

    public interface CreatePostCallback {
        void onCreated(ResultHolder result, Post post);
    }

    CreatePostCallback callback;

    public CreatePostRequest(CreatePostCallback callback) {
        this.callback = callback;
        this.url = "https://reader.example/api/e-books{book_token}/posts";
        this.method = HttpMethod.Post;
        this.listener = this;
        // The token is read once, when the request is built.
        setBearerToken(AppDataManager.getInstance().getToken());
    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                Post post = new Gson().fromJson(result.message, Post.class);

                callback.onCreated(result, post);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                callback.onCreated(new ResultHolder(false, null, e.getLocalizedMessage()), null);
            }
        } else {
            callback.onCreated(result, null);
        }
    }
}
