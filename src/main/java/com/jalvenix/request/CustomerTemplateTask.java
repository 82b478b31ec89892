/*
 * Fetches the customer form's custom field templates through the shared request task; unlike the
 * sibling tasks, the call passes no user id or token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * The customer form's custom fields (SettingApplicationListContent.CustomerTemplateListContent).
 */
public class CustomerTemplateTask extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		return ApiClient.getCustomerTemplates();
	}
}
