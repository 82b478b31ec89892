package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * One customer with its comments, counts and table apps.
 */
public class CustomerDetailTask extends BaseRequestTask {

	private String customerId;

	public CustomerDetailTask(String customerId) {
		this.customerId = customerId;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.getCustomerDetail(profile.getId(), profile.getToken(), customerId);
	}
}
