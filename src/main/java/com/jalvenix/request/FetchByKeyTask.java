/*
 * Fetches by key with the session id and token; the default empty key is replaced by the
 * constructor.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchByKeyTask extends BaseRequestTask {

	private String key = "";

	public FetchByKeyTask(String key) {
		this.key = key;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.fetchByKey(profile.getId(), profile.getToken(), key);
	}

}
