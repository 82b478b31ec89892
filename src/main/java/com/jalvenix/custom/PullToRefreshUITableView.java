package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ikan.utility.PullToRefreshListView;

/**
 * A pull-to-refresh list split into sections: the adapter's items of the section class are
 * section headers, which can't be tapped.
 */
public class PullToRefreshUITableView extends PullToRefreshListView {

	public interface OnRefreshListener extends PullToRefreshListView.OnRefreshListener {
	}

	private Class<?> sectionClass;

	public PullToRefreshUITableView(Context context) {
		super(context);
	}

	public PullToRefreshUITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);
	}

	public void setRefreshEnabled(boolean enabled) {
		setEnableRefresh(enabled);
	}

	private Class<?> cellClass;

	/** The kind of row the list shows (TableCellTypes). */
	public void setCellClass(Class<?> cellClass) {
		this.cellClass = cellClass;
	}

	/** Items of this class are section headers. */
	public void setSectionClass(Class<?> sectionClass) {
		this.sectionClass = sectionClass;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		int index = position - getHeaderViewsCount();
		if (sectionClass != null && getAdapter() != null && position < getAdapter().getCount()
				&& sectionClass.isInstance(getAdapter().getItem(position))) {
			return false;
		}
		return index >= 0 && super.performItemClick(view, position, id);
	}
}
