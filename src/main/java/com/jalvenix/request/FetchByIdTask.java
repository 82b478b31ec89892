/*
 * Fetches by the act string together with the session id and token; act is passed on as is, null
 * included.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchByIdTask extends BaseRequestTask {

	private String act = null;

	public FetchByIdTask(String act) {
		this.act = act;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.fetchById(profile.getId(), profile.getToken(), act);
	}

}
