/*
 * Wraps the home page's check-in summary: data holds the list of punch items, which reuse the
 * check-in list's item type, and the total count as text.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Today's first punches of the company, earliest first (data.user_list), and how many colleagues
 * have punched in (data.total_count).
 */
public class IndexCheckListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as null, unlike the inner list, so callers check data before they reach user_list or
	 * total_count.
	 */
	private IndexCheckData data = null;

	public IndexCheckData getData() {
		return data;
	}

	public void setData(IndexCheckData data) {
		this.data = data;
	}

	public static class IndexCheckData implements Serializable {
		private static final long serialVersionUID = 1L;
		private ArrayList<CheckinListContent.CheckinItemContent> user_list = new ArrayList<CheckinListContent.CheckinItemContent>();
		/**
		 * Kept as text and starting as "0", so it reads as zero until it is set.
		 */
		private String total_count = "0";

		public ArrayList<CheckinListContent.CheckinItemContent> getUser_list() {
			return user_list;
		}

		public void setUser_list(ArrayList<CheckinListContent.CheckinItemContent> user_list) {
			this.user_list = user_list;
		}

		public String getTotal_count() {
			return total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
	}
}
