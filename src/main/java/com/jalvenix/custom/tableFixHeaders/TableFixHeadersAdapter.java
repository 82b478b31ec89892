package com.jalvenix.custom.tableFixHeaders;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a TableFixHeaders. Rows run 0..getCount()-1 and columns 0..getColumnCount()-1;
 * row -1 is the fixed header row and column -1 the fixed first column (cell -1, -1 is the corner).
 */
public abstract class TableFixHeadersAdapter {
	private final DataSetObservable observable = new DataSetObservable();

	/** The number of body rows. */
	public abstract int getCount();

	/** The number of scrolling columns (the fixed first column not counted). */
	public abstract int getColumnCount();

	/** The view of one cell; convertView is an earlier view of the same cell type, or null. */
	public abstract View getCellView(int row, int column, View convertView, ViewGroup parent);

	/** The width in pixels of a column (-1: the fixed first column). */
	public abstract int getColumnWidth(int column);

	/** The height in pixels of a row (-1: the header row). */
	public abstract int getRowHeight(int row);

	/** The type of a cell's view, 0..getCellTypeCount()-1; only views of one type are reused for each other. */
	public abstract int getCellType(int row, int column);

	public abstract int getCellTypeCount();

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/** The rows or columns changed: the table shows them again. */
	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
