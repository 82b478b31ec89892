/*
 * Sends two caller strings and no session credentials; null values are passed through unchanged.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FetchTwoStringsTask extends BaseRequestTask {

	private String first;
	private String second;

	public FetchTwoStringsTask(String first, String second) {
		this.first = first;
		this.second = second;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.fetchTwoStrings(first, second);
	}

}
