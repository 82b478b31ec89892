/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (a modified fork that no
 * registry serves): what a swipeable list tells its listener.
 */
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {
	/** A row was swiped open; toRight tells the direction. */
	void onOpened(int position, boolean toRight);

	/** An opened row was closed again. */
	void onClosed(int position, boolean fromRight);

	/** The row itself was tapped. */
	void onClickFrontView(int position);
}
