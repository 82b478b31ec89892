package com.jalvenix.base;

/**
 * The kinds of row a table list (PullToRefreshUITableView.setCellClass) shows.
 */
public class TableCellTypes {
	/** A task row (job_list_row: done box, content, owners, due time). */
	public static class JobCell {
	}
}
