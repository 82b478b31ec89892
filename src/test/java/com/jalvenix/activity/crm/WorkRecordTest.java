/*
 * Exercises the work-record screens under Robolectric against a GroupsServer that is restarted for
 * each test. Records are either created through the create screen, with a place and a photo fed
 * back as activity results, or seeded with ApiClient.submitRecord. They are then read back through
 * the list and detail screens and checked against the crm_records and comments tables. The helper
 * list builds a list screen for a type and an id, and records counts that screen's record rows
 * while ignoring any other adapter items.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatra.groups.R;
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
import org.robolectric.shadows.ShadowToast;

import server.GroupsServer;

/** Work records: create (text, photo, place), the lists, the detail (like, comment, delete). */
@RunWith(RobolectricTestRunner.class)
public class WorkRecordTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void createWithPhotoAndPlace() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000063", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		CrmTestSupport.use(me);
		// The customer id passed in the intent must reappear as customer_id on the stored row
		// checked below.
		CrmCreateWorkRecordActivity create = Robolectric.buildActivity(CrmCreateWorkRecordActivity.class,
				new Intent().putExtra("INTENT_CUSTOMER_ID_KEY", customer)).setup().get();
		PhoneScreen.tap(create.findViewById(R.id.record_location_btn));
		Intent place = CrmTestSupport.next(create);
		assertEquals("com.jalvenix.activity.AddLocationActivity", place.getComponent().getClassName());
		// -1 is Activity.RESULT_OK. Latitude, longitude and the place name come back as strings,
		// and loc_name on the stored row must equal the name given here.
		Shadows.shadowOf(create).receiveResult(place, -1, new Intent().putExtra("INTENT_LOCATION_LAT_KEY", "39.9")
				.putExtra("INTENT_LOCATION_LONG_KEY", "116.3").putExtra("INTENT_LOCATION_NAME_KEY", "公司"));
		PhoneScreen.tap(create.findViewById(R.id.record_pic_btn));
		// The dialog item at index 1 starts a screen whose result carries key_photos, a list of
		// file paths. The temp file gets three bytes so there is content to upload, and the stored
		// row must then hold exactly one file id.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		java.io.File photo = java.io.File.createTempFile("visit", ".jpg");
		java.nio.file.Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		Shadows.shadowOf(create).receiveResult(CrmTestSupport.next(create), -1,
				new Intent().putExtra("key_photos", new java.util.ArrayList<String>(java.util.List.of(photo.getPath()))));

		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		// With no text, saving is refused with a toast even though a place and a photo are already
		// set.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.record_edit_text)).setText("拜访了客户");
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> create.isFinishing());
		// The table is fresh for this test and only this one record was saved, so row 0 is that
		// record.
		com.alibaba.fastjson.JSONObject record = server.rows("crm_records").get(0);
		assertEquals(customer, record.getString("customer_id"));
		assertEquals("公司", record.getString("loc_name"));
		assertEquals(1, record.getJSONArray("file_ids").size());
		// Its detail names the customer (not 个人) and opens the customer.
		CrmWorkRecordDetailActivity detail = Robolectric.buildActivity(CrmWorkRecordDetailActivity.class,
				new Intent().putExtra("INTENT_RECORD_ID_KEY", record.getString("id"))).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.record_content)).getText().toString().contains("拜访了客户"));
		assertEquals("王五", PhoneScreen.shown((TextView) detail.findViewById(R.id.record_customer_text)).getText().toString());
		// Tapping the customer block must start a screen carrying the same customer id.
		PhoneScreen.tap(detail.findViewById(R.id.record_customer_root));
		assertEquals(customer, CrmTestSupport.next(detail).getStringExtra("INTENT_CUSTOMER_ID_KEY"));
	}

	@Test
	public void listsByCustomerUserGroupAndAll() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000064", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]")
				.getData().get(0).getId();
		// Two records by the same user: one tied to the customer with an empty group, and one tied
		// to group g1 with no customer.
		ApiClient.submitRecord(me.getId(), me.getToken(), "", customer, "一", "[]", "", "", "");
		ApiClient.submitRecord(me.getId(), me.getToken(), "g1", "", "二", "[]", "", "", "");
		CrmTestSupport.use(me);
		// By the ids passed, type 0 lists by customer, 1 by user, 2 by group and 3 lists all. The
		// expected counts are customer 1, all 2, user 2 and group 1.
		CrmWorkRecordListActivity byCustomer = list(0, customer);
		waitFor(() -> records(byCustomer) == 1);
		// From a customer's list, the title-bar button starts the create screen already carrying
		// that customer id.
		PhoneScreen.tap(byCustomer.findViewById(R.id.groups_titlebar_right_btn));
		Intent create = CrmTestSupport.next(byCustomer);
		assertEquals("com.jalvenix.activity.crm.CrmCreateWorkRecordActivity", create.getComponent().getClassName());
		assertEquals(customer, create.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
		CrmWorkRecordListActivity all = list(3, "");
		waitFor(() -> records(all) == 2);
		CrmWorkRecordListActivity byUser = list(1, me.getId());
		CrmWorkRecordListActivity byGroup = list(2, "g1");
		waitFor(() -> records(byUser) == 2 && records(byGroup) == 1);
	}

	/**
	 * Builds and sets up a list screen, with type under INTENT_RECORD_LIST_TYPE_KEY and id under
	 * INTENT_RECORD_LIST_ID_KEY.
	 */
	private static CrmWorkRecordListActivity list(int type, String id) {
		return Robolectric.buildActivity(CrmWorkRecordListActivity.class, new Intent().putExtra("INTENT_RECORD_LIST_TYPE_KEY", type)
				.putExtra("INTENT_RECORD_LIST_ID_KEY", id)).setup().get();
	}

	/**
	 * Counts only WorkRecordItemContent items, so other adapter items do not inflate the count. A
	 * null adapter, as before loading, counts as 0.
	 */
	private static int records(CrmWorkRecordListActivity screen) {
		android.widget.Adapter adapter = ((android.widget.ListView) screen.findViewById(R.id.record_list)).getAdapter();
		int count = 0;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			count += adapter.getItem(i) instanceof com.jalvenix.content.WorkRecordListContent.WorkRecordItemContent ? 1 : 0;
		}
		return count;
	}

	@Test
	public void likeCommentDelete() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000061", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		String id = ApiClient.submitRecord(me.getId(), me.getToken(), "", customer, "拜访了客户", "[]", "公司", "116.3", "39.9").getData().getId();
		CrmTestSupport.use(me);
		CrmWorkRecordDetailActivity detail = Robolectric.buildActivity(CrmWorkRecordDetailActivity.class,
				new Intent().putExtra("INTENT_RECORD_ID_KEY", id)).setup().get();
		TextView content = (TextView) detail.findViewById(R.id.record_content);
		waitFor(() -> content.getText().toString().contains("拜访了客户"));
		// Liking must add the user to evaluations on the server and also change the like text so
		// that it ends with the liked suffix; both are polled together.
		PhoneScreen.tap(detail.findViewById(R.id.record_zan_btn));
		waitFor(() -> server.table("crm_records").get(id).getJSONArray("evaluations").contains(me.getId())
				&& ((TextView) detail.findViewById(R.id.record_zan_user_text)).getText().toString().endsWith("点了赞"));

		PhoneScreen.tap(detail.findViewById(R.id.record_comment_btn));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("不错");
		PhoneScreen.tap(detail.findViewById(R.id.comment_send_btn));
		// The comment's identify_id is the record id with the prefix workrecord_, which ties the
		// comment to this record.
		waitFor(() -> server.rows("comments").size() == 1);
		assertEquals("workrecord_" + id, server.rows("comments").get(0).getString("identify_id"));
		PhoneScreen.tap(detail.findViewById(R.id.comment_close_btn));

		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		CrmTestSupport.pickMenu("删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> detail.isFinishing());
		// After the delete, the finished detail must report result code 57 to its caller, and the
		// record table must be empty.
		assertEquals(57, Shadows.shadowOf(detail).getResultCode());
		assertEquals(0, server.rows("crm_records").size());
	}

	@Test
	public void commentCountReachesTheList() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000065", "张三", null);
		ApiClient.submitRecord(me.getId(), me.getToken(), "", "", "拜访了客户", "[]", "", "", "");
		CrmTestSupport.use(me);
		CrmWorkRecordListActivity all = list(3, "");
		waitFor(() -> records(all) == 1);
		android.widget.ListView rows = (android.widget.ListView) all.findViewById(R.id.record_list);
		TextView counts = PhoneScreen.shown((TextView) rows.findViewById(R.id.record_zan_user_text));
		// A new record shows zero likes and zero comments in the row's count text.
		assertEquals("0赞 0评论", counts.getText().toString());
		android.view.View row = counts;
		// Climbs from the count text until it reaches the view whose parent is the ListView, which
		// is the row to tap.
		while (row.getParent() != rows) {
			row = (android.view.View) row.getParent();
		}
		PhoneScreen.tap(row);
		Intent open = CrmTestSupport.next(all);
		CrmWorkRecordDetailActivity detail = Robolectric.buildActivity(CrmWorkRecordDetailActivity.class, open).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.record_content)).getText().toString().contains("拜访了客户"));
		PhoneScreen.tap(detail.findViewById(R.id.record_comment_btn));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("不错");
		PhoneScreen.tap(detail.findViewById(R.id.comment_send_btn));
		EditText edit = (EditText) detail.findViewById(R.id.comment_edit);
		// The comment box is emptied once sending completes, so an empty box marks the send as
		// done.
		waitFor(() -> edit.getText().length() == 0);
		PhoneScreen.tap(detail.findViewById(R.id.comment_close_btn));
		assertEquals("1", ((TextView) detail.findViewById(R.id.record_comment_num_text)).getText().toString());
		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_left_btn));
		// Back closes the detail; its result code and intent are passed to the list by hand, and
		// the row must then show one comment.
		Shadows.shadowOf(all).receiveResult(open, Shadows.shadowOf(detail).getResultCode(), Shadows.shadowOf(detail).getResultIntent());
		assertEquals("0赞 1评论", ((TextView) PhoneScreen.shown(rows).findViewById(R.id.record_zan_user_text)).getText().toString());
	}
}
