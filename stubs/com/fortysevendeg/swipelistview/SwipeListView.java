/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (a modified fork that no
 * registry serves): a ListView whose rows can be swiped sideways. A horizontal drag longer than
 * the row offset opens the row under it and tells the SwipeListViewListener; a tap tells it too.
 * Swipe mode 0 turns swiping off.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	protected SwipeListViewListener swipeListener;
	protected int swipeMode = SWIPE_MODE_BOTH;
	protected int swipeActionLeft = 0;
	protected int swipeActionRight = 0;
	protected float offsetLeft = 0;
	protected float offsetRight = 0;
	protected long animationTime = 0;
	protected int openedPosition = INVALID_POSITION;

	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private final int touchSlop;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.swipeListener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public int getSwipeMode() {
		return swipeMode;
	}

	public void setSwipeActionLeft(int action) {
		this.swipeActionLeft = action;
	}

	public void setSwipeActionRight(int action) {
		this.swipeActionRight = action;
	}

	public void setOffsetLeft(float offset) {
		this.offsetLeft = offset;
	}

	public void setOffsetRight(float offset) {
		this.offsetRight = offset;
	}

	public void setAnimationTime(long time) {
		this.animationTime = time;
	}

	/** Closes the opened row, if any. */
	public void closeOpenedItems() {
		if (openedPosition != INVALID_POSITION) {
			int position = openedPosition;
			openedPosition = INVALID_POSITION;
			if (swipeListener != null) {
				swipeListener.onClosed(position, false);
			}
		}
	}

	/** Opens a row as a swipe would. */
	public void openAnimate(int position, boolean toRight) {
		if (swipeMode == SWIPE_MODE_NONE || !isSwipeable(position)) {
			return;
		}
		closeOpenedItems();
		openedPosition = position;
		if (swipeListener != null) {
			swipeListener.onOpened(position, toRight);
		}
	}

	/** Rows that can't be swiped (section headers in the subclasses). */
	protected boolean isSwipeable(int position) {
		return position >= 0 && position < getCount();
	}

	/** Called on a downward drag from the top of the list; the subclasses refresh. */
	protected void onPulledDown(float distance) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > Math.max(touchSlop, getWidth() / 4) && Math.abs(dx) > Math.abs(dy)) {
				boolean toRight = dx > 0;
				if (swipeMode == SWIPE_MODE_BOTH || (swipeMode == SWIPE_MODE_RIGHT && toRight)
						|| (swipeMode == SWIPE_MODE_LEFT && !toRight)) {
					openAnimate(downPosition, toRight);
					return true;
				}
			} else if (dy > touchSlop && Math.abs(dy) > Math.abs(dx) && getFirstVisiblePosition() == 0) {
				onPulledDown(dy);
			} else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop && swipeListener != null
					&& downPosition != INVALID_POSITION) {
				swipeListener.onClickFrontView(downPosition);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
