/*
 * Sends three caller values plus the session's id and token. The caller's id and token are extra
 * arguments and do not replace the session ones.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchThreeStringsTask extends BaseRequestTask {

	private String id;
	private String token;
	private String code;

	public FetchThreeStringsTask(String id, String token, String code) {
		this.id = id;
		this.token = token;
		this.code = code;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.fetchThreeStrings(profile.getId(), profile.getToken(), id, token, code);
	}

}
