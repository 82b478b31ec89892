/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (a modified fork that no
 * registry serves): the sectioned, swipeable task table aligned to the top, with pull-down to
 * refresh (see PullToRefreshSwipeTableView).
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshUISwipeTopAlignTableView extends PullToRefreshSwipeTableView {

	public interface a extends RefreshListener {
	}

	public PullToRefreshUISwipeTopAlignTableView(Context context) {
		super(context);
	}

	public PullToRefreshUISwipeTopAlignTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void a(a listener) {
		this.refreshListener = listener;
	}

	public void s() {
		refreshing = false;
		setSelection(0);
	}
}
