/*
 * Shows the user's library as a list, taken from the shared AppDataManager, and keeps it current
 * by listening for library changes. The listener is added in onCreate and removed in onDestroy, so
 * it lasts as long as the fragment and not only as long as its view. onCreateView builds the view
 * once and draws the list straight away, and each later change redraws it through
 * onLibraryChanged. reload only decides whether to show a one-time hint dialog.
 */
package com.qualaro.android.booket;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.LibraryAdapter;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.EventTracker;

import java.util.List;

public class LibraryFragment extends Fragment implements AppDataManager.LibraryListener
	{
	View rootView;
	LibraryViews ui;
	List<Book> books;
	LibraryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Because this runs before any view exists, change events can come in early;
		// onLibraryChanged ignores them until the view is built.
		AppDataManager.getInstance().addLibraryListener(this);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// The view is built once and kept; onLibraryChanged runs right after binding to fill the
		// list with the current library.
		if (rootView == null)
			{
			rootView = inflater.inflate(R.layout.fragment_library2, container, false);
			bindViews(rootView);
			onLibraryChanged();
			}
		return rootView;
		}

	@Override
	public void onDestroy()
		{
		AppDataManager.getInstance().removeLibraryListener(this);
		super.onDestroy();
		}

	/**
	 * Only checks for the hint; the list is redrawn through onLibraryChanged.
	 */
	public void reload()
		{
		showLibraryHintIfNeeded();
		}

	//----------------------------------------------
	// Library changes
	//----------------------------------------------

	@Override
	public void onLibraryChanged()
		{
		// Skips updates before onCreateView has built the views or once the activity is gone,
		// since ui would then be unset or stale.
		if (getActivity() == null || getActivity().isFinishing() || rootView == null) return; // fragment is inactive

		books = AppDataManager.getInstance().getLibrary();
		showBooks();
		}

	public void showBooks()
		{
		// A new adapter is built on every change. An empty library shows the empty-library message
		// and icon in place of the list.
		adapter = new LibraryAdapter(books, getActivity());
		ui.listView.setAdapter(adapter);
		if (books.size() == 0)
			{
			ui.loadingLayout.showMessage(getString(R.string.empty_library), R.drawable.icon_library);
			}
		else
			{
			ui.loadingLayout.showContent();
			}
		}

	//----------------------------------------------
	// Library Hint
	//----------------------------------------------

	public void showLibraryHintIfNeeded()
		{
		// The hint is shown only when it has not been shown yet and the library holds at least one
		// book. The stored flag is set right after, so later calls skip it.
		if (AppDataManager.getInstance().isLibraryHintShown() == false && AppDataManager.getInstance().getLibrary().size() > 0)
			{
			showLibraryHint(getActivity());

			AppDataManager.getInstance().setLibraryHintShown(true);
			}
		}

	public Dialog showLibraryHint(Activity activity)
		{
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();

		// show() runs before setContentView because AlertDialog puts in its own layout when first
		// shown, which would replace a content view set earlier. The findViewById calls below then
		// search the custom layout.
		dialog.show();
		dialog.setContentView(R.layout.dialog_notification);
		// With cancel turned off, neither back nor a tap outside closes it; only the OK button
		// dismisses it.
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView textView = (TextView) dialog.findViewById(R.id.text);
		LoadingButton okButton = (LoadingButton) dialog.findViewById(R.id.ok);
		LoadingButton cancelButton = (LoadingButton) dialog.findViewById(R.id.cancel);

		// The shared notification layout has a cancel button, hidden here so only OK remains.
		cancelButton.setVisibility(View.GONE);

		MainApplication.applyLightTypeface(textView);
		MainApplication.applyLightTypeface(okButton);

		textView.setText(activity.getString(R.string.library_hint));
		okButton.setText(activity.getString(R.string.ok));

		okButton.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				dialog.dismiss();
				}
			});

		EventTracker.trackScreen("LibraryHint");

		return dialog;
		}

	//----------------------------------------------
	// Initialization
	//----------------------------------------------

	public void bindViews(View v)
		{
		ui = new LibraryViews();
		ui.titleView = (TextView) v.findViewById(R.id.libraryTitle);
		ui.listView = (RecyclerView) v.findViewById(R.id.libraryListView);
		ui.loadingLayout = (LoadingLayout) v.findViewById(R.id.libraryLoadingLayout);

		MainApplication.applyBoldTypeface(ui.titleView);

		// A RecyclerView shows nothing without a layout manager; this one stacks items vertically
		// in normal order.
		LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		ui.listView.setLayoutManager(layoutMgr);

		ui.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener()
			{
			@Override
			public void onRetry()
				{
				// Retry asks AppDataManager to load the library again on the main thread; this
				// fragment redraws only when onLibraryChanged is called.
				MainApplication.postToMainThread(new Runnable()
					{
					@Override
					public void run()
						{
						AppDataManager.getInstance().loadLibrary();
						}
					});
				}
			});
		}

	public static class LibraryViews
		{
		TextView titleView;
		RecyclerView listView;
		LoadingLayout loadingLayout;
		}

	/**
	 * trace[0] is the frame of this method, so it returns the line where the Throwable is created
	 * here.
	 */
	public static String lineNumber()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber());
		}

	/**
	 * Joins this method's own Throwable line and the line lineNumber reports, with a dash between
	 * them.
	 */
	public static String lineTag()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber()) + "-" + lineNumber();
		}

	}
