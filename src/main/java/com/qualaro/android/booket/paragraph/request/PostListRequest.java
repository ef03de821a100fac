/*
 * Fetches one page of a book's posts with GET. Scope Mine uses the mine endpoint, and any other
 * scope uses the general one. The reply is parsed twice: once whole into Pagination, and once for
 * its "data" array into Posts. The scope given to the constructor is passed back to the callback,
 * so one handler can tell the two lists apart.
 */
package com.qualaro.android.booket.paragraph.request;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.paragraph.model.Post;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a book's posts, either everyone's or the user's own; pagination fields sit at the
 * top level beside "data".
 */
public class PostListRequest extends BaseTask implements BaseTask.TaskListener {

    public enum PostScope { All, Mine }

    public interface PostListCallback {
        void onPostListLoaded(ResultHolder result, PostScope scope, List<Post> posts, Pagination pagination);
    }

    PostScope scope;
    PostListCallback callback;

    public PostListRequest(PostScope scope, PostListCallback callback) {
        this.scope = scope;
        this.callback = callback;
        // Any scope other than Mine, null included, picks the all-posts endpoint.
        if (scope == PostScope.Mine)
            this.url = "https://reader.example/api/e-books{book_token}/posts/mine";
        else
            this.url = "https://reader.example/api/e-books{book_token}/posts";
        this.method = HttpMethod.Get;
        this.listener = this;
        setBearerToken(AppDataManager.getInstance().getToken());
    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // The same message is read here by Gson and again below by org.json. A reply
                // without a "data" array throws and ends in the catch.
                Pagination pagination = new Gson().fromJson(result.message, Pagination.class);

                List<Post> posts = new ArrayList<>();
                JSONArray jsonArray = new JSONObject(result.message).getJSONArray("data");
                // Each element is turned back into a JSON string and parsed on its own. An empty
                // array gives an empty list, not null.
                for (int i = 0; i < jsonArray.length(); i++)
                    posts.add(new Gson().fromJson(jsonArray.get(i).toString(), Post.class));

                callback.onPostListLoaded(result, scope, posts, pagination);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                // On any parse failure the callback gets a failed result with the exception's
                // message and null posts and pagination, so callers must check success before they
                // read the list.
                callback.onPostListLoaded(new ResultHolder(false, null, e.getLocalizedMessage()), scope, null, null);
            }
        } else {
            callback.onPostListLoaded(result, scope, null, null);
        }
    }
}
