/*
 * Holds one task in full detail. Data is a JobDetailContent, which extends the list item type, so
 * every list field and method still applies, and it adds files, nested subtasks and comments. It
 * inherits the item's Parcelable, which writes getClass().getName() together with the JSON. A
 * detail put into a Parcel therefore comes back as a JobDetailContent, with these extra lists.
 */
package com.jalvenix.content;

import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.JobListContent.JobItemContent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One task in full: the list fields plus its files, subtasks and comments.
 */
public class JobDetailResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private JobDetailContent data = null;

	public JobDetailContent getData() {
		return data;
	}

	public void setData(JobDetailContent data) {
		this.data = data;
	}

	public static class JobDetailContent extends JobItemContent {
		private static final long serialVersionUID = 1L;

		private ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();
		/**
		 * Subtasks use this same detail type, so each subtask can hold its own files, comments and
		 * further subtasks, nesting as deep as the data goes.
		 */
		private ArrayList<JobDetailContent> subtasks = new ArrayList<JobDetailContent>();
		private ArrayList<JobFeedContent> feeds = new ArrayList<JobFeedContent>();

		public ArrayList<GroupFileContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<GroupFileContent> files) {
			this.files = files;
		}

		public ArrayList<JobDetailContent> getSubtasks() {
			return subtasks;
		}

		public void setSubtasks(ArrayList<JobDetailContent> subtasks) {
			this.subtasks = subtasks;
		}

		public ArrayList<JobFeedContent> getFeeds() {
			return feeds;
		}

		public void setFeeds(ArrayList<JobFeedContent> feeds) {
			this.feeds = feeds;
		}
	}

	/** A comment on a task. */
	public static class JobFeedContent implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every comment field starts as "", so a new comment has no null fields to guard against.
		 */
		private String id = "";
		private String user_id = "";
		private String nickname = "";
		private String content = "";
		private String created = "";

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getUser_id() { return user_id; }
		public void setUser_id(String user_id) { this.user_id = user_id; }
		public String getNickname() { return nickname; }
		public void setNickname(String nickname) { this.nickname = nickname; }
		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }
	}
}
