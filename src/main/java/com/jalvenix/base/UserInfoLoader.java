/*
 * Requests user info for the inherited profile's id and token, or returns null when no profile is
 * set.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

public class UserInfoLoader extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		if (profile != null) {
			return ApiClient.getUserInfo(profile.getId(),
					profile.getToken());
		}
		return null;
	}
}
