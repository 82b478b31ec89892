/*
 * Wraps a list of UserStatus entries as the reply carries them; each entry's four strings start as
 * "" and are only stored and returned.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/** Members' posted statuses (a preset such as "28-go_to_work", or free text), newest first. */
public class UserStatuListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, but setData can replace it with null, so callers that iterate it
	 * should check first.
	 */
	private ArrayList<UserStatus> data = new ArrayList<UserStatus>();

	public ArrayList<UserStatus> getData() {
		return data;
	}

	public void setData(ArrayList<UserStatus> data) {
		this.data = data;
	}

	/** One posted status: who, which status, its text and when. */
	public static class UserStatus implements Serializable {
		private static final long serialVersionUID = 1L;

		private String user_id = "";
		private String statu = "";
		private String content = "";
		private String created = "";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getStatu() {
			return statu;
		}

		public void setStatu(String statu) {
			this.statu = statu;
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
	}
}
