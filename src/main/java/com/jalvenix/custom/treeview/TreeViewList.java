package com.jalvenix.custom.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that shows a tree through a TreeViewAdapter: a tap on a row goes to the adapter's
 * handleItemClick. Not collapsible: every node stays open.
 */
public class TreeViewList extends ListView {
	private TreeViewAdapter<?> treeAdapter;
	private boolean collapsible = true;

	public TreeViewList(Context context) {
		this(context, null);
	}

	public TreeViewList(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Object id = parent.getItemAtPosition(position);
				if (treeAdapter != null && id != null) {
					treeAdapter.handleItemClick(view, id);
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		treeAdapter = adapter instanceof TreeViewAdapter ? (TreeViewAdapter<?>) adapter : null;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
		super.setAdapter(adapter);
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
	}
}
