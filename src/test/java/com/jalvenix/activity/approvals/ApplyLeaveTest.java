/*
 * Robolectric tests that drive the leave and custom-type approval screens against a GroupsServer
 * that is started before each test and stopped after it. Each test signs users in through
 * ApprovalTestSupport and makes one of them current. It then walks the screens by building each
 * next activity from the intent the previous one started, and finally checks the rows the server
 * stored in "flows" or "flow_templates". openLeaveForm and hub build the common entry screens, and
 * shows searches a view tree for text. No state is shared between tests except the server field,
 * which is replaced for every test.
 */
package com.jalvenix.activity.approvals;

import com.jalvenix.activity.PhoneScreen;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.FlowApplyActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.activity.FlowListSettingActivity;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.FlowTypeSettingActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupUser;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.GroupsServer;

/** The leave form refuses a missing approver; the type's approver setting fills the next form (with a file); the settings name the types; a custom type's template is saved, applied with (its approvers preset) and found again; its approver's row names the template. */
@RunWith(RobolectricTestRunner.class)
public class ApplyLeaveTest {
	/**
	 * Replaced in start and stopped in stop, so each test begins with empty tables; the check that
	 * "flows" has 0 rows after the refused submit depends on this.
	 */
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = ApprovalTestSupport.startServer();
	}

	@After
	public void stop() {
		// Besides stopping the server, the shown support code clears the base URL property, the
		// current user and DataService, so a later test cannot pick up this test's session.
		ApprovalTestSupport.stop(server);
	}

	/**
	 * Reaches the form the way a user would: the hub's bottom bar starts the chooser, the tile
	 * tagged "1" starts the form, and each step builds the activity from the previously started
	 * intent. It picks the type, one day, the preset dates and a detail text, but leaves the
	 * approvers alone. The caller decides whether any approver has been configured.
	 */
	private CreateApplicationActivity openLeaveForm() throws Exception {
		FlowListActivity hub = Robolectric.buildActivity(FlowListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowListActivity.class)).setup().get();
		hub.findViewById(R.id.flow_list_bottom).performClick();
		FlowApplyActivity chooser = Robolectric.buildActivity(FlowApplyActivity.class,
				Shadows.shadowOf(hub).getNextStartedActivity()).setup().get();
		chooser.findViewById(R.id.flow_apply_root).findViewWithTag("1").performClick();
		CreateApplicationActivity form = Robolectric.buildActivity(CreateApplicationActivity.class,
				Shadows.shadowOf(chooser).getNextStartedActivity()).setup().get();
		// The form is tapped only after the type row exists, so a lookup never returns null.
		ApprovalTestSupport.waitFor(() -> form.findViewById(R.id.setting_type) != null);
		PhoneScreen.tap(form.findViewById(R.id.setting_type));
		// Item 1 of the type dialog is the choice that applyForLeave later finds stored as subtype
		// "2".
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Runs the dialog's posted work so the chosen type is on the form before the days are
		// typed.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		((ApplicationSettingItemView) form.findViewById(R.id.setting_days)).setTextContent("1");
		// Each date dialog is accepted with its preset date. Idling after each click lets the
		// value land before the next row is tapped.
		for (int id : new int[]{R.id.setting_start_date, R.id.setting_end_date}) {
			PhoneScreen.tap(form.findViewById(id));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		((ApplicationSettingItemView) form.findViewById(R.id.setting_detail)).setTextContent("看病");
		return form;
	}

	@Test
	public void applyForLeave() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000011", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000012", "审批人", applicant);
		ApprovalTestSupport.use(applicant);

		CreateApplicationActivity form = openLeaveForm();
		// No approver has been configured yet for this type, so submitting must stop at the
		// "请选择审批人" toast and send nothing to the server.
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请选择审批人", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.rows("flows").size());

		// Opens the type-"1" setting screen directly through its intent extra rather than through
		// the settings list.
		FlowTypeSettingActivity setting = Robolectric.buildActivity(FlowTypeSettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowTypeSettingActivity.class).putExtra("INTENT_FLOW_TYPE_KEY", "1"))
				.setup().get();
		PhoneScreen.tap(setting.findViewById(R.id.flow_setting_approver_root));
		// The picker that was started is never built. Its result is delivered instead with request
		// code 52 and a one-element list whose GroupUser carries only the approver's id.
		Intent pick = Shadows.shadowOf(setting).getNextStartedActivity();
		GroupUser picked = new GroupUser();
		picked.setUser_id(approver.getId());
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		users.add(picked);
		Shadows.shadowOf(setting).receiveResult(pick, 52, new Intent().putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", users));
		PhoneScreen.tap(setting.findViewById(R.id.groups_titlebar_right_btn));
		// The setting screen finishing is the signal that the approver list was saved.
		waitFor(() -> setting.isFinishing());

		CreateApplicationActivity again = openLeaveForm();
		// Non-empty approvers on a freshly opened form prove that the saved type setting is loaded
		// into new forms.
		waitFor(() -> !again.getApprovers().isEmpty());
		PhoneScreen.tap(again.findViewById(R.id.setting_add_file));
		// Item 2 of the attachment dialog starts a file picker. Its result is delivered with -1
		// (RESULT_OK) plus the path and display name of a two-byte temp file.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		java.io.File note = java.io.File.createTempFile("note", ".txt");
		java.nio.file.Files.write(note.toPath(), new byte[] {1, 2});
		Shadows.shadowOf(again).receiveResult(Shadows.shadowOf(again).getNextStartedActivity(), -1,
				new Intent().putExtra("INTENT_CHOOSE_FILE_KEY", note.getPath()).putExtra("INTENT_CHOOSE_FILE_NAME_KEY", "note.txt"));
		PhoneScreen.tap(again.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> again.isFinishing());
		// Row 0 is the only flow, because the first submit was refused before anything reached the
		// server.
		JSONObject flow = server.rows("flows").get(0);
		assertEquals(approver.getId(), flow.getString("cur_apr_uid"));
		assertEquals("2", flow.getJSONObject("item").getString("subtype"));
		assertEquals("看病", flow.getJSONObject("desc").getString("content"));
		assertEquals(1, flow.getJSONObject("desc").getJSONArray("attachments").size());
		// 53 is the result code the form sets when a submit succeeds; the same value is checked
		// after an approval in ApproveFlowTest.
		assertEquals(53, Shadows.shadowOf(again).getResultCode());
	}

	private FlowListActivity hub() {
		return Robolectric.buildActivity(FlowListActivity.class, new Intent(RuntimeEnvironment.getApplication(), FlowListActivity.class)).setup().get();
	}

	@Test
	public void settingsRowsNameTheTypes() throws Exception {
		ApprovalTestSupport.use(ApprovalTestSupport.signIn(server, "13800000014", "管理员", null));
		FlowListActivity hub = hub();
		// The title bar's right button on the hub opens the settings list.
		PhoneScreen.tap(hub.findViewById(R.id.groups_titlebar_right_btn));
		FlowListSettingActivity settings = Robolectric.buildActivity(FlowListSettingActivity.class,
				Shadows.shadowOf(hub).getNextStartedActivity()).setup().get();
		ArrayList<String> labels = new ArrayList<String>();
		// The ids are listed in the same order as the expected string, so a single assertion
		// checks all seven labels and their order.
		for (int id : new int[] {R.id.setting_leave_root, R.id.setting_overtime_root, R.id.setting_business_trip_root, R.id.setting_outwork_root,
				R.id.setting_reimbursement_root, R.id.setting_procurement_root, R.id.setting_custom_root}) {
			// Reads the first child of each row as its label. A row whose first child is not a
			// TextView would throw ClassCastException instead of failing the assertion.
			labels.add(((TextView) ((ViewGroup) settings.findViewById(id)).getChildAt(0)).getText().toString());
		}
		assertEquals("[请假, 工作, 出差, 外出, 报销, 采购, 自定义]", labels.toString());
	}

	/**
	 * Depth-first search that stops at the first TextView whose text contains the given text.
	 * EditText is a TextView, so typed values count too. For a null view or a non-group leaf
	 * without a match, both instanceof tests fail and the method returns false.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void customTypeTemplateIsAppliedAndFoundAgain() throws Exception {
		UserProfile manager = ApprovalTestSupport.signIn(server, "13800000013", "管理员", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000015", "审批人", manager);
		ApprovalTestSupport.use(manager);
		// Built without an intent; the custom row's click supplies the intent for the type setting
		// screen.
		FlowListSettingActivity settings = Robolectric.buildActivity(FlowListSettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_custom_root).performClick();
		FlowTypeSettingActivity setting = Robolectric.buildActivity(FlowTypeSettingActivity.class,
				Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
		((EditText) setting.findViewById(R.id.flow_setting_name_edit)).setText("用章申请");
		((EditText) setting.findViewById(R.id.flow_setting_field_edit)).setText("用途");
		// The field name typed just above becomes the template's first field, as the check on
		// "fields" at index 0 confirms.
		PhoneScreen.tap(setting.findViewById(R.id.flow_setting_field_add));
		GroupUser picked = new GroupUser();
		picked.setUser_id(approver.getId());
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		users.add(picked);
		PhoneScreen.tap(setting.findViewById(R.id.flow_setting_approver_root));
		Shadows.shadowOf(setting).receiveResult(Shadows.shadowOf(setting).getNextStartedActivity(), 52,
				new Intent().putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", users));
		PhoneScreen.tap(setting.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> setting.isFinishing());
		// The saved template's id is used below as the tag of its tile in the chooser.
		JSONObject template = server.rows("flow_templates").get(0);
		assertEquals("用途", template.getJSONArray("fields").getJSONObject(0).getString("name"));

		// Waits until the app config holds the new template, so the chooser built next can show a
		// tile tagged with that template's id.
		waitFor(() -> !com.jalvenix.base.AppConfigs.getFlowTemplates().isEmpty());
		FlowListActivity hub = hub();
		hub.findViewById(R.id.flow_list_bottom).performClick();
		FlowApplyActivity chooser = Robolectric.buildActivity(FlowApplyActivity.class, Shadows.shadowOf(hub).getNextStartedActivity()).setup().get();
		chooser.findViewById(R.id.flow_apply_root).findViewWithTag(template.getString("id")).performClick();
		CreateApplicationActivity form = Robolectric.buildActivity(CreateApplicationActivity.class,
				Shadows.shadowOf(chooser).getNextStartedActivity()).setup().get();
		// The template's approver comes preset on the form, and the approver row shows the display
		// name given at sign-in.
		waitFor(() -> !form.getApprovers().isEmpty());
		assertEquals("审批人", ((TextView) form.findViewById(R.id.application_approver_text)).getText().toString());
		// The first child of the page root holds the template's cells. Its first child is the
		// EditText for the "用途" field.
		ViewGroup cells = (ViewGroup) ((ViewGroup) form.findViewById(R.id.application_page_root)).getChildAt(0);
		((EditText) cells.getChildAt(0)).setText("合同盖章");
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> form.isFinishing());
		JSONObject flow = server.rows("flows").get(0);
		// Joins four columns with "|" so one assertion covers them all: type "8", the template id,
		// the template name and the current approver.
		assertEquals("8|" + template.getString("id") + "|用章申请|" + approver.getId(), flow.getString("flow_type") + "|"
				+ flow.getString("flow_tid") + "|" + flow.getString("flow_tname") + "|" + flow.getString("cur_apr_uid"));

		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class,
				new Intent().putExtra("INTENT_APPLICATION_ID_KEY", flow.getString("flow_id"))).setup().get();
		// The detail screen loads asynchronously, so the test waits until the typed value appears
		// anywhere under its root.
		waitFor(() -> shows(detail.findViewById(R.id.application_root), "合同盖章"));
		// Uses the application data fetched from the API. The form that editApplication starts is
		// then built from detail's next started intent and must show the saved value.
		ActivityNavigator.editApplication(detail, "8", flow.getString("flow_tid"), flow.getString("flow_tname"),
				ApiClient.getApplication(manager.getId(), manager.getToken(), flow.getString("flow_id")).getData());
		CreateApplicationActivity again = Robolectric.buildActivity(CreateApplicationActivity.class,
				Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		assertTrue(shows(again.findViewById(R.id.application_page_root), "合同盖章"));

		// Switches to the approver's session through the launcher sign-in, so the hub opened next
		// lists that approver's work.
		com.jalvenix.activity.home.HomeTestBase.signInFromTheLauncher("13800000015", "secret1");
		FlowListActivity toApprove = Robolectric.buildActivity(FlowListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowListActivity.class).putExtra("INTENT_APPLICATION_TAB_KEY", true)).setup().get();
		ViewPager pager = (ViewPager) toApprove.findViewById(R.id.flow_list_page);
		// Measures and lays out the pager on every poll. The approval list only shows up under the
		// pager once its pages have been laid out.
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			ListView l = (ListView) pager.findViewById(R.id.approval_list);
			return l != null && ApprovalTestSupport.rows(l) == 1;
		});
		ListView rows = (ListView) pager.findViewById(R.id.approval_list);
		// Position getHeaderViewsCount() is the first data row. Its title joins the applicant's
		// name with the template name.
		assertEquals("管理员的用章申请申请", ((TextView) rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows)
				.findViewById(R.id.flow_list_approval_title)).getText().toString());
	}
}
