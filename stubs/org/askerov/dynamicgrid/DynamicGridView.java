/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridView (see BaseDynamicGridAdapter), which no
 * registry serves: a GridView with an edit mode in which the held item follows the finger and
 * takes the place of the cell under it; dropped onto the middle of another cell it is merged with
 * it (the folder callback). Obfuscated names as the app calls them: a(int) startEditMode,
 * b() isEditMode, c() stopEditMode, b(long) the view of an item id, a(View) a header view.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

	/** The drag has ended (onActionDrop). */
	public interface OnDropListener {
		void a();
	}

	/**
	 * a(int): true when the item at position may not be merged into another (a folder);
	 * a(View, int, long) before the held cell changes, b(View, int, long) after.
	 */
	public interface OnSelectedItemBitmapCreationListener {
		boolean a(int position);

		void a(View dragView, int position, long id);

		void b(View dragView, int position, long id);
	}

	/**
	 * a(View)/b(View): the held item leaves/enters a cell it may be merged with; a(int, int): it was
	 * dropped onto targetPosition; a(int): the drag started; b(int, int): it moved; b(int): whether
	 * the item at position may take others.
	 */
	public interface OnDragListener {
		void a(View view);

		void b(View view);

		void a(int sourcePosition, int targetPosition);

		void a(int position);

		void b(int position, int newPosition);

		boolean b(int position);
	}

	private OnDropListener dropListener;
	private OnSelectedItemBitmapCreationListener bitmapListener;
	private OnDragListener dragListener;
	private View header;
	private boolean editMode = false;
	private int heldPosition = -1;
	private View hoverView;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnDropListener(OnDropListener listener) {
		this.dropListener = listener;
	}

	public void setOnSelectedItemBitmapCreationListener(OnSelectedItemBitmapCreationListener listener) {
		this.bitmapListener = listener;
	}

	public void setOnDragListener(OnDragListener listener) {
		this.dragListener = listener;
	}

	/** The view shown above the grid (kept by the grid's parent when it is a ViewGroup). */
	public void a(View headerView) {
		this.header = headerView;
		if (getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			parent.addView(headerView, parent.indexOfChild(this));
		}
	}

	/** Starts the edit mode holding the item at position. */
	public void a(int position) {
		if (getAdapter() == null || position < 0 || position >= getAdapter().getCount()) {
			return;
		}
		editMode = true;
		heldPosition = position;
		View view = b(getAdapter().getItemId(position));
		if (bitmapListener != null && view != null) {
			bitmapListener.a(view, position, getAdapter().getItemId(position));
			bitmapListener.b(view, position, getAdapter().getItemId(position));
		}
		if (dragListener != null) {
			dragListener.a(position);
		}
	}

	public boolean b() {
		return editMode;
	}

	/** Ends the edit mode. */
	public void c() {
		editMode = false;
		heldPosition = -1;
		hoverView = null;
		requestLayout();
	}

	/** The cell showing the item with this id, or null when it is not laid out. */
	public View b(long itemId) {
		ListAdapter adapter = getAdapter();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			if (adapter != null && position < adapter.getCount() && adapter.getItemId(position) == itemId) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editMode || heldPosition < 0) {
			return super.onTouchEvent(event);
		}
		int position = pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (position != INVALID_POSITION && position != heldPosition) {
				View target = getChildAt(position - getFirstVisiblePosition());
				if (canMerge(position) && isInMiddle(target, event)) {
					if (hoverView != target && dragListener != null) {
						if (hoverView != null) {
							dragListener.a(hoverView);
						}
						dragListener.b(target);
					}
					hoverView = target;
				} else {
					leaveHover();
					move(position);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int held = heldPosition;
			boolean merge = hoverView != null && position != INVALID_POSITION && position != held
					&& hoverView == getChildAt(position - getFirstVisiblePosition());
			leaveHover();
			heldPosition = -1;
			if (merge && dragListener != null) {
				dragListener.a(held, position);
			}
			if (dropListener != null) {
				dropListener.a();
			}
			return true;
		default:
			return true;
		}
	}

	private boolean canMerge(int position) {
		boolean heldIsFolder = bitmapListener != null && bitmapListener.a(heldPosition);
		return !heldIsFolder && dragListener != null && dragListener.b(position);
	}

	private static boolean isInMiddle(View target, MotionEvent event) {
		if (target == null) {
			return false;
		}
		float x = event.getX() - target.getLeft();
		float y = event.getY() - target.getTop();
		return x > target.getWidth() / 4f && x < target.getWidth() * 3 / 4f
				&& y > target.getHeight() / 4f && y < target.getHeight() * 3 / 4f;
	}

	private void leaveHover() {
		if (hoverView != null && dragListener != null) {
			dragListener.a(hoverView);
		}
		hoverView = null;
	}

	private void move(int position) {
		if (getAdapter() instanceof BaseDynamicGridAdapter) {
			((BaseDynamicGridAdapter) getAdapter()).reorderItems(heldPosition, position);
		}
		if (dragListener != null) {
			dragListener.b(heldPosition, position);
		}
		heldPosition = position;
	}
}
