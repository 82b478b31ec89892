/*
 * Wraps a task search reply: data holds a single list of results, each of the list item type, so
 * every result supports the same date and status methods.
 */
package com.jalvenix.content;

import com.jalvenix.content.JobListContent.JobItemContent;

import java.io.Serializable;
import java.util.ArrayList;

/** The reply to a task search (UserScopedRequestTask): one page (20) of the matching tasks. */
public class JobSearchContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty data object holding an empty list, so a new reply can be read without
	 * null checks.
	 */
	private JobSearchData data = new JobSearchData();

	public JobSearchData getData() {
		return data;
	}

	public void setData(JobSearchData data) {
		this.data = data;
	}

	public static class JobSearchData implements Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<JobItemContent> items = new ArrayList<JobItemContent>();

		public ArrayList<JobItemContent> getItems() {
			return items;
		}

		public void setItems(ArrayList<JobItemContent> items) {
			this.items = items;
		}
	}
}
