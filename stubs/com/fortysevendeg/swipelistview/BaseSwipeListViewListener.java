/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview: a listener that ignores
 * every event, to override what is needed.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener implements SwipeListViewListener {
	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onClickFrontView(int position) {
	}
}
