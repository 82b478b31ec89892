/*
 * Saves a sales opportunity in one of four ways, chosen by type. CREATE and UPDATE_ALL send the
 * full field set and differ only in the "create" or "update" action. UPDATE_FILES sends only the
 * file ids as JSON. Any other type, UPDATE_PHASE included, sends the phase, deal and miss fields.
 * Every call carries the opportunity id and the session credentials.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.net.ApiClient;

public class SalesOpportunitySaveTask extends BaseRequestTask {

	public static final String UPDATE_ALL = "TYPE_UPDATE_ALL";
	public static final String UPDATE_PHASE = "TYPE_UPDATE_PHASE";
	public static final String UPDATE_FILES = "TYPE_UPDATE_FILES";
	public static final String CREATE = "TYPE_CREATE";

	/**
	 * Held by reference and read only when request runs on the worker thread, so edits made before
	 * then are sent.
	 */
	SalesOpportunityDetailContent.SalesOpportunityContent opportunity;
	String type;

	public SalesOpportunitySaveTask(SalesOpportunityDetailContent.SalesOpportunityContent opportunity, String type) {
		this.opportunity = opportunity;
		this.type = type;
	}

	@Override
	protected BaseContent request() {
		// type must not be null, because equals is called on it.
		if (type.equals(CREATE)) {
			return ApiClient.saveSalesOpportunity(profile.getId(),
					profile.getToken(),
					"create",
					opportunity.getIs_miss(),
					opportunity.getName(),
					opportunity.getCustomer_id(),
					opportunity.getCustomer_com_id(),
					opportunity.getEstimated_deal_date(),
					opportunity.getEstimated_deal_sum(),
					opportunity.getReal_deal_sum(),
					opportunity.getReal_deal_date(),
					opportunity.getDesc(),
					JSON.toJSONString(opportunity.getFile_ids()),
					opportunity.getSale_source(),
					opportunity.getSale_phase_key(),
					opportunity.getSale_phase_value(),
					opportunity.getId());
		} else if (type.equals(UPDATE_ALL)) {
			return ApiClient.saveSalesOpportunity(profile.getId(),
					profile.getToken(),
					"update",
					opportunity.getIs_miss(),
					opportunity.getName(),
					opportunity.getCustomer_id(),
					opportunity.getCustomer_com_id(),
					opportunity.getEstimated_deal_date(),
					opportunity.getEstimated_deal_sum(),
					opportunity.getReal_deal_sum(),
					opportunity.getReal_deal_date(),
					opportunity.getDesc(),
					JSON.toJSONString(opportunity.getFile_ids()),
					opportunity.getSale_source(),
					opportunity.getSale_phase_key(),
					opportunity.getSale_phase_value(), 
					opportunity.getId());
		} else if (type.equals(UPDATE_FILES)) {
			// The file ids are serialized with plain JSON.toJSONString, without AppJsonFilter.
			return ApiClient.updateSalesOpportunityFiles(profile.getId(),profile.getToken(),"update", JSON.toJSONString(opportunity.getFile_ids()), opportunity.getId());
		} else { 
			// This is the fallback branch, reached both for UPDATE_PHASE and for any unknown type
			// string.
			return ApiClient.updateSalesOpportunityPhase(profile.getId(),
					profile.getToken(),
					"update",
					opportunity.getIs_miss(),
					opportunity.getReal_deal_sum(),
					opportunity.getReal_deal_date(),
					opportunity.getSale_phase_key(),
					opportunity.getSale_phase_value(), 
					opportunity.getId());
		}
	}

}
