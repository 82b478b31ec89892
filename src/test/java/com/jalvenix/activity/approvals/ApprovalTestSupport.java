package com.jalvenix.activity.approvals;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import server.GroupsServer;

/** The approval tests' setup: the CRM tests' server stand-in, sign-in and waits; stop and use without customers. */
class ApprovalTestSupport extends com.jalvenix.activity.crm.CrmTestSupport {

	static void stop(GroupsServer server) {
		server.stop();
		System.clearProperty(ApiClient.BASE_URL_PROPERTY);
		UserSession.setCurrentUser(null, true);
		DataService.getInstance().release();
	}

	static void use(UserProfile user) {
		UserSession.setCurrentUser(user, true);
		DataService.getInstance().release();
	}
}
