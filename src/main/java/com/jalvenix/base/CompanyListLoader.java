/*
 * Requests the company list for the inherited profile, adding the stored list parameter for that
 * user id; returns null without a profile.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

public class CompanyListLoader extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		if (profile != null) {
			return ApiClient.getCompanyList(profile.getId(), profile.getToken(), 1000, 1,false,false,AppConfigs.getCompanyListParam(profile.getId()));
		}
		return null;
	}
}
