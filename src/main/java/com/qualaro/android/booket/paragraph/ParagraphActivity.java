package com.qualaro.android.booket.paragraph;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.paragraph.adapter.PostAdapter;
import com.qualaro.android.booket.paragraph.model.Post;
import com.qualaro.android.booket.paragraph.request.CreatePostRequest;
import com.qualaro.android.booket.paragraph.request.PostListRequest;
import com.qualaro.android.booket.utilities.EndlessScrollListener;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing posts about one book under two tabs, all posts and the user's own, each with its
 * own list, pagination, last loaded page and adapter. currentTab decides which scope loadPosts
 * requests and which adapter refreshAdapter attaches, so it must be set before calling either.
 * Replies arrive in onPostListLoaded, which replaces the list on page 1 and appends later pages;
 * scrolling near the end requests the next page, retry reloads page 1, and posts made in
 * NewPostDialog come back through onCreated and go to the top of each loaded list.
 */
public class ParagraphActivity extends AppCompatActivity implements View.OnClickListener, CreatePostRequest.CreatePostCallback, PostListRequest.PostListCallback {


    /**
     * Filled by bindViews; every other method reads views through it.
     */
    ViewHolder views;

    String bookToken;
    /**
     * Only 0 and 1 are acted on; loadPosts and refreshAdapter do nothing for other values.
     */
    int currentTab;//0:all, 1:mine

    /**
     * Null until the first page of that scope arrives; onCreated and refreshAdapter test for null
     * to tell an unloaded list from an empty one.
     */
    List<Post> allPosts;
    List<Post> myPosts;

    /**
     * Latest pagination per scope; onLoadMore compares its total with the shown item count and
     * asks for nothing while it is null.
     */
    Pagination allPagination;
    Pagination myPagination;

    /**
     * Page number last reported by the server per scope; the next scroll request asks for this
     * plus one.
     */
    int allPage;
    int myPage;

    /**
     * A new adapter is made on each page-1 reply, and refreshAdapter attaches it to the list.
     */
    PostAdapter allAdapter;
    PostAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paragraph);

        // bookToken goes into every request URL and into the new post dialog.
        bookToken = getIntent().getStringExtra("bookToken");
        String bookTitle = getIntent().getStringExtra("bookTitle");

        bindViews();

        // Prefixes the book title with a fixed label.
        views.titleText.setText("\u067e\u0627\u0631\u0627\u06af\u0631\u0627\u0641:\u200c " + bookTitle);

        //tabs
        currentTab = 0;
        // loadPosts reads currentTab, so it is set to 0 and then 1 to fetch page 1 of both scopes
        // at once; the tab click below sets it back to 0.
        loadPosts(1);
        currentTab = 1;
        loadPosts(1);

        // performClick runs onClick and so selectTab(0), opening the screen on the all tab with
        // its label bold and underline visible.
        views.allTab.performClick();

    }

    /**
     * Shows the loading overlay and requests one page of 10 posts for the scope in currentTab; the
     * reply comes back to onPostListLoaded.
     */
    public void loadPosts(int page) {
        views.loadingLayout.showLoading();

        if (currentTab == 0) {
            PostListRequest getBookPostsRequest = new PostListRequest(PostListRequest.PostScope.All, this);
            getBookPostsRequest.addUrlParam("{book_token}", bookToken);
            getBookPostsRequest.addQueryParam("pagination", String.valueOf(10));
            getBookPostsRequest.addQueryParam("page", String.valueOf(page));
            getBookPostsRequest.startRequest();
        }

        if (currentTab == 1) {
            PostListRequest getBookPostsRequest = new PostListRequest(PostListRequest.PostScope.Mine, this);
            getBookPostsRequest.addUrlParam("{book_token}", bookToken);
            getBookPostsRequest.addQueryParam("pagination", String.valueOf(10));
            getBookPostsRequest.addQueryParam("page", String.valueOf(page));
            getBookPostsRequest.startRequest();
        }
    }

    @Override
    public void onPostListLoaded(ResultHolder result, PostListRequest.PostScope scope, List<Post> posts, Pagination pagination) {
        // A failure in either scope replaces the overlay with its error, even when the reply
        // belongs to the tab not on screen.
        if (result.success) {
            // On later pages nothing else touches the overlay; on page 1 refreshAdapter then picks
            // content or the empty message.
            views.loadingLayout.hideLoading();

            switch (scope) {
                case All:

                    allPagination = pagination;
                    // Kept so onLoadMore asks for the page after it: once page 2 arrives, the next
                    // scroll requests page 3.
                    allPage = pagination.current_page;

                    // Page 1 replaces the list and adapter, so a retry starts fresh; a later page
                    // appends to the list the adapter already wraps and assumes page 1 of this
                    // scope has set both.
                    if (pagination.current_page == 1) {
                        allPosts = posts;
                        allAdapter = new PostAdapter(allPosts);

                        refreshAdapter();
                    } else {
                        allPosts.addAll(posts);
                        allAdapter.notifyDataSetChanged();
                    }

                    break;
                case Mine:

                    myPagination = pagination;
                    myPage = pagination.current_page;

                    // Same handling as the All case, for the user's own posts.
                    if (pagination.current_page == 1) {
                        myPosts = posts;
                        myAdapter = new PostAdapter(myPosts);

                        refreshAdapter();
                    } else {
                        myPosts.addAll(posts);
                        myAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        } else {
            views.loadingLayout.showMessage(ErrorMessages.getErrorMessage(result));
        }
    }

    @Override
    public void onCreated(ResultHolder result, Post post) {
        if (result.success) {
            // A list not loaded yet gets the post from the server with its first page.
            if (allPosts != null) {
                // Index 0 puts the new post first in each loaded list.
                allPosts.add(0, post);
                allAdapter.notifyDataSetChanged();
            }
            if (myPosts != null) {
                myPosts.add(0, post);
                myAdapter.notifyDataSetChanged();
            }
            // Re-run so a tab that showed the empty message switches to content now its list holds
            // the new post.
            refreshAdapter();
        } else {
            ErrorMessages.showError(result);
        }
    }

    /**
     * Attaches the current tab's adapter and picks the overlay state: the empty message for a
     * loaded list with no posts, the content for a non-empty one, and no change for a list still
     * null, which leaves the loading view or error in place.
     */
    public void refreshAdapter() {
        if (currentTab == 0) {
            if (allAdapter != null)
                views.listView.setAdapter(allAdapter);

            if (allPosts != null && allPosts.size() == 0) {
                views.loadingLayout.showMessage(getString(R.string.empty_all_post_list));
            } else if (allPosts != null) {
                views.loadingLayout.showContent();
            }
        }

        if (currentTab == 1) {
            if (myAdapter != null)
                views.listView.setAdapter(myAdapter);

            if (myPosts != null && myPosts.size() == 0) {
                views.loadingLayout.showMessage(getString(R.string.empty_my_post_list));
            } else if (myPosts != null) {
                views.loadingLayout.showContent();
            }
        }
    }

    /**
     * Must run after setContentView and before anything reads views; it also wires the back, post,
     * retry, scroll and tab listeners.
     */
    public void bindViews() {
        views = new ViewHolder();

        views.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        views.backButton = (ImageView) findViewById(R.id.back);
        views.titleText = (TextView) findViewById(R.id.title);
        views.loadingLayout = (LoadingLayout) findViewById(R.id.loadingLayout);
        views.postButton = (LoadingButton) findViewById(R.id.post);
        views.listView = (ListView) findViewById(R.id.listView);

        views.allTab = (RelativeLayout) findViewById(R.id.all);
        views.myTab = (RelativeLayout) findViewById(R.id.my);
        views.allTabText = (TextView) findViewById(R.id.allText);
        views.myTabText = (TextView) findViewById(R.id.myText);
        views.allTabLine = findViewById(R.id.allLine);
        views.myTabLine = findViewById(R.id.myLine);

        // Tab labels start light; selectTab later bolds the chosen one.
        MainApplication.applyBoldTypeface(views.titleText);
        MainApplication.applyLightTypeface(views.allTabText);
        MainApplication.applyLightTypeface(views.myTabText);

        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        views.postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This activity is the callback, so a created post lands in onCreated.
                NewPostDialog.showNewPostDialog(ParagraphActivity.this, bookToken, ParagraphActivity.this);
            }
        });

        views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetry() {
                // Retry reloads page 1 of the tab on screen at that moment, on the main thread.
                MainApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPosts(1);
                    }
                });
            }
        });

        views.listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Loads more only when the current tab's pagination is known and fewer items are
                // shown than its total: 20 of 35 after page 2 asks for page 3, while 35 of 35
                // returns false.
                if (currentTab == 0 && allPagination != null && totalItemsCount < allPagination.total) {
                    loadPosts(allPage + 1);
                    return true;
                }

                if (currentTab == 1 && myPagination != null && totalItemsCount < myPagination.total) {
                    loadPosts(myPage + 1);
                    return true;
                }

                return false;
            }

        });

        views.allTab.setOnClickListener(this);
        views.myTab.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Maps the two tab views by id to indexes 0 and 1; other views are ignored.
        if (view.getId() == R.id.all)
            selectTab(0);

        if (view.getId() == R.id.my)
            selectTab(1);
    }

    public void selectTab(int index) {

        // currentTab is set before refreshAdapter so the chosen tab's list and overlay state are
        // shown.
        currentTab = index;
        refreshAdapter();

        // Both lists follow the tab indexes, all first and mine second, since the loop matches
        // position i to index.
        List<TextView> textTargets = new ArrayList<>();
        textTargets.add(views.allTabText);
        textTargets.add(views.myTabText);

        List<View> lineTargets = new ArrayList<>();
        lineTargets.add(views.allTabLine);
        lineTargets.add(views.myTabLine);

        for (int i = 0; i < textTargets.size(); i++) {
            // The chosen tab gets full opacity, bold text and a visible line; the other gets 0.7
            // opacity, light text and a hidden line.
            if (i == index) {
                textTargets.get(i).setAlpha(1f);
                lineTargets.get(i).setAlpha(1f);

                MainApplication.applyBoldTypeface(textTargets.get(i));
                lineTargets.get(i).setVisibility(View.VISIBLE);
            } else {
                textTargets.get(i).setAlpha(0.7f);
                lineTargets.get(i).setAlpha(0.7f);

                MainApplication.applyLightTypeface(textTargets.get(i));
                lineTargets.get(i).setVisibility(View.GONE);

            }

        }
    }

    /**
     * Holds the views looked up once in bindViews.
     */
    public class ViewHolder {
        RelativeLayout rootLayout;
        ImageView backButton;
        TextView titleText;
        LoadingButton postButton;
        LoadingLayout loadingLayout;
        ListView listView;

        RelativeLayout allTab;
        RelativeLayout myTab;
        TextView allTabText;
        TextView myTabText;
        View allTabLine;
        View myTabLine;

    }

}
