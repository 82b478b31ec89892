/*
 * Fetches by key alone; unlike most tasks here, it sends no session id or token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchByNameTask extends BaseRequestTask {

	private String key;

	public FetchByNameTask(String key) {
		this.key = key;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.fetchByName(key);
	}

}
