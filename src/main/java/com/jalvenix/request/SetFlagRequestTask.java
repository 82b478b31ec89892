/*
 * Sends name, remark, description and the enabled flag as a string, "1" or "0", with the session
 * credentials.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class SetFlagRequestTask extends BaseRequestTask {

	private String name;
	private boolean enabled = false;
	private String remark = "";
	private String description = "";

	public SetFlagRequestTask(String name, boolean enabled, String remark, String description) {
		this.name = name;
		this.enabled = enabled;
		this.remark = remark;
		this.description = description;
	}

	@Override
	protected BaseContent request() {
		int value = enabled ? 1 : 0;
		// The argument order differs from the constructor: remark and description come before
		// name.
		return ApiClient.setFlag(profile.getId(), profile.getToken(), remark, description, name, value + "");
	}

}
