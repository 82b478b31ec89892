package com.jalvenix.custom.treeview;

/**
 * One row of a tree list: the object it shows (a department, a member, a project, a heading),
 * how deep it sits (0 at the top), whether it has children and whether they are shown.
 */
public class TreeNode<T> {
	private final T data;
	private final int level;
	private final boolean withChildren;
	private final boolean expanded;

	public TreeNode(T data, int level, boolean withChildren, boolean expanded) {
		this.data = data;
		this.level = level;
		this.withChildren = withChildren;
		this.expanded = expanded;
	}

	public T getData() {
		return data;
	}

	public int getLevel() {
		return level;
	}

	public boolean hasChildren() {
		return withChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
