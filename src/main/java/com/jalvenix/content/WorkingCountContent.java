/*
 * Wraps the working-count reply as a BaseContent around one serializable data object. Its three
 * counts are plain strings; nothing here parses or computes them, so callers get them exactly as
 * they were set.
 */
package com.jalvenix.content;

import java.io.Serializable;

/**
 * Reply of getWorkingCount: the hours the user worked today and this week, and the work count
 * of this month.
 */
public class WorkingCountContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private IndexWorkingCountContent data;

	public IndexWorkingCountContent getData() {
		return data;
	}

	public void setData(IndexWorkingCountContent data) {
		this.data = data;
	}

	public static class IndexWorkingCountContent implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Each count starts as "0", so a count that was never set reads as "0" rather than null.
		 */
		private String today = "0";
		private String thisWeek = "0";
		private String thisMonth = "0";

		public String getToday() {
			return today;
		}

		public void setToday(String today) {
			this.today = today;
		}

		public String getThisWeek() {
			return thisWeek;
		}

		public void setThisWeek(String thisWeek) {
			this.thisWeek = thisWeek;
		}

		public String getThisMonth() {
			return thisMonth;
		}

		public void setThisMonth(String thisMonth) {
			this.thisMonth = thisMonth;
		}
	}
}
