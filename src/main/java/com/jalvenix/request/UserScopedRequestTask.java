/*
 * Sends text and type for the session user, reading the profile at the moment the request runs.
 */
package com.jalvenix.request;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

public class UserScopedRequestTask extends BaseRequestTask {

	private int type;
	private String text;

	@Override
	protected BaseContent request() {
		// This local variable hides the inherited field. If the session has no profile, request
		// returns null without making a call.
		final UserProfile profile = UserSession.getUserProfile();
		if (profile == null) { 
			return null;
		}
		return ApiClient.requestUserScoped(profile.getId(), profile.getToken(), text, type);
	}

	public UserScopedRequestTask(int type, String text) {
		this.type = type;
		this.text = text;
	}

}
