/*
 * Sends key and the flag as an int, 1 for true and 0 for false, with the session credentials.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FlagRequestTask extends BaseRequestTask {

	private boolean flag = true;
	private String key;

	public FlagRequestTask(String key, boolean flag) {
		this.key = key;
		this.flag = flag;
	}

	@Override
	protected BaseContent request() {
		int int_type = flag ? 1 : 0;
		return ApiClient.requestFlag(profile.getId(), profile.getToken(), key, int_type);
	}

}
