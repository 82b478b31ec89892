package com.jalvenix.custom.DragGridView;

/**
 * Hears a drag in DragGridView start and end, with the held item's position.
 */
public interface DragListener {
	void onDragStart(int position);

	void onDragEnd(int position);
}
