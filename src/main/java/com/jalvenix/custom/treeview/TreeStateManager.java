package com.jalvenix.custom.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * The structure of a tree list and which of its nodes are open. A null parent stands for the top
 * level. Observers hear every change, so an adapter on the tree can redraw.
 */
public interface TreeStateManager<T> {

	/** Adds id as the last child of parent (null: at the top); expanded shows its children. */
	void addNode(T parent, T id, boolean expanded);

	void clear();

	List<T> getChildren(T parent);

	/** The parents of id, nearest first, without the top level. */
	List<T> getParentList(T id);

	TreeNodeInfo<T> getNodeInfo(T id);

	/** The nodes shown now, top to bottom: those whose parents are all open. */
	List<T> getVisibleList();

	int getVisibleCount();

	/** Opens id and closes its children, so just the next level shows. */
	void expandDirectChildren(T id);

	/** Opens id and every node below it. */
	void expandEverythingBelow(T id);

	void collapseChildren(T id);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}
