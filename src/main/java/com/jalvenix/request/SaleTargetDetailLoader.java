/*
 * Loads one sale target's detail through the shared request task, signing the call with the
 * profile's id and token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * One sale target with its progress and comments.
 */
public class SaleTargetDetailLoader extends BaseRequestTask {

	private String targetId;

	public SaleTargetDetailLoader(String targetId) {
		this.targetId = targetId;
	}

	@Override
	protected BaseContent request() {
		// targetId goes to the call as given, with no null or empty check here.
		return ApiClient.getSaleTargetDetail(profile.getId(), profile.getToken(), targetId);
	}
}
