/*
 * Robolectric test that the "申请" app tile opens the approval hub through DataService.openApp. It
 * checks whether the tile asks for the to-approve tab, first before and then after the approval
 * count is known. A flow waiting for the approver is created through the API, and the approver
 * signs in through the launcher. The hub is built from the tile's own intent and laid out until
 * DataService reports that count.
 */
package com.jalvenix.activity.approvals;

import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.GroupsServer;

/** The apps' "申请" tile opens the hub, on the to-approve tab once applications are known to wait. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalsTileTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = ApprovalTestSupport.startServer();
	}

	@After
	public void stop() {
		ApprovalTestSupport.stop(server);
	}

	@Test
	public void tileOpensTheHubOnTheWaitingTab() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000041", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000042", "审批人", applicant);
		// Creates a type-"4" flow whose only approver is the second user, so that user has exactly
		// one application waiting.
		ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(),
				"flow_type", "4", "approvers", "[\"" + approver.getId() + "\"]", "item", "{\"dstloc\":\"客户公司\"}");
		com.jalvenix.activity.home.HomeTestBase.signInFromTheLauncher("13800000042", "secret1");
		// openApp needs the application config; the tile is looked up only after it has loaded.
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
		ApplicationConfigItem tile = null;
		// If more than one item is named "申请", the last one wins. If none matches, tile stays
		// null.
		for (ApplicationConfigItem app : AppConfigs.getApplicationItems()) {
			if (app.getName().equals("申请")) {
				tile = app;
			}
		}
		// Serves only as a host activity for openApp; the started intent is read from its shadow.
		GroupsBaseActivity apps = Robolectric.setupActivity(AnnouncementListActivity.class);
		DataService.getInstance().openApp(apps, tile);
		Intent first = Shadows.shadowOf(apps).getNextStartedActivity();
		assertEquals(FlowListActivity.class.getName(), first.getComponent().getClassName());
		// The default passed here is true, so the check fails both when the extra is absent and
		// when it is true. Before the count is known, the tile must explicitly ask for the other
		// tab.
		assertFalse(first.getBooleanExtra("INTENT_APPLICATION_TAB_KEY", true));

		FlowListActivity hub = Robolectric.buildActivity(FlowListActivity.class, first).setup().get();
		ViewPager pager = (ViewPager) hub.findViewById(R.id.flow_list_page);
		// Laying out the pager lets the hub load its pages, which is what updates DataService's
		// approval count.
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			return DataService.getInstance().getApprovalCount() == 1;
		});
		// With one application counted as waiting, the same tile now asks for the to-approve tab.
		DataService.getInstance().openApp(apps, tile);
		assertTrue(Shadows.shadowOf(apps).getNextStartedActivity().getBooleanExtra("INTENT_APPLICATION_TAB_KEY", false));
	}
}
