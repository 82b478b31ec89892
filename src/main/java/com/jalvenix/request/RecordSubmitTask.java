/*
 * Submits a record with name, type, status, remark, date range and owner, passing the seven
 * strings to ApiClient in constructor order after the profile id and token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class RecordSubmitTask extends BaseRequestTask
{
	String name = "";
	String type = "";
	String status = "";
	String remark = "";
	/**
	 * Dates are passed through as given; no format check is done here.
	 */
	String startDate = "";
	String endDate = "";
	String owner = "";
	
	public RecordSubmitTask(String name, String type, String status, String remark, String startDate, String endDate, String owner)
	{
		this.name = name;
		this.type = type;
		this.status = status;
		this.remark = remark;
		this.startDate = startDate;
		this.endDate = endDate;
		this.owner = owner;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.submitRecord(profile.getId(), profile.getToken(), name, type, status, remark, startDate, endDate, owner);
	}
}
