/*
 * Holds the daily report as two levels of nested lists. The reply's data has one entry per day,
 * and each day lists the work-record counts of its departments as text. Every list starts empty
 * and every text field starts as "", so a new object can be walked without null checks until a
 * setter stores null.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The daily report table: for each day asked, each department's work-record count. */
public class GroupUserLogScoreListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private List<GroupUserLogListItem> data = new ArrayList<GroupUserLogListItem>();

	public List<GroupUserLogListItem> getData() {
		return data;
	}

	public void setData(List<GroupUserLogListItem> data) {
		this.data = data;
	}

	/** One day ("YYYY-MM-DD") and its departments. */
	public static class GroupUserLogListItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String date = "";
		private List<GroupUserLogItem> list = new ArrayList<GroupUserLogItem>();

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public List<GroupUserLogItem> getList() {
			return list;
		}

		public void setList(List<GroupUserLogItem> list) {
			this.list = list;
		}
	}

	/** One department's count of work records on that day. */
	public static class GroupUserLogItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String group_id = "";
		/**
		 * Starts as "" rather than "0", so a department whose count was never set shows blank, not
		 * zero.
		 */
		private String wr_count = "";

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getWr_count() {
			return wr_count;
		}

		public void setWr_count(String wr_count) {
			this.wr_count = wr_count;
		}
	}
}
