/*
 * Requests data for the session user, sending only the profile's id and token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchCurrentUserTask extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		return ApiClient.fetchCurrentUser(profile.getId(), profile.getToken());
	}

}
