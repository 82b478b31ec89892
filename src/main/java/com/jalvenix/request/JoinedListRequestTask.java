/*
 * Sends a list joined with "|" together with the session credentials.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class JoinedListRequestTask extends BaseRequestTask {

	private ArrayList<String> items;

	public JoinedListRequestTask(ArrayList<String> items) {
		this.items = items;
	}

	/**
	 * For example, ["x","y"] gives "x|y"; items that contain "|" are not escaped.
	 */
	private String joinItems() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			builder.append(items.get(i));
			if (i != items.size() - 1) {
				builder.append("|");
			}
		}
		return builder.toString();
	}

	@Override
	protected BaseContent request() {
		// A null or empty list skips the network call, and the listener's onResult receives null.
		if (items == null || items.isEmpty()) {
			return null;
		}
		return ApiClient.requestJoinedList(profile.getId(), profile.getToken(), joinItems());
	}

}
