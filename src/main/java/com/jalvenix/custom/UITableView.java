package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list split into sections: the adapter's items of the section class are the section headers;
 * they can't be tapped. resetSections forgets the header positions after the data changed.
 */
public class UITableView extends ListView {
	private Class<?> sectionClass;
	private java.util.ArrayList<Integer> sectionPositions;

	public UITableView(Context context) {
		super(context);
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UITableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Items of this class are section headers. */
	public void setSectionClass(Class<?> sectionClass) {
		this.sectionClass = sectionClass;
		sectionPositions = null;
	}

	/** Forgets the header positions; they are found again from the adapter. */
	public void resetSections() {
		sectionPositions = null;
	}

	/** Positions of the section headers in the adapter. */
	public java.util.ArrayList<Integer> getSectionPositions() {
		if (sectionPositions == null) {
			sectionPositions = new java.util.ArrayList<Integer>();
			ListAdapter adapter = getAdapter();
			if (adapter != null && sectionClass != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (sectionClass.isInstance(adapter.getItem(i))) {
						sectionPositions.add(i);
					}
				}
			}
		}
		return sectionPositions;
	}

	@Override
	public boolean performItemClick(android.view.View view, int position, long id) {
		if (getSectionPositions().contains(position - getHeaderViewsCount())) {
			return false;
		}
		return super.performItemClick(view, position, id);
	}

	/** A tap on a row: index in the list (headers counted), its section and its row in it. */
	public interface OnItemClickListener {
		void onItemClick(int index, int section, int row);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				int item = position - getHeaderViewsCount();
				int section = -1;
				int start = 0;
				for (int header : getSectionPositions()) {
					if (header > item) {
						break;
					}
					section++;
					start = header + 1;
				}
				listener.onItemClick(position, Math.max(section, 0), item - start);
			}
		});
	}
}
