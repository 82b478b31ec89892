package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * Loads one page (20) of a module's notices; module "" is every module (HistoryFeedActivity).
 */
public class FeedListRequest extends BaseRequestTask {

	private final String module;
	private final int page;

	public FeedListRequest(String module, int page) {
		this.module = module;
		this.page = page;
	}

	@Override
	protected BaseContent request() {
		if (profile == null) {
			return null;
		}
		return ApiClient.getFeedList(profile.getId(), profile.getToken(), module, page);
	}
}
