/*
 * Sends one key with no credentials; key is package-visible, so code in this package can change it
 * before execute.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class SingleValueRequestTask extends BaseRequestTask {

	String key = null;

	public SingleValueRequestTask(String key) {
		this.key = key;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.requestSingleValue(key);
	}

}
