/*
 * Lets the user browse a category tree loaded from the server and open the book list for any
 * category. onCreateView builds the view once and calls loadTree. The result arrives in
 * onStudyGroupsResult, which puts the returned groups under a made-up root, labels every level
 * through assignTypes and shows the root. The field category holds the node on screen and every
 * move sets it and then calls renderCategory. onItemClick either opens a leaf's books or goes down
 * one level and saves the list state in history. goBack goes up one level and takes that saved
 * state back.
 */
package com.qualaro.android.booket;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.adapters.CategoryMainAdapter;
import com.qualaro.android.booket.adapters.SubCategoryAdapter;
import com.qualaro.android.booket.api.BookstoreQueryRequest;
import com.qualaro.android.booket.api.StudyGroupsRequest;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.CategoryTree;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.List;
import java.util.Stack;

public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener, BookstoreQueryRequest.QueryCallback, StudyGroupsRequest.StudyGroupsCallback
	{
	/**
	 * Inflated once and kept, so a later onCreateView returns the same tree and position instead
	 * of loading again.
	 */
	View view;

	CategoryViews ui;

	/**
	 * Unset until the first successful load, which is why goBack checks it before reading parent.
	 */
	CategoryTree category;

	CategoryMainAdapter treeAdapter;
	SubCategoryAdapter listAdapter;

	/**
	 * Holds one saved ListView state for each level below the root: onItemClick pushes before
	 * going down and goBack pops after going up.
	 */
	Stack<Parcelable> history = new Stack<Parcelable>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		if (view == null)
			{
			view = inflater.inflate(R.layout.fragment_categories, container, false);
			bindViews(view);

			loadTree();
			}
		return view;
		}

	@Override
	public void onDestroyView()
		{
		super.onDestroyView();
		}

	/**
	 * Returns false at the root or before the tree has loaded, so the caller can handle back
	 * itself. Otherwise it shows the parent and then restores the state saved when the user left
	 * it, after the new adapter is set.
	 */
	public boolean goBack()
		{
		if (category != null && category.parent != null)
			{
			category = category.parent;
			renderCategory();

			ui.listView.onRestoreInstanceState(history.pop());
			return true;
			}

		return false;
		}

	/**
	 * Sets each node's type from its depth (0 root, 1 study-group, 2 study-field, 3 study-subject;
	 * deeper nodes keep their own type) and links each child to its parent for goBack. Colors are
	 * copied only from depth 1 down, so study-groups keep their own colors and every node under a
	 * group takes that group's colors.
	 */
	public void assignTypes(CategoryTree tree, int depth)
		{
		if (depth == 0)
			{
			tree.type = "ROOT";// root
			}
		if (depth == 1)
			{
			tree.type = "study-group";// study-group
			}
		if (depth == 2)
			{
			tree.type = "study-field";// study-field
			}
		if (depth == 3)
			{
			tree.type = "study-subject";//study-subject
			}

		for (CategoryTree child : tree.children)
			{
			child.parent = tree;
			if (depth > 0)
				{
				child.style.first_color = tree.style.first_color;
				child.style.second_color = tree.style.second_color;
				}
			assignTypes(child, depth + 1);
			}
		}

	//-----------------------------------------------
	// Tree loading
	//-----------------------------------------------

	public void loadTree()
		{
		// Shows loading until onStudyGroupsResult swaps it for content or an error; the retry
		// button set up in bindViews calls this method again.
		ui.loadingLayout.showLoading();

		StudyGroupsRequest req = new StudyGroupsRequest(this);
		req.addQueryParam("tree_view", "true");
		req.execute();
		}

	@Override
	public void onStudyGroupsResult(ResultHolder result, List<CategoryTree> tree)
		{
		// The request finishes asynchronously, so a result that arrives after the fragment has
		// detached or its activity is finishing is dropped.
		if (getActivity() == null || getActivity().isFinishing()) return;

		if (result.success)
			{
			ui.loadingLayout.showContent();

			// The server gives only the top-level groups. Putting them under a made-up root gives
			// renderCategory a ROOT node titled with the all-categories string.
			CategoryTree root = new CategoryTree();
			root.title = getString(R.string.all_categories);
			root.children = tree;

			assignTypes(root, 0);

			category = root;
			renderCategory();
			}
		else
			{
			ui.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
			}
		}

	//-----------------------------------------------
	// Category loading
	//-----------------------------------------------

	public void renderCategory()
		{
		ui.titleView.setText(category.title);
		// The root uses CategoryMainAdapter and hides the back button and the divider with GONE.
		// Any other level uses SubCategoryAdapter, shows the back button and makes the divider
		// INVISIBLE, so it keeps its space without being drawn.
		if (category.type.equals("ROOT"))
			{
			ui.backButton.setVisibility(View.GONE);
			ui.divider.setVisibility(View.GONE);
			treeAdapter = new CategoryMainAdapter(category);
			ui.listView.setAdapter(treeAdapter);
			}
		else
			{
			ui.backButton.setVisibility(View.VISIBLE);
			ui.divider.setVisibility(View.INVISIBLE);
			listAdapter = new SubCategoryAdapter(category);
			ui.listView.setAdapter(listAdapter);
			}

		if (!category.type.equals("ROOT"))
			{
			// The listener reads the field category when clicked, so it opens the book list of
			// whichever node is current and passes that node's url and title.
			ui.titleView.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					startActivity(new Intent(getActivity(), BookListActivity.class)
							.putExtra("vitrineUrl", category.url)
							.putExtra("title", category.title));
					}
				});
			}
		else
			{
			// the root title opens no book list
			ui.titleView.setOnClickListener(null);
			}
		}

	/**
	 * Responses to item click
	 **/
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
		{
		// Position 0 is the header and position children.size()+1 is the footer, so child i sits
		// at position i+1. With 3 children, positions 1 to 3 map to indexes 0 to 2, and clicks on
		// 0 or 4 are ignored.
		if (position == 0 || position > category.children.size()) return;

		// A child with null or empty children is a leaf and opens its book list; any other child
		// is entered as the new current level.
		if (category.children.get(position - 1).children == null || category.children.get(position - 1).children.size() == 0)
			{
			startActivity(new Intent(getActivity(), BookListActivity.class)
					.putExtra("vitrineUrl", category.children.get(position - 1).url)
					.putExtra("title", category.children.get(position - 1).title));
			}
		else
			{
			// The state is saved before renderCategory swaps the adapter, so goBack can bring the
			// user back to the same place.
			history.push(ui.listView.onSaveInstanceState());

			category = category.children.get(position - 1);
			renderCategory();
			}
		}

	//-----------------------------------------------
	// Search
	//-----------------------------------------------

	@Override
	public void onQueryResult(ResultHolder result, List<Book> books, Pagination pagination)
		{

		}

	//-----------------------------------------------
	// Initializing
	//-----------------------------------------------

	public void bindViews(View v)
		{
		ui = new CategoryViews();
		ui.titleView = (TextView) v.findViewById(R.id.categoryTitle);
		ui.listView = (ListView) v.findViewById(R.id.categoryListView);
		ui.loadingLayout = (LoadingLayout) v.findViewById(R.id.categoryLoadingLayout);
		ui.backButton = (ImageView) v.findViewById(R.id.categoryBack);
		ui.divider = v.findViewById(R.id.categoryLine);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Header and footer both come from the footer layout; adding the header moves every item
		// down one position, which onItemClick relies on.
		View footer = inflater.inflate(R.layout.fragment_categories_footer, null);
		View header = inflater.inflate(R.layout.fragment_categories_footer, null);

		ui.listView.addHeaderView(header);
		ui.listView.addFooterView(footer);

		MainApplication.applyBoldTypeface(ui.titleView);
		MainApplication.applyBoldTypeface(ui.backButton);

		ui.listView.setOnItemClickListener(this);

		ui.backButton.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				goBack();
				}
			});

		ui.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener()
			{
			@Override
			public void onRetry()
				{
				// Retry posts loadTree to the main thread instead of calling it inside the
				// listener callback.
				MainApplication.postToMainThread(new Runnable()
					{
					@Override
					public void run()
						{
						loadTree();
						}
					});
				}
			});
		}

	/**
	 * View references filled once by bindViews and read by the render and loading methods.
	 */
	public static class CategoryViews
		{
		TextView titleView;
		ListView listView;
		ImageView backButton;
		LoadingLayout loadingLayout;
		View divider;
		}

	/**
	 * trace[0] is the frame that created the Throwable, which is this method, so the result is the
	 * line inside this method and not the caller's line.
	 */
	public static String lineNumber()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber());
		}

	/**
	 * Joins the line of this method's own Throwable creation and the line lineNumber reports, with
	 * a dash between them.
	 */
	public static String lineTag()
		{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return String.valueOf(trace[0].getLineNumber()) + "-" + lineNumber();
		}

	}
