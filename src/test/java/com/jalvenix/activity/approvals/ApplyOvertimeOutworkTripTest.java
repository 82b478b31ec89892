/*
 * Robolectric tests for the overtime, field-work, trip and reimbursement forms against a
 * GroupsServer started before each test and stopped after it. The approver for each flow type is
 * saved through ApiClient.saveFlowSetting, or the flow is created with a raw "flow/create" post.
 * open then builds the form and waits until it has loaded its approvers. Tests fill rows through
 * ApplicationSettingItemView, submit with the title bar button, and check the form's toasts, what
 * it shows, or the server's "flows" rows.
 */
package com.jalvenix.activity.approvals;

import com.jalvenix.activity.PhoneScreen;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.CreateApplicationActivity;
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

import server.GroupsServer;

/** The overtime, field work and trip forms refuse an empty first field, then submit; the reimbursement form totals the sum typed and edits one whose items have no type. */
@RunWith(RobolectricTestRunner.class)
public class ApplyOvertimeOutworkTripTest {
	/**
	 * Replaced per test, so the count of 3 flows in overtimeOutworkAndTrip covers only that test's
	 * submits.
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
	public void overtimeOutworkAndTrip() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000051", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000052", "审批人", applicant);
		// Each entry holds the flow type, the toast expected for an empty first field, the value
		// typed, and the item key that stores that value on the server.
		String[][] forms = {{"2", "请输入时长", "3", "duration"}, {"4", "请输目的地", "客户公司", "dstloc"}};
		// Type "3" gets an approver here as well, because the trip form opened later through open
		// waits for approvers too.
		for (String type : new String[] {"2", "3", "4"}) {
			ApiClient.saveFlowSetting(applicant.getId(), applicant.getToken(), type, "[\"" + approver.getId() + "\"]");
		}
		ApprovalTestSupport.use(applicant);
		for (String[] type : forms) {
			// The first submit is made with nothing filled, to check the type-specific toast.
			CreateApplicationActivity form = open(type[0]);
			PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
			assertEquals(type[1], ShadowToast.getTextOfLatestToast());
			((ApplicationSettingItemView) form.findViewById(R.id.setting_days)).setTextContent(type[2]);
			for (int id : new int[]{R.id.setting_start_date, R.id.setting_end_date}) {
				PhoneScreen.tap(form.findViewById(id));
				AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
				// Moves the end date's year up by one, so the end lies one year past the date the
				// end picker opened with.
				if (id == R.id.setting_end_date) {
					NumberPicker year = findYear(picker);
					year.setValue(year.getValue() + 1);
				}
				picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			}
			PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
			// Finishing marks an accepted submit; the next form type is opened only after that.
			waitFor(form::isFinishing);
		}
		CreateApplicationActivity trip = open("3");
		PhoneScreen.tap(trip.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请选择出发时间", ShadowToast.getTextOfLatestToast());
		// Pairs map to rows through i / 2 and to the cell through i % 2. For example, i = 3 gives
		// the travel-end row, cell setting_2, value "上海", which the server stores as "backloc". i
		// = 5 puts "天津" into the place row, and it becomes dsts[0].name.
		String[] values = {"2026-12-20", "北京", "2026-12-22", "上海", "2026-12-21", "天津"};
		int[] rows = {R.id.setting_travel_start, R.id.setting_travel_end, R.id.setting_travel_place_root};
		for (int i = 0; i < 6; i++) {
			((ApplicationSettingItemView) trip.findViewById(rows[i / 2]).findViewById(i % 2 == 0 ? R.id.setting_1 : R.id.setting_2))
					.setTextContent(values[i]);
		}
		PhoneScreen.tap(trip.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(trip::isFinishing);
		// Two flows come from the loop (types "2" and "4") and one from the trip.
		assertEquals(3, server.rows("flows").size());
		for (JSONObject flow : server.rows("flows")) {
			if (flow.getString("flow_type").equals("3")) {
				assertEquals("上海", flow.getJSONObject("item").getString("backloc"));
				assertEquals("天津", flow.getJSONObject("item").getJSONArray("dsts").getJSONObject(0).getString("name"));
				continue;
			}
			// Rows other than the trip are matched back to their forms entry by flow type.
			String[] type = flow.getString("flow_type").equals("2") ? forms[0] : forms[1];
			assertEquals(type[2], flow.getJSONObject("item").getString(type[3]));
			assertEquals(approver.getId(), flow.getString("cur_apr_uid"));
		}
	}

	@Test
	public void reimbursementFormTotalsTheSum() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000053", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000054", "审批人", applicant);
		ApiClient.saveFlowSetting(applicant.getId(), applicant.getToken(), "5", "[\"" + approver.getId() + "\"]");
		ApprovalTestSupport.use(applicant);
		CreateApplicationActivity form = open("5");
		((ApplicationSettingItemView) form.findViewById(R.id.setting_2)).setTextContent("12.5");
		// Typing "12.5" as the item sum gives a total shown as "12.50", with two decimals.
		assertEquals("12.50", PhoneScreen.shown((ApplicationSettingItemView) form.findViewById(R.id.setting_total)).getTextContent());
	}

	@Test
	public void reimbursementWithoutTypeIsEdited() throws Exception {
		UserProfile applicant = ApprovalTestSupport.signIn(server, "13800000055", "申请人", null);
		UserProfile approver = ApprovalTestSupport.signIn(server, "13800000056", "审批人", applicant);
		// Created with a raw post whose items carry only sum and usage, with no type key. This is
		// the data the form must still be able to open.
		ApiClient.post("flow/create", com.jalvenix.content.BaseContent.class, "uid", applicant.getId(), "token", applicant.getToken(), "flow_type", "5",
				"approvers", "[\"" + approver.getId() + "\"]", "items", "[{\"sum\":\"10\",\"usage\":\"车费\"},{\"sum\":\"20\",\"usage\":\"饭费\"}]");
		ApprovalTestSupport.use(applicant);
		CreateApplicationActivity form = Robolectric.buildActivity(CreateApplicationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CreateApplicationActivity.class).putExtra("INTENT_FLOW_TYPE_KEY", "5").putExtra("INTENT_APPLICATION_CONTENT_KEY",
				ApiClient.getApplication(applicant.getId(), applicant.getToken(), server.rows("flows").get(0).getString("flow_id")).getData())).setup().get();
		// The first item's sum "10" fills setting_2 when the form is opened with the fetched
		// application content.
		assertEquals("10", PhoneScreen.shown((ApplicationSettingItemView) form.findViewById(R.id.setting_2)).getTextContent());
	}

	/**
	 * Builds the form straight from its type extra. It returns only once approvers have loaded, so
	 * a later missing-field toast cannot be the approver toast.
	 */
	private static CreateApplicationActivity open(String flowType) throws Exception {
		CreateApplicationActivity form = Robolectric.buildActivity(CreateApplicationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateApplicationActivity.class).putExtra("INTENT_FLOW_TYPE_KEY", flowType))
				.setup().get();
		waitFor(() -> !form.getApprovers().isEmpty());
		return form;
	}

	/** The first wheel (the year) of the date picker the dialog shows. */
	private static NumberPicker findYear(AlertDialog dialog) {
		// Breadth-first walk from the dialog's decor view that returns the first NumberPicker
		// reached, the one nearest the root. It returns null when there is none, and the caller
		// then throws on setValue.
		java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
		views.add(dialog.getWindow().getDecorView());
		while (!views.isEmpty()) {
			android.view.View view = views.poll();
			if (view instanceof NumberPicker) {
				return (NumberPicker) view;
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return null;
	}
}
