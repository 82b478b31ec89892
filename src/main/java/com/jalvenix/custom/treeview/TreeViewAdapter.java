/*
 * Shows a TreeStateManager's visible list as list rows: the constructor registers an observer, so
 * each change to the tree calls refreshTree and redraws. getCount and getItem read the visible
 * list, getView wraps the subclass's row view in a FrameLayout whose left padding indents it by
 * level, and handleItemClick opens or closes a node through the manager, whose change notice then
 * redraws the list.
 */
package com.jalvenix.custom.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The adapter of a tree list (TreeViewList): one row for each node shown now, indented by its
 * level. Subclasses make and fill the rows; a tap on a row opens or closes the node's children
 * while the list is collapsible.
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter {
	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	/**
	 * Caps the indentation depth; zero or less leaves it uncapped.
	 */
	private final int numberOfLevels;
	/**
	 * 16 dp per level in pixels.
	 */
	private final int indentWidth;
	private boolean collapsible = true;

	public TreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
		this.indentWidth = (int) (16 * activity.getResources().getDisplayMetrics().density);
		treeStateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshTree();
			}
		});
	}

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getTree() {
		return treeStateManager;
	}

	public void refreshTree() {
		notifyDataSetChanged();
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public abstract View createRowView(TreeNodeInfo<T> node);

	public abstract View updateView(View view, TreeNodeInfo<T> node);

	/** Whether a tap may open or close the node. */
	public boolean isNodeExpandable(TreeNodeInfo<T> node) {
		return node.hasChildren();
	}

	public Drawable getBackgroundDrawable(TreeNodeInfo<T> node) {
		return null;
	}

	public int getRowHeight(TreeNodeInfo<T> node) {
		return AbsListView.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public int getCount() {
		return treeStateManager.getVisibleCount();
	}

	@Override
	public Object getItem(int position) {
		List<T> visible = treeStateManager.getVisibleList();
		// A position past the end gives null; each call builds a fresh copy of the list.
		return position < visible.size() ? visible.get(position) : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> node = treeStateManager.getNodeInfo((T) getItem(position));
		FrameLayout row;
		// Only a FrameLayout holding exactly one child, the view createRowView made, is reused;
		// anything else gets a new row.
		if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 1) {
			row = (FrameLayout) convertView;
			updateView(row.getChildAt(0), node);
		} else {
			row = new FrameLayout(activity);
			row.addView(createRowView(node), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// With numberOfLevels 3 and density 2, indentWidth is 32, so a node at level 5 is indented
		// as level 3: 96 pixels.
		int level = numberOfLevels > 0 ? Math.min(node.getLevel(), numberOfLevels) : node.getLevel();
		row.setPadding(indentWidth * level, 0, 0, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getRowHeight(node)));
		Drawable background = getBackgroundDrawable(node);
		// A null background leaves a reused row with whatever background it had before.
		if (background != null) {
			row.setBackgroundDrawable(background);
		}
		return row;
	}

	/** A tap on the row of id: opens or closes its children. */
	public void handleItemClick(View view, Object id) {
		@SuppressWarnings("unchecked")
		T treeId = (T) id;
		TreeNodeInfo<T> node = treeStateManager.getNodeInfo(treeId);
		// An open node is closed; a closed one opens through expandDirectChildren, which also
		// closes its children, so only one level appears.
		if (collapsible && node.hasChildren() && isNodeExpandable(node)) {
			if (node.isExpanded()) {
				treeStateManager.collapseChildren(treeId);
			} else {
				treeStateManager.expandDirectChildren(treeId);
			}
		}
	}
}
