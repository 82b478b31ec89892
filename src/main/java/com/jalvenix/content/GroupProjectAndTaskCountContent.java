/*
 * Holds one reply of counts for a department or a member: the outer object carries a single
 * CountData, and all five counts arrive as text rather than as numbers.
 */
package com.jalvenix.content;

import java.io.Serializable;

/**
 * Counts for a department or a member (as text): tasks, completed and overdue tasks, projects and
 * archived projects.
 */
public class GroupProjectAndTaskCountContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as null and stays null until it is set, so callers check it before reading any count.
	 */
	private CountData data;

	public CountData getData() {
		return data;
	}

	public void setData(CountData data) {
		this.data = data;
	}

	public static class CountData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Each count starts as "0", so on a new object any count that was never set reads as zero
		 * rather than as empty or null.
		 */
		private String task_count = "0";
		private String complete_count = "0";
		private String expire_count = "0";
		private String project_count = "0";
		private String archive_count = "0";

		public String getTask_count() {
			return task_count;
		}

		public void setTask_count(String task_count) {
			this.task_count = task_count;
		}

		public String getComplete_count() {
			return complete_count;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public String getExpire_count() {
			return expire_count;
		}

		public void setExpire_count(String expire_count) {
			this.expire_count = expire_count;
		}

		public String getProject_count() {
			return project_count;
		}

		public void setProject_count(String project_count) {
			this.project_count = project_count;
		}

		public String getArchive_count() {
			return archive_count;
		}

		public void setArchive_count(String archive_count) {
			this.archive_count = archive_count;
		}
	}
}
