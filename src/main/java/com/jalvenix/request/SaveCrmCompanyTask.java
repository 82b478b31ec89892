/*
 * Serializes the whole company detail to JSON without AppJsonFilter and saves it under companyId
 * with the session credentials.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.net.ApiClient;

public class SaveCrmCompanyTask extends BaseRequestTask {

	private String companyId = "";
	private CrmCompanyDetailContent detail = null;

	/**
	 * The detail is kept by reference and serialized only when the request runs.
	 */
	public SaveCrmCompanyTask(String companyId, CrmCompanyDetailContent detail) {
		this.companyId = companyId;
		this.detail = detail;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.saveCrmCompany(profile.getId(),
				profile.getToken(),
				companyId,
				JSON.toJSONString(detail));
	}

}
