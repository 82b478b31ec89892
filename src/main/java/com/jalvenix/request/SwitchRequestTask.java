/*
 * Picks one of four ApiClient calls by the numeric type and sends first and second with the
 * session credentials.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class SwitchRequestTask extends BaseRequestTask {

	private int type = 0;
	private String first = "";
	private String second = "";

	public SwitchRequestTask(int type, String first, String second) {
		this.type = type;
		this.first = first;
		this.second = second;
	}

	@Override
	protected BaseContent request() {
		// Types 0, 1 and 2 each go to their own call, 3 sends only second, and 4 makes the same
		// call as 2. Any other number returns null without a network call, so onResult receives
		// null.
		if (type == 0) {
			return ApiClient.switchRequestPrimary(profile.getId(), profile.getToken(), first, second);
		} else if (type == 1) {
			return ApiClient.switchRequestSecondary(profile.getId(), profile.getToken(), first, second);
		} else if (type == 2) {
			return ApiClient.switchRequestTertiary(profile.getId(), profile.getToken(), first, second);
		} else if (type == 3) {
			return ApiClient.switchRequestBySecond(profile.getId(), profile.getToken(), second);
		} else if (type == 4) {
			return ApiClient.switchRequestTertiary(profile.getId(), profile.getToken(), first, second);
		} else {
			return null;
		}
	}

}
