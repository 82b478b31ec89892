/*
 * Sends only the key, with no session id or token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class SimpleRequestTask extends BaseRequestTask {

	private String key;

	public SimpleRequestTask(String key) {
		this.key = key;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.requestSimple(key);
	}

}
