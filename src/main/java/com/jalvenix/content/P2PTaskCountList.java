/*
 * Wraps a reply whose data is a list of per-member task counts, each count held as text.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/** Task counts per member, for several members at once. */
public class P2PTaskCountList extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so a list that was never set iterates as no members.
	 */
	private ArrayList<P2PTaskCountItem> data = new ArrayList<P2PTaskCountItem>();

	public ArrayList<P2PTaskCountItem> getData() {
		return data;
	}

	public void setData(ArrayList<P2PTaskCountItem> data) {
		this.data = data;
	}

	/** One member's counts (as text): the member's tasks and the overdue ones. */
	public static class P2PTaskCountItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String user_id = "";
		/**
		 * Both counts start as "0", so parsing an item whose counts were never set gives zero
		 * rather than failing on empty text.
		 */
		private String task_count = "0";
		private String expire_count = "0";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getTask_count() {
			return task_count;
		}

		public void setTask_count(String task_count) {
			this.task_count = task_count;
		}

		public String getExpire_count() {
			return expire_count;
		}

		public void setExpire_count(String expire_count) {
			this.expire_count = expire_count;
		}
	}
}
