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
}
