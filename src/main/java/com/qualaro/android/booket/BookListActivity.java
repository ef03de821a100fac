/*
 * Shows a paged grid of books fetched from the bookstore query API, selected either by a
 * type/token pair or by a relative vitrine URL from the launching intent. onCreate binds the
 * views, which also fixes the column count and page size, then reads the extras and requests page
 * 1. onQueryResult builds the adapter for page 1 and appends any later page, while the endless
 * scroll listener asks for the next page as long as fewer items are loaded than the server's
 * total. A tap opens the book, a long press opens a quick dialog, and a retry on the loading
 * layout starts again from page 1.
 */
package com.qualaro.android.booket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.BookListAdapter;
import com.qualaro.android.booket.api.BookstoreQueryRequest;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EndlessScrollListener;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.NotificationHandler;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.List;

import ly.count.android.sdk.Countly;

public class BookListActivity extends AppCompatActivity implements BookstoreQueryRequest.QueryCallback, NotificationHandler.NotificationCallback{

    // Returns the source line numbers of the calls, for diagnostics
    public static String logLocation()
    {

        // Joins two stack-trace line numbers with a hyphen; logLine is evaluated during the string
        // concatenation.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + logLine();
    }
    public static String logLine()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
    Views views;
    String type;
    String token;
    String vitrineUrl;
    String title;
    VitrineBookList vitrineBookList;
    BookListAdapter bookAdapter;
    /**
     * Null until the first successful result, and the scroll listener reads its total, so loading
     * more depends on page 1 having arrived.
     */
    Pagination pagination;
    /**
     * Overwritten with the server's current_page on each result, so the next request always asks
     * for that page plus one.
     */
    int currentPage = 1;
    /**
     * Only a starting value: calculateColumns replaces it during initViews, which runs before the
     * first loadPage.
     */
    int pageSize = 15;

    public class Views{
        TextView title;
        ImageView back;
        GridView gridView;
        LoadingLayout loadingLayout;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // initViews must run before loadPage, because loadPage uses views.loadingLayout and relies
        // on the pageSize that calculateColumns sets.
        initViews();

       type = getIntent().getStringExtra("type");
       token = getIntent().getStringExtra("token");
       title = getIntent().getStringExtra("title");
       vitrineUrl = getIntent().getStringExtra("vitrineUrl");

        EventTracker.logViewItem("title","bookList", vitrineUrl);

        // currentPage is still 1 here, so the first request always fetches the first page.
        loadPage(currentPage);

    }

    @Override
    protected void onResume() {
        // The callback is registered only between onResume and onPause, so notifications reach
        // this screen only while it is in the foreground.
        NotificationHandler.getInstance().setCallback(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        NotificationHandler.getInstance().clearCallback();
        super.onPause();
    }

    @Override
    protected void onStart() {
        Countly.sharedInstance().onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public void onNotification(final BNotification notification) {
        // The dialog is shown from a runnable posted through MainApplication.postToMainThread
        // rather than from the callback's own call.
        MainApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                NotificationHandler.getInstance().showDialog(BookListActivity.this, notification);
            }
        });
    }
    /**
     * The loading view is shown before any check, so if the intent carried neither a type/token
     * pair nor a vitrineUrl, no request starts and the loading view stays up.
     */
    public void loadPage(int page)
    {
        views.loadingLayout.showLoading();
        if (token != null && type != null) {
            BookstoreQueryRequest request = new BookstoreQueryRequest(this);
            // The type extra is used as the query parameter's name and the token as its value.
            request.addQueryParam(type, token);
            request.addQueryParam("pagination", String.valueOf(pageSize));
            request.addQueryParam("page", String.valueOf(page));
            request.startRequest();
        }
        else if (vitrineUrl != null){
            BookstoreQueryRequest request = new BookstoreQueryRequest(this);
            // vitrineUrl is relative; it is appended to the base URL, and only the paging
            // parameters are added.
            request.url = ServerUrls.getBaseUrl() + vitrineUrl;
            request.addQueryParam("pagination", String.valueOf(pageSize));
            request.addQueryParam("page", String.valueOf(page));
            request.startRequest();
        }
    }
    @Override
    public void onQueryResult(ResultHolder result, List<Book> books, Pagination pagination) {
        // A reply can arrive after the activity has started finishing; returning early keeps it
        // from touching views that are going away.
        if(isFinishing())
            return;
        if (result.success) {
            views.loadingLayout.showContent();
            if (vitrineBookList == null) {
                vitrineBookList = new VitrineBookList();
                vitrineBookList.title = title;
                vitrineBookList.url = token;
                vitrineBookList.type = "books";
            }
            this.pagination = pagination;
            currentPage = pagination.current_page;
            // Page 1, whether first loaded or reloaded by a retry, replaces the whole list and
            // builds a new adapter. Later pages append to the list and notify the adapter that
            // page 1 created, so they assume a page-1 result came first.
            if(pagination.current_page == 1)
            {
                vitrineBookList.books = books;
                populateViews();
            }
            else {
                vitrineBookList.books.addAll(books);
                bookAdapter.notifyDataSetChanged();
            }
            // Checked after the views are populated, on the whole list, so only a list with no
            // books at all shows the empty-list message.
            if(vitrineBookList.books.size() == 0)
                views.loadingLayout.showError(getString(R.string.empty_book_list));
        } else
            views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
    }

    public void populateViews() {
        views.title.setText(title);
        bookAdapter = new BookListAdapter(vitrineBookList.books);
        views.gridView.setAdapter(bookAdapter);
    }
    /**
     * Width divided by the pixel size of 100 dp gives the column count, and the page size is at
     * least the square of that. Example: 1080 px wide and dpToPx(100) = 300 gives 3 columns and
     * max(15, 9) = 15; 2560 px and 200 gives 12 columns and 144.
     */
    public int calculateColumns(){
        //calculate columns
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int columns = outMetrics.widthPixels / MiscUtils.dpToPx(100.0F);
        pageSize = Math.max(15, columns*columns);
        return columns;
    }

    public void initViews() {
        views = new Views();
        views.title = (TextView) findViewById(R.id.title);
        views.back = (ImageView) findViewById(R.id.back);
        views.gridView = (GridView) findViewById(R.id.gridView);
        views.loadingLayout = (LoadingLayout) findViewById(R.id.loadingLayout);

        MainApplication.applyBoldTypeface(views.title);
        views.gridView.setNumColumns(calculateColumns());

        views.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        views.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventTracker.logSelectContent("book","activityBookList");
                // The book is passed twice, as a token and as the whole object under "lazyBook".
                startActivity(new Intent(BookListActivity.this, BookActivity.class)
                .putExtra("bookToken",bookAdapter.getBook(position).token).putExtra("lazyBook",bookAdapter.getBook(position)));
            }
        });
        views.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EventTracker.logSelectContent("cuteBook","activityBookList");
                BookDialogUtils.showCuteBookDialog((Activity) BookListActivity.this, bookAdapter.getBook(position));
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
        views.gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // The page argument is not used; the next page comes from currentPage. Example:
                // total 40 and pageSize 15 loads page 2 at 15 items and page 3 at 30, and at 40
                // the check fails and returns false.
                if(totalItemsCount < pagination.total) {
                    loadPage(currentPage +1);
                    return true;
                }
                return false;
            }
        });
        views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetry() {
                MainApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A retry always restarts at page 1, and that result replaces the list
                        // rather than appending to it.
                        loadPage(1);
                    }
                });
            }
        });
    }
}
