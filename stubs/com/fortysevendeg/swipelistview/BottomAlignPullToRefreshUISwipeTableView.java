/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (a modified fork that no
 * registry serves): the sectioned, swipeable task table whose rows sit above a bottom bar, with
 * pull-down to refresh (see PullToRefreshSwipeTableView).
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;

public class BottomAlignPullToRefreshUISwipeTableView extends PullToRefreshSwipeTableView {

	public interface a extends RefreshListener {
	}

	public interface a_2 extends RefreshListener {
	}

	public BottomAlignPullToRefreshUISwipeTableView(Context context) {
		super(context);
	}

	public BottomAlignPullToRefreshUISwipeTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(a_2 listener) {
		this.refreshListener = listener;
	}

	public void a(a listener) {
		this.refreshListener = listener;
	}

	public void n() {
		refreshing = false;
		setSelection(0);
	}
}
