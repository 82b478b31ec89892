package com.jalvenix.custom.DragGridView;

/**
 * An adapter of DragGridView: moves the item at oldPosition to newPosition when the user drags it.
 */
public interface DragSortAdapter {
	void moveItem(int oldPosition, int newPosition);
}
