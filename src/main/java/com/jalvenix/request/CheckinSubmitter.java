package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.net.ApiClient;

/**
 * Sends one punch; the listener gets the CheckinContent reply (the stored punch with rank and
 * streak).
 */
public class CheckinSubmitter extends BaseRequestTask {
	private final CheckinItemContent item;

	public CheckinSubmitter(CheckinItemContent item) {
		this.item = item;
	}

	public void start() {
		execute();
	}

	@Override
	protected BaseContent request() {
		return ApiClient.submitCheckin(item);
	}
}
