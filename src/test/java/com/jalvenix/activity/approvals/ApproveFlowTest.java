/*
 * Robolectric tests of the approver's side against a GroupsServer started before each test and
 * stopped after it. Flows are created through ApiClient.post("flow/create") with one approver,
 * then a user is made current. The tests check that the approver sees the flow in the hub and
 * approves it, that an item without a subtype still opens, and that a transfer moves the flow to
 * another approver. Results are read from the server's "flows" row and from the detail screen's
 * views.
 */
package com.jalvenix.activity.approvals;

import static com.jalvenix.activity.approvals.ApprovalTestSupport.rows;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GroupsServer;

/** The approver finds the application in the hub, approves it; the applicant sees it passed; a leave without a type opens with its days. */
@RunWith(RobolectricTestRunner.class)
public class ApproveFlowTest {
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
	public void approveFromTheHub() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000001", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000002", "审批人", applicant);
		// The leave item includes a subtype, duration and times. Status "1" confirms the server
		// accepted the create.
		BaseContent created = ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token",
				applicant.getToken(), "flow_type", "1", "desc", "家里有事", "approvers", "[\"" + approver.getId() + "\"]",
				"item", "{\"subtype\":\"1\",\"duration\":\"1\",\"stime\":\"2026-12-20 09:00:00\",\"etime\":\"2026-12-20 18:00:00\"}");
		assertEquals("1", created.getStatus());

		ApprovalTestSupport.use(approver);
		Intent hub = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FlowListActivity.class)
				.putExtra("INTENT_APPLICATION_TAB_KEY", true);
		FlowListActivity list = Robolectric.buildActivity(FlowListActivity.class, hub).setup().get();
		ViewPager pager = (ViewPager) list.findViewById(R.id.flow_list_page);
		// Each poll lays the pager out again so its approval list exists; it stops at exactly one
		// row.
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			ListView l = (ListView) pager.findViewById(R.id.approval_list);
			return l != null && rows(l) == 1;
		});
		ListView toApprove = PhoneScreen.shown((ListView) pager.findViewById(R.id.approval_list));
		// A fresh row view from the adapter, at the first position after any headers, is used to
		// read the status text.
		TextView status = (TextView) toApprove.getAdapter().getView(toApprove.getHeaderViewsCount(), null, toApprove)
				.findViewById(R.id.flow_list_approval_status);
		assertEquals("等待你审批", status.getText().toString());

		// Clicking the row starts the detail screen, whose intent is then taken from the hub's
		// shadow.
		toApprove.getAdapter().getView(toApprove.getHeaderViewsCount(), null, toApprove).findViewById(R.id.flipper_root).performClick();
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, open).setup().get();
		// The approve action appears only once the detail has loaded for the current approver.
		waitFor(() -> detail.findViewById(R.id.approver_view).findViewWithTag("approve") != null);
		detail.findViewById(R.id.approver_view).findViewWithTag("approve").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Approval is confirmed on the server by flow_status turning "1".
		waitFor(() -> "1".equals(server.rows("flows").get(0).getString("flow_status")));
		assertEquals(53, Shadows.shadowOf(detail).getResultCode());
	}

	@Test
	public void leaveWithoutTypeOpens() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000041", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000042", "审批人", applicant);
		// The item has no subtype. The detail screen must still open and show the duration "2" as
		// "2.0".
		ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(), "flow_type", "1",
				"approvers", "[\"" + approver.getId() + "\"]", "item", "{\"duration\":\"2\",\"stime\":\"2026-12-20 09:00:00\",\"etime\":\"2026-12-21 18:00:00\"}");
		ApprovalTestSupport.use(applicant);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ApplicationDetailActivity.class)
				.putExtra("INTENT_APPLICATION_ID_KEY", server.rows("flows").get(0).getString("flow_id"));
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, intent).setup().get();
		waitFor(() -> detail.findViewById(R.id.setting_days) != null);
		assertEquals("2.0", PhoneScreen.shown((ApplicationSettingItemView) detail.findViewById(R.id.setting_days)).getTextContent());
	}

	@Test
	public void transferToAnotherApprover() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000031", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000032", "审批人", applicant);
		UserProfile other = ApprovalTestSupport.signIn(server, "13800000033", "接手人", applicant);
		ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(),
				"flow_type", "4", "approvers", "[\"" + approver.getId() + "\"]", "item", "{\"dstloc\":\"客户公司\"}");
		ApprovalTestSupport.use(approver);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ApplicationDetailActivity.class)
				.putExtra("INTENT_APPLICATION_ID_KEY", server.rows("flows").get(0).getString("flow_id"));
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, intent).setup().get();
		waitFor(() -> detail.findViewById(R.id.approver_view).findViewWithTag("transfer") != null);
		detail.findViewById(R.id.approver_view).findViewWithTag("transfer").performClick();
		// The transfer action starts a picker. Its result is delivered with request code 52, as in
		// the approver-setting flow, carrying the new approver's id.
		Intent pick = Shadows.shadowOf(detail).getNextStartedActivity();
		com.jalvenix.content.GroupInfoContent.GroupUser to = new com.jalvenix.content.GroupInfoContent.GroupUser();
		to.setUser_id(other.getId());
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users = new java.util.ArrayList<>();
		users.add(to);
		Shadows.shadowOf(detail).receiveResult(pick, 52, new Intent().putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", users));
		// The transfer is confirmed when the current approver changes, and aprs_info then holds
		// two entries: the first approver and the new one.
		waitFor(() -> other.getId().equals(server.rows("flows").get(0).getString("cur_apr_uid")));
		assertEquals(2, server.rows("flows").get(0).getJSONArray("aprs_info").size());
		// Once the flow has moved on, the previous approver's screen no longer offers the approve
		// action.
		waitFor(() -> detail.findViewById(R.id.approver_view).findViewWithTag("approve") == null);
	}
}
