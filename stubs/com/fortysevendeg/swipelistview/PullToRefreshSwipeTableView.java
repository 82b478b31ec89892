/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (a modified fork that no
 * registry serves): the common part of its sectioned pull-to-refresh table views. Rows whose
 * adapter item is of the section class are headers and don't swipe; a downward drag from the top
 * (longer than the threshold) calls the refresh listener while pulling is on; the list then stays
 * refreshing until the caller ends it.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PullToRefreshSwipeTableView extends SwipeListView {

	/** Told when the list was pulled down. */
	public interface RefreshListener {
		void a();
	}

	protected Class<?> sectionClass;
	protected boolean pullToRefresh = true;
	protected boolean refreshing = false;
	protected View bottomView;
	protected RefreshListener refreshListener;
	protected float pullThreshold;

	public PullToRefreshSwipeTableView(Context context) {
		this(context, null);
	}

	public PullToRefreshSwipeTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullThreshold = 60 * context.getResources().getDisplayMetrics().density;
	}

	public void setSectionClass(Class<?> sectionClass) {
		this.sectionClass = sectionClass;
	}

	public void setPullToRefresh(boolean pullToRefresh) {
		this.pullToRefresh = pullToRefresh;
	}

	public boolean isPullToRefresh() {
		return pullToRefresh;
	}

	public void setBottomView(View bottomView) {
		this.bottomView = bottomView;
	}

	public View getBottomView() {
		return bottomView;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Starts a refresh as a pull would, when pulling is on. */
	public void pullDown() {
		if (pullToRefresh && !refreshing) {
			refreshing = true;
			if (refreshListener != null) {
				refreshListener.a();
			}
		}
	}

	/** Ends the refresh. */
	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	protected void onPulledDown(float distance) {
		if (distance >= pullThreshold) {
			pullDown();
		}
	}

	@Override
	protected boolean isSwipeable(int position) {
		if (!super.isSwipeable(position)) {
			return false;
		}
		Object item = getItemAtPosition(position);
		return sectionClass == null || item == null || !sectionClass.isInstance(item);
	}

	public void c() {
		onRefreshComplete();
	}

	public void a() {
		closeOpenedItems();
	}

	public void a(Class<?> sectionClass) {
		setSectionClass(sectionClass);
	}

	public void a(SwipeListViewListener listener) {
		setSwipeListViewListener(listener);
	}

	public void a(View bottomView) {
		setBottomView(bottomView);
	}

	public void k(int swipeMode) {
		setSwipeMode(swipeMode);
	}
}
