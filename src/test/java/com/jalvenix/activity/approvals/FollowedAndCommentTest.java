/*
 * Runs two approval scenarios against a GroupsServer that is started before each test and stopped
 * after it. In the first, a flow is created through the API with one approver and one copied user.
 * Signed in as the copied user, the test finds the flow on the third page of the flow-list hub,
 * follows the recorded intent to the detail screen and posts a comment, which it checks in the
 * server's comments rows. In the second, the applicant opens the detail and picks followers
 * through the group-user picker. The test then checks both the server's follower_uids and the
 * follower text on the detail.
 */
package com.jalvenix.activity.approvals;

import com.jalvenix.activity.PhoneScreen;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.rows;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.activity.SelectGroupUserActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.GroupsServer;

/** A copied colleague finds the application on the followed tab, opens it and comments. */
@RunWith(RobolectricTestRunner.class)
public class FollowedAndCommentTest {
	/**
	 * Reassigned by start() before every test, so no server state carries over between the two
	 * tests.
	 */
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
	public void followedTabThenComment() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000061", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000062", "审批人", applicant);
		UserProfile follower = ApprovalTestSupport.signIn(server, "13800000063", "抄送人", applicant);
		// The flow is created straight through the API so the test begins at the list. approvers
		// and cc_uids are JSON array strings holding one user id each.
		ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(), "flow_type", "4",
				"approvers", "[\"" + approver.getId() + "\"]", "cc_uids", "[\"" + follower.getId() + "\"]", "item", "{\"dstloc\":\"客户公司\"}");
		// Relies on this flow being the only row in the flows table, so row 0 is the one just
		// created.
		String flowId = server.rows("flows").get(0).getString("flow_id");
		// The session is switched before the hub is built, so the hub's lists load for the copied
		// user.
		ApprovalTestSupport.use(follower);
		FlowListActivity hub = Robolectric.buildActivity(FlowListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowListActivity.class)).setup().get();
		ViewPager pager = (ViewPager) hub.findViewById(R.id.flow_list_page);
		// Page index 2 is where this test expects the followed list. Passing false skips the page
		// animation.
		pager.setCurrentItem(2, false);
		// A one-element array lets the lambda store the found list, because a captured local
		// variable must be effectively final.
		ListView[] followed = new ListView[1];
		waitFor(() -> {
			// The pager only creates and places its page views after measure and layout. Both run
			// on every poll because pages and rows can appear as data arrives.
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			for (int i = 0; i < pager.getChildCount(); i++) {
				ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.approval_list);
				// The chosen list is one with exactly one row. If several pages matched, the last
				// one in child order would win.
				if (list != null && rows(list) == 1) {
					followed[0] = list;
				}
			}
			return followed[0] != null;
		});
		// Passing getHeaderViewsCount() as the position skips header rows, so the view built is
		// the first data row, and its flipper_root is clicked.
		followed[0].getAdapter().getView(followed[0].getHeaderViewsCount(), null, followed[0]).findViewById(R.id.flipper_root).performClick();
		// Robolectric records the started intent instead of launching it. The intent has to carry
		// the flow id under INTENT_APPLICATION_ID_KEY.
		Intent open = Shadows.shadowOf(hub).getNextStartedActivity();
		assertEquals(flowId, open.getStringExtra("INTENT_APPLICATION_ID_KEY"));

		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, open).setup().get();
		// The visible scroll_root is the signal that the detail has finished loading. Until then
		// the comment controls may not be ready.
		waitFor(() -> detail.findViewById(R.id.scroll_root).getVisibility() == android.view.View.VISIBLE);
		PhoneScreen.tap(detail.findViewById(R.id.application_detail_bottom));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("收到");
		PhoneScreen.tap(detail.findViewById(R.id.comment_send_btn));
		waitFor(() -> server.rows("comments").size() == 1);
		// The stored comment's identify_id is the flow id prefixed with "flow_".
		assertEquals("flow_" + flowId, server.rows("comments").get(0).getString("identify_id"));
	}

	@Test
	public void followersPickedOnTheDetailAreStored() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000064", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000065", "审批人", applicant);
		// No cc_uids are passed this time, so the flow starts without followers and any follower
		// found later came from the picker.
		ApiClient.post("flow/create", BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(), "flow_type", "4",
				"approvers", "[\"" + approver.getId() + "\"]", "item", "{\"dstloc\":\"客户公司\"}");
		String flowId = server.rows("flows").get(0).getString("flow_id");
		ApprovalTestSupport.use(applicant);
		// The organization is reloaded so the picker opened below has the applicant's groups to
		// list.
		DataService.getInstance().reloadOrganization();
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class,
				new Intent().putExtra("INTENT_APPLICATION_ID_KEY", flowId)).setup().get();
		waitFor(() -> detail.findViewById(R.id.scroll_root).getVisibility() == android.view.View.VISIBLE);
		PhoneScreen.tap(detail.findViewById(R.id.application_follower_name_root));
		Intent pick = Shadows.shadowOf(detail).getNextStartedActivity();
		SelectGroupUserActivity picker = Robolectric.buildActivity(SelectGroupUserActivity.class, pick).setup().get();
		ListView groups = (ListView) picker.findViewById(R.id.member_list);
		// Clicks the first group's row. The assertion below expects that group to include the
		// approver.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.group_name_root).performClick();
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(picker::isFinishing);
		// This check runs before the result reaches the detail, so storing follower_uids must not
		// depend on the detail handling the result.
		assertTrue(server.table("flows").get(flowId).getJSONArray("follower_uids").contains(approver.getId()));
		// The picker's result intent is handed back to the detail under request code 58. After
		// that, the follower text should show the approver's name.
		Shadows.shadowOf(detail).receiveResult(pick, 58, Shadows.shadowOf(picker).getResultIntent());
		assertTrue(((android.widget.TextView) detail.findViewById(R.id.application_follower)).getText().toString().contains("审批人"));
	}
}
