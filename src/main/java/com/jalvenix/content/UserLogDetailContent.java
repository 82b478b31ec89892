/*
 * Holds one day's log as the reply carries it: the outer object only wraps a UserLogDetailWrapper,
 * which keeps the day's identity fields, the follower and like lists and the work records as
 * LogItemContent entries. The wrapper's fields start as empty strings or empty lists, except
 * comments, which stays null until set, so readers of getComments must check for null. getId joins
 * group_id or user_id with date into the key the comments are filed under, and isEvaluate answers
 * likes by looking the user's id up in evaluations.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A day's log of a member or of a department: the day's work records (only those the reader may
 * see; wr_sum counts all), the member's summary of the day and who follows it, the likes and the
 * comments.
 */
public class UserLogDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setData is called; getData hands back this same wrapper object.
	 */
	private UserLogDetailWrapper data;

	public UserLogDetailWrapper getData() {
		return data;
	}

	public void setData(UserLogDetailWrapper data) {
		this.data = data;
	}

	public static class UserLogDetailWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		private String user_id = "";
		/**
		 * Left "" for a member's log; getId picks user_id only when this is exactly "", and it
		 * needs this field to be non-null.
		 */
		private String group_id = "";
		private String date = "";
		private String nickname = "";
		private String content = "";
		/**
		 * Only stored and returned; nothing in this class recomputes it from wr_list.
		 */
		private String wr_sum = "";
		private ArrayList<String> followers = new ArrayList<String>();
		private ArrayList<String> evaluations = new ArrayList<String>();
		/**
		 * No initializer, so unlike the other lists this stays null until setComments is called.
		 */
		private ArrayList<CustomerCommentsItemContent> comments;
		private ArrayList<String> project_info = new ArrayList<String>();
		private ArrayList<LogItemContent> wr_list = new ArrayList<LogItemContent>();

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getWr_sum() {
			return wr_sum;
		}

		public void setWr_sum(String wr_sum) {
			this.wr_sum = wr_sum;
		}

		public ArrayList<String> getFollowers() {
			return followers;
		}

		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}

		public ArrayList<String> getEvaluations() {
			return evaluations;
		}

		public void setEvaluations(ArrayList<String> evaluations) {
			this.evaluations = evaluations;
		}

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		public ArrayList<String> getProject_info() {
			return project_info;
		}

		public void setProject_info(ArrayList<String> project_info) {
			this.project_info = project_info;
		}

		public ArrayList<LogItemContent> getWr_list() {
			return wr_list;
		}

		public void setWr_list(ArrayList<LogItemContent> wr_list) {
			this.wr_list = wr_list;
		}

		/** Whether the user liked this log. */
		public boolean isEvaluate(String userId) {
			// The null check covers setEvaluations(null); contains compares with equals, so the id
			// must match an entry exactly.
			return evaluations != null && evaluations.contains(userId);
		}

		/** What the log's comments are filed under: the department's or member's id and the day. */
		public String getId() {
			// For example, group_id "" with user_id "u7" and date "D" gives "u7_D", while group_id
			// "g3" on the same day gives "g3_D", so a department's log and a member's log of one
			// day never share a key.
			return (group_id.equals("") ? user_id : group_id) + "_" + date;
		}
	}

	/** One work record of the day. */
	public static class LogItemContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String user_id = "";
		private String nickname = "";
		private String content = "";
		private String created = "";
		private String customer_name = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getCustomer_name() {
			return customer_name;
		}

		public void setCustomer_name(String customer_name) {
			this.customer_name = customer_name;
		}
	}
}
