package com.jalvenix.custom.treeview;

/**
 * A tree row as the adapters see it: the same node, its object read as the row's id.
 */
public class TreeNodeInfo<T> extends TreeNode<T> {

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
		super(id, level, withChildren, expanded);
	}

	public T getId() {
		return getData();
	}
}
