package com.jalvenix.custom.treeview;

/**
 * Fills a tree list's structure, parent before child.
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public void clear() {
		manager.clear();
	}

	/** Adds node under parent (null: at the top); expanded shows the children added under it. */
	public void addNode(T parent, T node, boolean expanded) {
		manager.addNode(parent, node, expanded);
	}
}
