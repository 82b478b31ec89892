/*
 * Keeps the tree in memory under a hidden top node, with a map from each object to its node for
 * lookups; find() turns a null id into that top node and throws on an unknown one. Every change
 * goes through changed(), which drops the cached visible list and tells the observers, and
 * getVisibleList() rebuilds that list lazily by walking the open nodes depth first. All public
 * methods lock on the manager, so observers are called while the lock is held.
 */
package com.jalvenix.custom.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree list's structure kept in memory. Each object is one node: adding the same object twice
 * is refused.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final Node<T> parent;
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded;

		Node(T id, Node<T> parent, int level, boolean expanded) {
			this.id = id;
			this.parent = parent;
			this.level = level;
			this.expanded = expanded;
		}
	}

	/**
	 * Level -1 puts top-level nodes at level 0, and it starts open so they are listed;
	 * collapseChildren never closes it.
	 */
	private final Node<T> top = new Node<T>(null, null, -1, true);
	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	/**
	 * Null means stale; rebuilt on the next getVisibleList call.
	 */
	private List<T> visibleCache = null;

	private Node<T> find(T id) {
		if (id == null) {
			return top;
		}
		Node<T> node = nodes.get(id);
		if (node == null) {
			throw new IllegalArgumentException("The tree has no node " + id);
		}
		return node;
	}

	@Override
	public synchronized void addNode(T parent, T id, boolean expanded) {
		// A null id would be read as the top, and a second add would leave the map pointing to
		// only one of two nodes.
		if (id == null || nodes.containsKey(id)) {
			throw new IllegalArgumentException("The node " + id + " is null or already in the tree");
		}
		Node<T> parentNode = find(parent);
		Node<T> node = new Node<T>(id, parentNode, parentNode.level + 1, expanded);
		parentNode.children.add(node);
		nodes.put(id, node);
		changed();
	}

	@Override
	public synchronized void clear() {
		top.children.clear();
		nodes.clear();
		changed();
	}

	@Override
	public synchronized List<T> getChildren(T parent) {
		List<T> result = new ArrayList<T>();
		for (Node<T> child : find(parent).children) {
			result.add(child.id);
		}
		return result;
	}

	@Override
	public synchronized List<T> getParentList(T id) {
		List<T> result = new ArrayList<T>();
		// Walks up, stopping before the top: for C under B under A this gives [B, A].
		for (Node<T> node = find(id).parent; node != null && node != top; node = node.parent) {
			result.add(node.id);
		}
		return result;
	}

	@Override
	public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = find(id);
		return new TreeNodeInfo<T>(node.id, node.level, !node.children.isEmpty(), node.expanded);
	}

	@Override
	public synchronized List<T> getVisibleList() {
		if (visibleCache == null) {
			visibleCache = new ArrayList<T>();
			addVisible(top, visibleCache);
		}
		// A copy, so callers cannot change the cache.
		return new ArrayList<T>(visibleCache);
	}

	/**
	 * Pre-order: a node comes before its descendants, and a closed node's own row is still listed
	 * by its parent while its whole subtree is hidden.
	 */
	private void addVisible(Node<T> node, List<T> list) {
		if (!node.expanded) {
			return;
		}
		for (Node<T> child : node.children) {
			list.add(child.id);
			addVisible(child, list);
		}
	}

	@Override
	public synchronized int getVisibleCount() {
		return getVisibleList().size();
	}

	@Override
	public synchronized void expandDirectChildren(T id) {
		Node<T> node = find(id);
		node.expanded = true;
		for (Node<T> child : node.children) {
			// Children are closed even if they were open, so only the next level shows.
			child.expanded = false;
		}
		changed();
	}

	@Override
	public synchronized void expandEverythingBelow(T id) {
		expandBelow(find(id));
		changed();
	}

	private void expandBelow(Node<T> node) {
		node.expanded = true;
		for (Node<T> child : node.children) {
			expandBelow(child);
		}
	}

	@Override
	public synchronized void collapseChildren(T id) {
		Node<T> node = find(id);
		// Closing the top would hide every row, so that call does nothing and notifies no one.
		if (node != top) {
			node.expanded = false;
			changed();
		}
	}

	@Override
	public synchronized void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	private void changed() {
		visibleCache = null;
		// Iterates a copy, so an observer may unregister from inside onChanged.
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
			observer.onChanged();
		}
	}
}
