/*
 * Sends a conditional fetch for the session user, in one of two request forms chosen by which
 * constructor was used.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class ConditionalFetchTask extends BaseRequestTask {

	private boolean useSingle = false;
	private String value = "";
	private String key = "";
	private String extra = "";

	/**
	 * The single argument is stored as value, not key; key and extra stay empty.
	 */
	public ConditionalFetchTask(String key) {
		this.value = key;
		useSingle = true;
	}

	public ConditionalFetchTask(String extra, String key, String value) {
		this.value = value;
		this.key = key;
		this.extra = extra;
		useSingle = false;
	}

	@Override
	protected BaseContent request() {
		if (useSingle) {
			return ApiClient.conditionalFetchSingle(profile.getId(), profile.getToken(), value);
		} else {
			return ApiClient.conditionalFetch(profile.getId(), profile.getToken(), extra, key, value);
		}
	}

}
