/*
 * Passes four strings in constructor order, first to fourth, without session credentials. The
 * fields are declared in a different order, but that does not change the call.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FourValueRequestTask extends BaseRequestTask {

	private String second = null;
	private String fourth = null;
	private String third = null;
	private String first = null;

	public FourValueRequestTask(String first, String second, String third, String fourth) {
		this.first = first;
		this.second = second;
		this.fourth = fourth;
		this.third = third;
	}
	
	@Override
	protected BaseContent request() {
		return ApiClient.requestFourValues(first, second, third, fourth);
	}

}
