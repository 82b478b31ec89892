/*
 * Sends edited customers to the server in one update call. The constructor deep-copies each
 * customer and clears comments and several ext_info fields on the copies, so the caller's objects
 * stay untouched. request() then serializes the stripped list with AppJsonFilter.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils.AppJsonFilter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class CustomerListRequestTask extends BaseRequestTask {

	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();

	public CustomerListRequestTask(ArrayList<CustomerItemContent> customers) {
		// A null list leaves customers empty, and "[]" is still sent.
		if (customers != null) {
			for (CustomerListContent.CustomerItemContent customer : customers) {
				// Fields are cleared on the copy, so lists the caller still shows keep their data.
				CustomerListContent.CustomerItemContent copy = (CustomerListContent.CustomerItemContent) customer.deepCopy();
				copy.setComments(null);
				this.customers.add(copy);
				if (copy.getExt_info() != null) {
					for (ShenpiCustomItemContent value : copy.getExt_info()) {
						value.setHint(null);
						value.setIs_option(null);
						value.setShow_type(null);
						value.setName(null);
						// value may be null; when present, only its options and type_extra are
						// cleared.
						if (value.getValue() != null) {
							value.getValue().setOptions(null);
							value.getValue().setType_extra(null);
						}
					}
				}
			}
		}
	}

	@Override
	protected BaseContent request() {
		return ApiClient.updateCustomers(profile.getId(), profile.getToken(), JSON.toJSONString(customers, new AppJsonFilter()));
	}

}
