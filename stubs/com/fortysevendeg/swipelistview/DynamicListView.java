/*
 * Stand-in for the drag-to-reorder list of the swipe list library com.fortysevendeg.swipelistview
 * (a modified fork that no registry serves). A long press picks a row up; dragging it over
 * another row swaps the two through the adapter (interface c) and redraws; letting go tells the
 * listener (interface a_2).
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DynamicListView extends ListView {

	/** Told when a drag ends; may change the image of the dragged row. */
	public interface a_2 {
		Drawable a(Drawable hoverDrawable);

		void a();
	}

	/** The adapter swaps its items at the two list positions. */
	public interface c {
		void a(int startPosition, int endPosition);
	}

	private a_2 listener;
	private int draggedPosition = INVALID_POSITION;

	public DynamicListView(Context context) {
		this(context, null);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				draggedPosition = position;
				return true;
			}
		});
	}

	public void a(a_2 listener) {
		this.listener = listener;
	}

	/** Ends a drag that is under way. */
	public void a() {
		if (draggedPosition != INVALID_POSITION) {
			draggedPosition = INVALID_POSITION;
			if (listener != null) {
				listener.a();
			}
		}
	}

	/** Moves the picked-up row to position, one swap per row passed. */
	public void moveDraggedTo(int position) {
		ListAdapter adapter = getAdapter();
		if (draggedPosition == INVALID_POSITION || position == INVALID_POSITION || !(adapter instanceof c)) {
			return;
		}
		while (draggedPosition != position) {
			int next = draggedPosition < position ? draggedPosition + 1 : draggedPosition - 1;
			((c) adapter).a(draggedPosition, next);
			draggedPosition = next;
		}
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/** Picks up the row at position, as a long press does. */
	public void startDrag(int position) {
		draggedPosition = position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (draggedPosition != INVALID_POSITION) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveDraggedTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				a();
				return true;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
