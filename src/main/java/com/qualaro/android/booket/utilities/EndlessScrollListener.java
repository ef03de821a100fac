package com.qualaro.android.booket.utilities;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list nears its end, and waits for the item count to grow before it
 * will ask again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 0;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	// Sets the starting page index
	private int initialPage = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// If the total item count dropped below the previous total, assume the
		// list is invalidated and should be reset back to initial state
		if (totalItemCount < previousTotal) {
			this.currentPage = this.initialPage;
			this.previousTotal = totalItemCount;
			// With an empty list, wait for the first load to arrive instead of requesting one.
			if (totalItemCount == 0) { this.loading = true; }
		}
		// If it’s still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the current page
		// number and total item count.
		if (loading && (totalItemCount > previousTotal)) {
			// Any growth while loading counts as the previous page having arrived.
			loading = false;
			previousTotal = totalItemCount;
			currentPage++;
		}

		// If it isn’t currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch the data.
		if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount && totalItemCount != 0) {
			// The subclass returns whether a load actually started; returning false lets the next
			// scroll retry.
			loading = onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	public abstract boolean onLoadMore(int page, int totalItemsCount);
}
