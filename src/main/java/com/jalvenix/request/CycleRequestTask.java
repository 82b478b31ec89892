/*
 * Sends key, cycle and extra with the session credentials; an empty cycle becomes "no_cycle".
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class CycleRequestTask extends BaseRequestTask {

	private String key = "";
	private String cycle = "";
	private String extra = "";

	public CycleRequestTask(String key, String cycle, String extra) {
		this.key = key;
		// cycle must not be null, or this line throws NullPointerException.
		if (cycle.equals("")) {
			this.cycle = "no_cycle";
		} else {
			this.cycle = cycle;
		}
		this.extra = extra;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.requestCycle(profile.getId(), profile.getToken(), key, cycle, extra);
	}

}
