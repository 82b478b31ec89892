package com.jalvenix.base;

import com.jalvenix.service.DataService;

import java.util.Locale;

/**
 * The unread counts of the news feed by kind ("TYPE_FEED_TASK" counts the feed module "task").
 */
public class FeedManager {
	public static int getUnreadCount(String type) {
		String module = type.startsWith("TYPE_FEED_") ? type.substring("TYPE_FEED_".length()).toLowerCase(Locale.US) : type;
		return DataService.getInstance().getFeedUnreadCount(module);
	}

	/** The unread notices about applications (feed module "flow"). */
	public static int countUnreadFlow() {
		return getUnreadCount("flow");
	}
}
