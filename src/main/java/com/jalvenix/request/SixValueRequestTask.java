/*
 * Passes six strings to one call in constructor order, without session credentials; null values
 * pass through.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class SixValueRequestTask extends BaseRequestTask {

	String first = null, second = null, third = null, fourth = null, fifth = null, sixth = null;

	public SixValueRequestTask(String first, String second, String third, String fourth, String fifth, String sixth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.requestSixValues(first, second, third, fourth, fifth, sixth);
	}

}
