/*
 * A ListView whose real adapter is RowAdapter, which packs the caller's grid adapter into rows of
 * four, with the header and footer views as whole rows around them. setAdapter observes the grid
 * adapter so its changes refresh the rows. While dragPosition is 0 or more, the view takes all
 * touches: it finds the cell under the finger from a row's tag plus the column, has a
 * DragSortAdapter move the item there and follows it. Click listeners go on each cell and report
 * grid positions, not row positions.
 */
package com.jalvenix.custom.DragGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A grid of apps (four a row) between header and footer views that scroll with it. After
 * startDrag(position) the held app follows the finger: each cell it passes over takes it
 * (DragSortAdapter.moveItem), and lifting the finger ends the drag. Item clicks and long clicks
 * report the app's position in the grid adapter.
 */
public class DragGridView extends ListView {
	public static final int COLUMN_COUNT = 4;

	public interface AddCallback {
		void onAddFinished();
	}

	public interface RemoveCallback {
		void onRemoveFinished();
	}

	/**
	 * These become rows of RowAdapter ahead of the grid rows; ListView's own header list is not
	 * used.
	 */
	private final ArrayList<View> headers = new ArrayList<View>();
	private final ArrayList<View> footers = new ArrayList<View>();
	private ListAdapter gridAdapter;
	private final RowAdapter rowAdapter = new RowAdapter();
	private DragListener dragCallback;
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;
	/**
	 * -1 when no drag is running; otherwise the held item's current grid position.
	 */
	private int dragPosition = -1;

	public DragGridView(Context context) {
		super(context);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeader(View view) {
		headers.add(view);
		rowAdapter.notifyDataSetChanged();
	}

	public void addFooter(View view) {
		footers.add(view);
		rowAdapter.notifyDataSetChanged();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		gridAdapter = adapter;
		// The caller's adapter is never handed to ListView, so this observer is what makes its
		// changes recount and rebuild the rows.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				rowAdapter.notifyDataSetChanged();
			}
		});
		// From here on, ListView positions are row positions.
		super.setAdapter(rowAdapter);
	}

	public ListAdapter getGridAdapter() {
		return gridAdapter;
	}

	public void setDragCallback(DragListener callback) {
		this.dragCallback = callback;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		// ListView's own listener is left unset; this one is called from the cell listeners in
		// RowAdapter.
		this.itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	public void startDrag(int position) {
		// With no adapter or an out-of-range position, no drag starts and the callback is not
		// told.
		if (gridAdapter == null || position < 0 || position >= gridAdapter.getCount()) {
			return;
		}
		dragPosition = position;
		if (dragCallback != null) {
			dragCallback.onDragStart(position);
		}
	}

	public boolean isDragging() {
		return dragPosition >= 0;
	}

	/** Adds the app shown in view: the plain form has no animation, so it is added at once. */
	public void animateAddItem(View view, AddCallback callback) {
		// The callback runs before this method returns.
		callback.onAddFinished();
	}

	public void animateRemoveItem(int position, RemoveCallback callback) {
		callback.onRemoveFinished();
	}

	/** The grid position of the app cell at x, y (in this view), or -1. */
	public int cellAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// Rows are matched by vertical span, and only rows with an Integer tag, which
			// RowAdapter gives the grid rows, are searched.
			if (y < row.getTop() || y >= row.getBottom() || !(row.getTag() instanceof Integer)) {
				continue;
			}
			int first = (Integer) row.getTag();
			ViewGroup cells = (ViewGroup) row;
			for (int c = 0; c < cells.getChildCount(); c++) {
				View cell = cells.getChildAt(c);
				// The count check skips the filler cells of the last row: with 10 apps the last
				// row's tag is 8, so column 3 would be 11, past the end.
				if (x >= cell.getLeft() && x < cell.getRight() && first + c < gridAdapter.getCount()) {
					return first + c;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While dragging, intercepting keeps the cells from taking the moves, so every move
		// reaches onTouchEvent.
		return isDragging() || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isDragging()) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			int target = cellAt((int) event.getX(), (int) event.getY());
			// The item moves one cell at a time as the finger enters each cell. If the adapter is
			// not a DragSortAdapter, nothing moves but the drag still runs until the finger lifts.
			if (target >= 0 && target != dragPosition && gridAdapter instanceof DragSortAdapter) {
				((DragSortAdapter) gridAdapter).moveItem(dragPosition, target);
				// The held item is now at target, so the next move starts from there.
				dragPosition = target;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Saved before the reset, so onDragEnd gets the final position and isDragging is
			// already false inside it.
			int position = dragPosition;
			dragPosition = -1;
			if (dragCallback != null) {
				dragCallback.onDragEnd(position);
			}
		}
		return true;
	}

	private int gridRows() {
		int count = gridAdapter == null ? 0 : gridAdapter.getCount();
		// Rounds up: 9 apps give (9 + 3) / 4 = 3 rows, and 0 apps give 0.
		return (count + COLUMN_COUNT - 1) / COLUMN_COUNT;
	}

	/** Rows: the headers, the grid rows (four cells each), the footers. */
	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// For example, 1 header, 9 apps and 1 footer give 5 rows.
			return headers.size() + gridRows() + footers.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Header and footer rows are marked as not to be recycled, so ListView does not reuse
			// them at other positions; grid rows are type 0.
			return position >= headers.size() && position < headers.size() + gridRows() ? 0 : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headers.size()) {
				return headers.get(position);
			}
			int row = position - headers.size();
			if (row >= gridRows()) {
				// For example, with 1 header and 3 grid rows, position 4 is footer 0.
				return footers.get(row - gridRows());
			}
			LinearLayout rowView = new LinearLayout(getContext());
			rowView.setOrientation(LinearLayout.HORIZONTAL);
			int first = row * COLUMN_COUNT;
			// The first grid position of this row, read back by cellAt.
			rowView.setTag(first);
			for (int c = 0; c < COLUMN_COUNT; c++) {
				final int cellPosition = first + c;
				View cell;
				if (cellPosition < gridAdapter.getCount()) {
					// getView here ignores convertView, so each row and its cells are built new.
					cell = gridAdapter.getView(cellPosition, null, rowView);
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (itemClickListener != null) {
								itemClickListener.onItemClick(DragGridView.this, v, cellPosition,
										gridAdapter.getItemId(cellPosition));
							}
						}
					});
					cell.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The long click is consumed only when a listener returns true.
							return itemLongClickListener != null && itemLongClickListener.onItemLongClick(
									DragGridView.this, v, cellPosition, gridAdapter.getItemId(cellPosition));
						}
					});
				} else {
					// An empty weighted view keeps the last row's cells as wide as those in full
					// rows.
					cell = new View(getContext());
				}
				rowView.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			return rowView;
		}
	}
}
