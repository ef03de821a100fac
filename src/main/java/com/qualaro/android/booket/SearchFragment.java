/*
 * Runs a book search screen that shows a default layout until the user searches, then a paged list
 * of results. performSearch(1) starts a new query: it clears the list, shows loading and sends a
 * SearchRequest. onSearchResult is the request's callback; it ignores replies for other queries,
 * appends rows and writes a highlighted count line. The scroll listener asks for the next page
 * while fewer rows are loaded than the server's total. The close button, losing focus and
 * handleBack all return the screen to the default layout. The root view is cached, so views are
 * bound once and the state fields survive view recreation.
 */
package com.qualaro.android.booket;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.SearchResultAdapter;
import com.qualaro.android.booket.api.SearchRequest;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.SearchResult;
import com.qualaro.android.booket.utilities.EndlessScrollListener;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements SearchRequest.SearchCallback {

    /**
     * Holds the widgets that bindViews looks up once, so the handlers need no repeated
     * findViewById calls.
     */
    public static class SearchViews {
        ScrollView defaultLayout;
        LinearLayout searchLayout;
        EditText searchInput;
        TextView titleText1, titleText2, resultText;
        ListView resultsList;
        ImageView noResultImage, searchButton, closeButton;
        LoadingLayout loadingLayout;
    }

    SearchViews views;
    View root;
    /**
     * Page number from the last successful reply; the scroll listener requests currentPage + 1.
     */
    int currentPage = 1;
    /**
     * Comes from the last successful reply and is null until the first one; its total limits
     * paging.
     */
    Pagination pagination;
    /**
     * Rows shown by the adapter; when it is null, the next successful reply becomes the list and
     * gets a new adapter.
     */
    List<SearchResult> results;
    SearchResultAdapter adapter;

    /**
     * Search mode is marked by a visible close button; in that case back is consumed by running
     * the close handler, which resets the screen.
     */
    public boolean handleBack() {
        if (views.closeButton.getVisibility() == View.GONE)
            return false;
        else {
            views.closeButton.performClick();
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached root keeps the bound views, listeners and results when the fragment's
        // view is created again.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_search, container, false);
            bindViews(root);
        }
        return root;
    }

    /**
     * Page 1 starts a new search and later pages add to the current list; empty input sends
     * nothing and shows the default layout.
     */
    public void performSearch(int page) {

        if (views.searchInput.getText().length() != 0) {
            if (page == 1) {
                results = null;
                hideKeyboard();
                // Replaces the null list with an empty one and builds an adapter tied to the
                // current trimmed query. The reply then takes the append branch, and replies for
                // older queries fail the query check in onSearchResult.
                resetResults();
                views.loadingLayout.showLoading();
                showResults(true);
                EventTracker.logSearch(views.searchInput.getText().toString().trim());
            }
            // The query is trimmed each time it is read, so "  dune " is sent as "dune"; the page
            // size is fixed at 10.
            SearchRequest request = new SearchRequest(this, views.searchInput.getText().toString().trim());
            request.addQueryParam("q", views.searchInput.getText().toString().trim());
            request.addQueryParam("pagination", String.valueOf(10));
            request.addQueryParam("page", String.valueOf(page));
            request.startRequest();
        } else {
            views.loadingLayout.hideLoading();
            showResults(false);
        }
    }

    @Override
    public void onSearchResult(ResultHolder result, String input, List<SearchResult> resultSet, Pagination page) {

        // The reply can arrive after the user has left the screen; touching views then is skipped.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // A reply to a query other than the listed one comes from an earlier search and is dropped.
        if (!input.equals(adapter.searchQuery)) return;

        if (result.success) {
            views.loadingLayout.hideLoading();
            pagination = page;
            currentPage = page.current_page;
            // Only true when no reset ran before this reply; otherwise rows are added to the
            // existing list and the adapter is told to refresh.
            if (results == null) {
                results = resultSet;
                setupAdapter();
            } else {
                results.addAll(resultSet);
                adapter.notifyDataSetChanged();
            }
            // The query is HTML-escaped so characters such as < or & in user input appear as text
            // inside the coloured bold span.
            String highlighted = "<font color='#f05e22'><b>" + (input == null ? null : TextUtils.htmlEncode(input)) + "</b></font>";
            // The total is converted with MiscUtils.intToPersianDigits and placed before the fixed
            // text and the highlighted query.
            String html = MiscUtils.intToPersianDigits(pagination.total) + " \u0646\u062a\u06cc\u062c\u0647 \u0628\u0631\u0627\u06cc \u062c\u0633\u062a \u0648 \u062c\u0648 \u06a9\u0644\u0645\u0647 " + highlighted;
            // API 24 and later use the flags overload of fromHtml; older versions only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                views.resultText.setText(Html.fromHtml(html,Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_MODE_COMPACT));
            else
                views.resultText.setText(Html.fromHtml(html));
            views.resultText.setVisibility(View.VISIBLE);
            // showResults(true) hid this image when the search began, so it appears only for an
            // empty result set.
            if (results.size() == 0)
                views.noResultImage.setVisibility(View.VISIBLE);
        } else {
            // The error is shown in the loading layout, whose retry handler reruns the search from
            // page 1.
            views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
        }
    }

    public void resetResults() {
        results = new ArrayList<>();
        setupAdapter();
    }

    /**
     * Creates a new adapter with the current results and trimmed query each time, replacing the
     * list's previous adapter.
     */
    public void setupAdapter() {
        adapter = new SearchResultAdapter((AppCompatActivity) getActivity(),results,views.searchInput.getText().toString().trim());
        views.resultsList.setAdapter(adapter);
    }

    /**
     * Either branch hides the result text and the empty-result image; onSearchResult shows them
     * again once a reply arrives.
     */
    public void showResults(boolean show) {

        if (show) {
            views.defaultLayout.setVisibility(View.GONE);
            views.searchLayout.setVisibility(View.VISIBLE);
            views.resultText.setVisibility(View.GONE);
            views.noResultImage.setVisibility(View.GONE);
        } else {
            views.defaultLayout.setVisibility(View.VISIBLE);
            views.searchLayout.setVisibility(View.GONE);
            views.resultText.setVisibility(View.GONE);
            views.noResultImage.setVisibility(View.GONE);
        }
    }

    /**
     * The token is taken from the currently focused view; if nothing has focus, the keyboard is
     * left alone.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getApplicationWindowToken(), 0);
    }

    public void startSearch() {
        performSearch(1);
    }

    /**
     * Looks up the widgets, applies the light typeface to the text views and wires every input,
     * button, retry and scroll handler.
     */
    public void bindViews(View root) {

        views = new SearchViews();

        views.defaultLayout = (ScrollView) root.findViewById(R.id.searchDefaultLayout);
        views.searchLayout = (LinearLayout) root.findViewById(R.id.searchSearchLayout);
        views.searchInput = (EditText) root.findViewById(R.id.searchSearch);
        views.searchButton = (ImageView) root.findViewById(R.id.searchSearchButton);
        views.closeButton = (ImageView) root.findViewById(R.id.searchCloseButton);
        views.titleText1 = (TextView) root.findViewById(R.id.searchT1);
        views.titleText2 = (TextView) root.findViewById(R.id.searchT2);
        views.resultsList = (ListView) root.findViewById(R.id.searchListView);
        views.noResultImage = (ImageView) root.findViewById(R.id.searchNoSearch);
        views.resultText = (TextView) root.findViewById(R.id.searchSearchResultText);
        views.loadingLayout = (LoadingLayout) root.findViewById(R.id.searchLoadingLayout);

        MainApplication.applyLightTypeface(views.searchInput);
        MainApplication.applyLightTypeface(views.titleText1);
        MainApplication.applyLightTypeface(views.titleText2);
        MainApplication.applyLightTypeface(views.resultText);

        views.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning true consumes it, and
                // other actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (views.searchInput.getText().length() == 0) {
                        views.loadingLayout.hideLoading();
                        showResults(false);
                        hideKeyboard();
                    } else
                        performSearch(1);
                    return true;
                }
                return false;
            }
        });

        views.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap opens search mode: white text, a visible close button, a forced
                // keyboard and focus on the input. A later tap, with the close button visible,
                // runs the search or clears the screen when the input is empty.
                if (views.closeButton.getVisibility() == View.GONE) {
                    views.searchInput.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    views.searchInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    views.closeButton.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(views.searchInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    views.searchInput.requestFocus();
                } else {
                    if (views.searchInput.getText().length() == 0) {
                        views.loadingLayout.hideLoading();
                        showResults(false);
                    } else
                        performSearch(1);
                }
            }
        });

        views.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes search mode: grey colours, hidden close button, empty text and no focus.
                // The layout then returns to its default state.
                views.searchInput.setTextColor(ContextCompat.getColor(getContext(), R.color.ali_grey));
                views.searchInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.ali_grey));
                views.closeButton.setVisibility(View.GONE);
                views.searchInput.setText("");
                views.searchInput.clearFocus();
                views.loadingLayout.hideLoading();
                showResults(false);
                hideKeyboard();
            }
        });

        //This focus change listener also switches the input's colors and the close button
        views.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The input's background must be a TransitionDrawable, or this cast throws.
                TransitionDrawable td = (TransitionDrawable) v.getBackground();
                if (hasFocus) {
                    // Fades the background forward over 200 ms on focus; losing focus reverses it
                    // over the same time.
                    td.startTransition(200);
                    views.searchInput.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    views.searchInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    views.closeButton.setVisibility(View.VISIBLE);
                } else {
                    td.reverseTransition(200);
                    views.searchInput.setTextColor(ContextCompat.getColor(getContext(), R.color.ali_grey));
                    views.searchInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.ali_grey));
                    views.closeButton.setVisibility(View.GONE);
                    // Losing focus also discards the typed query and any results shown.
                    views.searchInput.setText("");
                    showResults(false);
                    hideKeyboard();
                }
            }
        });

        views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetry() {
                // The search is posted to the main thread because performSearch changes views.
                MainApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        performSearch(1);
                    }
                });
            }
        });

        /*
         * Paging
         */
        views.resultsList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Example: a total of 25 and 10 loaded rows requests page currentPage + 1; after
                // three pages 25 rows are loaded, so no more are requested. Returns true only when
                // a request was sent.
                if (totalItemsCount < pagination.total) {
                    performSearch(currentPage + 1);
                    return true;
                } else
                    return false;
            }
        });
    }

    /*
     * Debug line number
     */
    public static String lineNumber() {
        // Element 0 of the stack trace is this method's own frame, so the number is the line of
        // this statement.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Joins the line number of this method's own frame and the value from lineNumber, separated by
     * a hyphen.
     */
    public static String currentLocation() {return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();}
}
