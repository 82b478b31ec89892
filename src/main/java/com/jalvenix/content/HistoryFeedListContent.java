/*
 * Holds one page of a module's notice feed. The reply's data is a list of items, and each item
 * carries its text fields plus a nested params object that points at the thing the notice is
 * about. Every field starts non-null (empty lists, "", or a new params object), so reading
 * item.getParams().getIdentify_id() on a new item gives "" instead of failing.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page (20) of a module's notices: what happened, who did it, when, and whether the user has
 * read it. params.identify_id names the thing the notice is about.
 */
public class HistoryFeedListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<HistoryFeedItem> data = new ArrayList<HistoryFeedItem>();

	public ArrayList<HistoryFeedItem> getData() {
		return data;
	}

	public void setData(ArrayList<HistoryFeedItem> data) {
		this.data = data;
	}

	public static class HistoryFeedItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String feed_id = "";
		private String module = "";
		private String title = "";
		private String content = "";
		private String user_name = "";
		private String created = "";
		/**
		 * The read flag is kept as text and starts as "0" on a new item, so callers compare it as
		 * a string.
		 */
		private String is_read = "0";
		/**
		 * Created eagerly, so getParams() on a new item returns an object unless setParams(null)
		 * was called.
		 */
		private FeedParams params = new FeedParams();

		public String getFeed_id() {
			return feed_id;
		}

		public void setFeed_id(String feed_id) {
			this.feed_id = feed_id;
		}

		public String getModule() {
			return module;
		}

		public void setModule(String module) {
			this.module = module;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getUser_name() {
			return user_name;
		}

		public void setUser_name(String user_name) {
			this.user_name = user_name;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getIs_read() {
			return is_read;
		}

		public void setIs_read(String is_read) {
			this.is_read = is_read;
		}

		public FeedParams getParams() {
			return params;
		}

		public void setParams(FeedParams params) {
			this.params = params;
		}
	}

	public static class FeedParams implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts as "" and is never null on a new object, so callers can call equals on it
		 * directly.
		 */
		private String identify_id = "";

		public String getIdentify_id() {
			return identify_id;
		}

		public void setIdentify_id(String identify_id) {
			this.identify_id = identify_id;
		}
	}
}
