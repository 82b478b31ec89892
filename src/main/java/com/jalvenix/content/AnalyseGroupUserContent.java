/*
 * Stores a department ranking reply: BaseContent supplies the status envelope, data wraps the
 * member list, and each member item pairs a user id with a score and a change icon, all as
 * strings. The classes only hold values; none of them parses, sorts or ranks anything.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/** A department's members with their execution index, for the ranking. */
public class AnalyseGroupUserContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * No default, so getData returns null until set, while the items list inside a wrapper starts
	 * empty.
	 */
	private AnalyseGroupUserWrapper data;

	public AnalyseGroupUserWrapper getData() {
		return data;
	}

	public void setData(AnalyseGroupUserWrapper data) {
		this.data = data;
	}

	public static class AnalyseGroupUserWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<AnalyseGroupUserItem> items = new ArrayList<AnalyseGroupUserItem>();

		public ArrayList<AnalyseGroupUserItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<AnalyseGroupUserItem> items) {
			this.items = items;
		}
	}

	/** One member: score, and icon marking a rise or fall since the day before ("" when unchanged). */
	public static class AnalyseGroupUserItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String user_id = "";
		/**
		 * Text, not a number: sorting members by score needs parsing first, since as strings "9"
		 * sorts after "10".
		 */
		private String score = "";
		private String icon = "";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getScore() {
			return score;
		}

		public void setScore(String score) {
			this.score = score;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}
	}
}
