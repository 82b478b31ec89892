/*
 * Drives the customer detail screen against a server holding one customer owned by the signed-in
 * user, plus one visit record, all set up in start. Each test taps a part of the screen and
 * answers the dialog that opens, or builds the next screen from the intent the detail started. It
 * then checks both the server's tables and the text on screen. Results from child screens are
 * handed back by hand with receiveResult, since Robolectric does not run a started activity on its
 * own.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.R;
import com.jalvenix.activity.AddConfigAppActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.UserProfile;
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

/** The customer detail: counts, status with a remark, comment, unfollow; its bound table apps. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailTest {
	/**
	 * Started fresh before each test and stopped after it, so tables never carry over from one
	 * test to the next.
	 */
	private GroupsServer server;
	private UserProfile me;
	private String id;
	private CrmCustomerDetailActivity detail;

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
		me = CrmTestSupport.signIn(server, "13700000071", "张三", null);
		// The server assigns the customer id, which is read from the first row of the response; it
		// is then both the intent extra and the key into crm_customers.
		id = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]")
				.getData().get(0).getId();
		// One record is submitted so that the record count on the screen can read "1"; start waits
		// for that text, so every test begins after the detail has loaded its data.
		ApiClient.submitRecord(me.getId(), me.getToken(), "", id, "拜访", "[]", "", "", "");
		CrmTestSupport.use(me);
		detail = Robolectric.buildActivity(CrmCustomerDetailActivity.class, new Intent().putExtra("INTENT_CUSTOMER_ID_KEY", id))
				.setup().get();
		assertEquals("王五", ((TextView) detail.findViewById(R.id.customer_name)).getText().toString());
		waitFor(() -> "1".equals(((TextView) detail.findViewById(R.id.customer_record_text)).getText().toString()));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void statusWithRemarkAndComment() throws Exception {
		PhoneScreen.tap(detail.findViewById(R.id.customer_state_root));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 of the status menu is the entry that opens the remark dialog and leads to the
		// status checked below; reordering the menu shifts this index.
		Shadows.shadowOf(menu).clickOnItem(2);
		// The click opens a second dialog, which is now the latest one; it is the remark editor.
		AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) remark.findViewById(R.id.dialog_edit)).setText("签了合同");
		remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three separate waits: the status stored on the server, the status shown on screen, and
		// the remark saved as the content of a record.
		waitFor(() -> "已成交".equals(server.table("crm_customers").get(id).getString("status_str")));
		waitFor(() -> "已成交".equals(((TextView) detail.findViewById(R.id.customer_state_text)).getText().toString()));
		waitFor(() -> server.rows("crm_records").stream().anyMatch(r -> "签了合同".equals(r.getString("content"))));

		PhoneScreen.tap(detail.findViewById(R.id.customer_discuss_btn));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("跟进中");
		PhoneScreen.tap(detail.findViewById(R.id.comment_send_btn));
		waitFor(() -> server.rows("comments").size() == 1);
		// The comment's identify_id is "customer_" followed by the customer id, which ties it to
		// this customer.
		assertEquals("customer_" + id, server.rows("comments").get(0).getString("identify_id"));
	}

	@Test
	public void followerUnfollows() throws Exception {
		UserProfile other = CrmTestSupport.signIn(server, "13700000072", "李四", me);
		// Sending the existing id with a follower_uids field makes the second user the customer's
		// only follower.
		ApiClient.createCustomer(me.getId(), me.getToken(), id, java.util.Collections.singletonList(
				new org.apache.http.message.BasicNameValuePair("follower_uids", "[\"" + other.getId() + "\"]")));
		CrmTestSupport.use(other);
		CrmCustomerDetailActivity followed = Robolectric.buildActivity(CrmCustomerDetailActivity.class,
				new Intent().putExtra("INTENT_CUSTOMER_ID_KEY", id)).setup().get();
		PhoneScreen.tap(followed.findViewById(R.id.customer_watcher_root));
		// First item of the follower menu, then the positive button of the confirmation dialog
		// that follows it.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> followed.isFinishing());
		// Once the screen has finished, the server's follower list must be empty.
		assertEquals(0, server.table("crm_customers").get(id).getJSONArray("follower_uids").size());
	}

	@Test
	public void bindsTableApps() throws Exception {
		// An app row of type '3' in the user's company is put straight into the apps table, so the
		// picker has exactly one choice.
		server.table("apps").put("app1", JSON.parseObject("{app_id:'app1',company_id:'" + me.getCom_info().getId() + "',name:'合同',type:'3'}"));
		PhoneScreen.tap(detail.findViewById(R.id.customer_config_app_root));
		// This intent is both the input of AddConfigAppActivity and the request that receiveResult
		// matches further down.
		Intent open = next(detail);
		AddConfigAppActivity apps = Robolectric.buildActivity(AddConfigAppActivity.class, open).setup().get();
		PhoneScreen.tap(apps.findViewById(R.id.groups_titlebar_right_btn));
		// Waits for a dialog that has a list view, not just any dialog, because the row choice is
		// made on its list.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = pick.getListView();
		// The adapter's first row view is clicked to check item 0 before the positive button
		// confirms the choice.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Shadows.shadowOf(apps).getResultCode() == AddConfigAppActivity.RESULT_CONFIG_APP);
		assertEquals(1, server.table("crm_customers").get(id).getJSONArray("table_apps").size());
		assertEquals(1, CrmTestSupport.rows((ListView) apps.findViewById(R.id.config_app_list)));

		// Passing the picker's result back makes the detail show a bound-app count of 1.
		Shadows.shadowOf(detail).receiveResult(open, AddConfigAppActivity.RESULT_CONFIG_APP, Shadows.shadowOf(apps).getResultIntent());
		assertEquals("1", ((TextView) detail.findViewById(R.id.customer_config_app_text)).getText().toString());
	}

	@Test
	public void fullInfoLeadsToTheEditor() throws Exception {
		PhoneScreen.tap(detail.findViewById(R.id.customer_info_root));
		CrmCustomerInfoActivity info = Robolectric.buildActivity(CrmCustomerInfoActivity.class, next(detail)).setup().get();
		android.view.ViewGroup rows = (android.view.ViewGroup) info.findViewById(R.id.info_root);
		assertEquals("王五", ((TextView) rows.getChildAt(0).findViewById(R.id.contact_text)).getText().toString());
		// The first info row shows the customer name, and the last row carries the label checked
		// here.
		assertEquals("备注", PhoneScreen.shown((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.contact_name)).getText().toString());
		PhoneScreen.tap(info.findViewById(R.id.groups_titlebar_right_btn));
		Intent edit = next(info);
		// The info screen's title bar button opens the create-customer screen, carrying the same
		// customer id.
		assertEquals(CrmCreateCustomerActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
	}
}
