/*
 * Runs the store screen: it loads the vitrine list once, then adds one VitrineLayout per vitrine
 * after two fixed children of a container. Movie vitrines are re-bound on every resume. A basket
 * badge follows AppDataManager change events, and the listener lives from onCreate to onDestroy.
 * The header buttons open the search tab, or a basket or register screen depending on login.
 */
package com.qualaro.android.booket;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualaro.android.booket.api.VitrinesRequest;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.customviews.VitrineLayout;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.List;

public class StoreFragment extends Fragment implements VitrinesRequest.VitrinesCallback, AppDataManager.ChangeListener {

    public static class StoreViews {
        ScrollView scrollView;
        LinearLayout container;
        LoadingLayout loadingLayout;
        ImageView searchButton,basketButton;
        TextView basketDetail;
    }

    /**
     * Widgets found once in bindViews.
     */
    StoreViews views;
    View root;
    /**
     * The last successfully loaded list; onResume uses it to find the movie layouts to re-bind.
     */
    List<Vitrine> vitrines;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered once here and removed in onDestroy, so the listener outlives view recreation but not
        // the fragment.
        AppDataManager.getInstance().addChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The request and the first badge update run only when the view is first built; later view
        // creations reuse the cached root.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_store, container, false);
            bindViews(root);
            loadVitrines();
            // Called directly so the badge shows the current count before any change event
            // arrives.
            onChanged();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        AppDataManager.getInstance().removeChangeListener(this);

        super.onDestroy();
    }

    /**
     * Shows loading and sends the request, whose reply arrives in onVitrinesResult; the retry
     * handler calls this again.
     */
    public void loadVitrines() {

        views.loadingLayout.showLoading();

        VitrinesRequest request = new VitrinesRequest(this);
        request.startRequest();
    }

    /*
     * Re-binds the movie vitrines
     */
    @Override
    public void onResume() {
        super.onResume();
        // The layout for vitrine i is the container child at index i + 2, after the two kept
        // children that populateVitrines leaves ahead of them.
        if (vitrines != null) {
            for (int i = 0; i < vitrines.size(); i++) {
                if (vitrines.get(i).type != null && vitrines.get(i).type.equals("movie"))
                    ((VitrineLayout) views.container.getChildAt(i + 2)).bindMovie();
            }
        }
    }

    @Override
    public void onChanged() {

        // Change events can arrive before the view exists or after the activity is closing, so
        // these cases are skipped.
        if (getActivity() == null || getActivity().isFinishing() || root == null) return;

        int count = AppDataManager.getInstance().getBasketCount();
        // A count of zero hides the badge; any other count is shown in Persian digits.
        if (count == 0)
            views.basketDetail.setVisibility(View.GONE);
        else {
            views.basketDetail.setVisibility(View.VISIBLE);
            views.basketDetail.setText(MiscUtils.toPersianDigits(String.valueOf(count)));
        }
    }

    @Override
    public void onVitrinesResult(ResultHolder result, List<Vitrine> vitrines) {

        // Ignores a reply that arrives after the activity has gone or while it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        if (result.success) {
            views.loadingLayout.hideLoading();
            // Kept so onResume can re-bind the movie vitrines later.
            this.vitrines = vitrines;
            populateVitrines();
        } else {
            views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
        }
    }

    public void populateVitrines() {

        // Keeps the first two children and removes the rest; for example, five children lose
        // three, starting at index 2.
        if (views.container.getChildCount() > 2)
            views.container.removeViews(2,views.container.getChildCount() - 2);

        for (int i = 0; i < vitrines.size(); i++) {
            Vitrine vitrine = vitrines.get(i);
            VitrineLayout vitrineLayout = new VitrineLayout(getActivity());
            vitrineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The last argument is true only for the final vitrine; with four vitrines, only i ==
            // 3.
            vitrineLayout.bind((AppCompatActivity) getActivity(), vitrine, false, i == vitrines.size() - 1);
            views.container.addView(vitrineLayout);
        }
    }

    public void bindViews(View root) {

        views = new StoreViews();

        views.scrollView = (ScrollView) root.findViewById(R.id.storeScrollView);
        views.container = (LinearLayout) root.findViewById(R.id.storeLinearLayout);
        views.loadingLayout = (LoadingLayout) root.findViewById(R.id.storeLoadingLayout);
        views.searchButton = (ImageView) root.findViewById(R.id.storeSearch);
        views.basketButton = (ImageView) root.findViewById(R.id.storeBasket);
        views.basketDetail = (TextView) root.findViewById(R.id.storeBasketDetail);

        views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetry() {
                // Posted to the main thread because loadVitrines changes views.
                MainApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadVitrines();
                    }
                });
            }
        });

        views.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap, then asks the hosting MainActivity to select tab 2.
                EventTracker.logSelectContent("search", "fragmentStore");
                ((MainActivity)getActivity()).selectTab(2);
            }
        });

        views.basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logSelectContent("basket", "fragmentStore");
                // A logged-out user is sent to RegisterActivity with extra "type" set to 1;
                // otherwise BasketActivity opens.
                if (!AppDataManager.getInstance().isLoggedIn())
                    getActivity().startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type",1));
                else
                    getActivity().startActivity(new Intent(getActivity(), BasketActivity.class));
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
     * Joins this method's own line number and the value from lineNumber, separated by a hyphen.
     */
    public static String currentLocation() {return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();}
}
