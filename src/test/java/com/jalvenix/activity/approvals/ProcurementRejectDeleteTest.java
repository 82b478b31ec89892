/*
 * Runs one procurement flow from creation to deletion against a GroupsServer started fresh for the
 * test. The applicant saves a flow setting with one approver, then fills the creation form with
 * two item rows. The test checks the empty-form toast and the computed total before submitting.
 * The approver rejects the flow from the detail screen, the applicant sees the rejected status in
 * the hub, and then deletes it from the detail menu. Each stage reads server state left by the
 * previous one, and session switches through ApprovalTestSupport.use decide who each screen acts
 * for.
 */
package com.jalvenix.activity.approvals;

import com.jalvenix.activity.PhoneScreen;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.rows;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GroupsServer;

/** A procurement with rows and a total is rejected; the applicant sees it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ProcurementRejectDeleteTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = ApprovalTestSupport.startServer();
	}

	@After
	public void stop() {
		ApprovalTestSupport.stop(server);
	}

	/**
	 * Runs every task queued on the main looper, such as work posted by dialog button clicks,
	 * before the test goes on polling.
	 */
	private static void idle() {
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Each call builds a new detail activity, so one intent can be reused by different signed-in
	 * users. The method returns only once scroll_root is visible.
	 */
	private static ApplicationDetailActivity open(Intent intent) throws Exception {
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, intent).setup().get();
		waitFor(() -> detail.findViewById(R.id.scroll_root).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void procurementRejectedThenDeleted() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000021", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000022", "审批人", applicant);
		// Saves the approver list for flow type "6", which the creation form opened below is
		// expected to load as its approvers.
		ApiClient.saveFlowSetting(applicant.getId(), applicant.getToken(), "6", "[\"" + approver.getId() + "\"]");
		ApprovalTestSupport.use(applicant);

		CreateApplicationActivity form = Robolectric.buildActivity(CreateApplicationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateApplicationActivity.class).putExtra("INTENT_FLOW_TYPE_KEY", "6"))
				.setup().get();
		// Waits until the form has loaded the approvers, so the submits below run with a filled
		// approver list.
		waitFor(() -> !form.getApprovers().isEmpty());
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		// Submitting the empty form must be blocked by the toast asking for the item, and no flow
		// is created at this point.
		assertEquals("请输入待购项目", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((ApplicationSettingItemView) form.findViewById(R.id.setting_1)).setTextContent("电脑");
		((ApplicationSettingItemView) form.findViewById(R.id.setting_2)).setTextContent("300");
		((ApplicationSettingItemView) form.findViewById(R.id.setting_3)).setTextContent("办公");
		// add_new_root adds a second item row, which appears as child 0 of setting_item_root and
		// carries its own setting_1 to setting_3.
		PhoneScreen.tap(form.findViewById(R.id.add_new_root));
		LinearLayout extra = (LinearLayout) ((LinearLayout) form.findViewById(R.id.setting_item_root)).getChildAt(0);
		((ApplicationSettingItemView) extra.findViewById(R.id.setting_1)).setTextContent("鼠标");
		((ApplicationSettingItemView) extra.findViewById(R.id.setting_2)).setTextContent("50.5");
		((ApplicationSettingItemView) extra.findViewById(R.id.setting_3)).setTextContent("办公");
		// The total adds both prices, 300 + 50.5 = 350.5, and shows it with two decimals as
		// "350.50".
		assertEquals("350.50", ((ApplicationSettingItemView) form.findViewById(R.id.setting_total)).getTextContent());
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> form.isFinishing());
		String flowId = server.rows("flows").get(0).getString("flow_id");
		// The server keeps the amount as the same two-decimal string the form showed.
		assertEquals("350.50", server.rows("flows").get(0).getString("amount"));

		ApprovalTestSupport.use(approver);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationDetailActivity.class)
				.putExtra("INTENT_APPLICATION_ID_KEY", flowId);
		ApplicationDetailActivity detail = open(intent);
		// The approver's remark box and reject button are found by tag inside approver_view.
		View chain = detail.findViewById(R.id.approver_view);
		((EditText) chain.findViewWithTag("remark")).setText("太贵");
		chain.findViewWithTag("reject").performClick();
		// Confirms the rejection in its alert dialog. idle() then runs the posted work before the
		// test polls the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The test waits until the server row's flow_status becomes "2".
		waitFor(() -> "2".equals(server.rows("flows").get(0).getString("flow_status")));

		ApprovalTestSupport.use(applicant);
		FlowListActivity hub = Robolectric.buildActivity(FlowListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowListActivity.class)).setup().get();
		ViewPager pager = (ViewPager) hub.findViewById(R.id.flow_list_page);
		// promotion_list exists only after the pager has been laid out, so layout is repeated on
		// every poll until the list shows one row.
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			ListView l = (ListView) pager.findViewById(R.id.promotion_list);
			return l != null && rows(l) == 1;
		});
		ListView mine = (ListView) pager.findViewById(R.id.promotion_list);
		// The first data row, found after the header views, must show the reject label.
		assertEquals("驳回", ((TextView) mine.getAdapter().getView(mine.getHeaderViewsCount(), null, mine)
				.findViewById(R.id.flow_list_promotion_status)).getText().toString());

		// The same intent is reopened, now as the applicant, whose title-bar menu leads to
		// deletion.
		ApplicationDetailActivity mineDetail = open(intent);
		PhoneScreen.tap(mineDetail.findViewById(R.id.groups_titlebar_right_btn));
		ApprovalTestSupport.pickMenu("");
		// Confirms the deletion dialog. The detail finishes after that, and the flows table must
		// be empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> mineDetail.isFinishing());
		assertEquals(0, server.rows("flows").size());
	}
}
