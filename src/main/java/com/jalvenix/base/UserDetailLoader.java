/*
 * Requests the detail record for the inherited profile's id and token; returns null when there is
 * no profile.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

public class UserDetailLoader extends BaseRequestTask{

	@Override
	protected BaseContent request() {
		if (profile != null) {
			return ApiClient.getUserDetail(profile.getId(), profile.getToken());
		}
		return null;
	}

}
