package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * One page (20) of sales opportunities: of a customer (type 1) or counted in a sale target (type 2)
 * targetId, or all the user may see; status and filter (SalesFilterContent as JSON) narrow it.
 */
public class OpportunityListTask extends BaseRequestTask {

	private String targetId;
	private int type;
	private int page;
	private String status = "";
	private String filter = "";

	public OpportunityListTask(String targetId, int type, int page) {
		this.targetId = targetId == null ? "" : targetId;
		this.type = type;
		this.page = page;
	}

	public OpportunityListTask(String targetId, int type, int page, String status, String filter) {
		this(targetId, type, page);
		this.status = status == null ? "" : status;
		this.filter = filter == null ? "" : filter;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.getSalesOpportunities(profile.getId(), profile.getToken(), targetId, type, page, status, filter);
	}
}
