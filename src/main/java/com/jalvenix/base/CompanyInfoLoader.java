/*
 * Requests the company info for the inherited profile's company id, passing the profile's id as
 * both the caller and the last argument; returns null with no profile or an empty id.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

public class CompanyInfoLoader extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		if (profile != null && !"".equals(profile.getId())) {
			return ApiClient.getCompanyInfo(profile.getId(),
					profile.getToken(), profile.getCom_info().getId(),
					profile.getId());
		}
		return null;
	}
}
