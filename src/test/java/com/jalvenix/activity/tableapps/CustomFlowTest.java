/*
 * Tests a table app whose records pass through blocks of assigned users, against a local server
 * started per test. Setup registers a drafting user and a leader in one company and stores app
 * app1. createRecord saves a record through the API and returns either the new id or the server's
 * error message. The record has a draft block with a text field and a file field, then a leader
 * block and a final block. The screen tests build list, detail and edit activities from intents,
 * poll with waitFor while the main looper advances, and check both the screens and the server's
 * stored rows. The last test computes a sum field with no screen at all.
 */
package com.jalvenix.activity.tableapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.activity.CustomFlowEditActivity;
import com.jalvenix.activity.CustomFlowListActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ValueCalculator;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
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

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** A custom document flow's step taken from its list, and a sum that computes itself. */
@RunWith(RobolectricTestRunner.class)
public class CustomFlowTest {
	/**
	 * Started on a port chosen at start and stopped in stop, so each test gets a new server with
	 * empty tables.
	 */
	private GroupsServer server;
	/**
	 * Registered user who saves records and is assigned to the final block, block_gd.
	 */
	private UserProfile writer;
	/**
	 * Second registered user, assigned to the middle block, block_ld, with actions "1", "2" and
	 * "12".
	 */
	private UserProfile leader;

	@Before
	public void start() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		// Points the API client at the local server. stop clears the property again.
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		writer = ApiClient.register("13900000011", "拟稿人", "secret1", "", null).getData();
		OrganizationInfoContent company = ApiClient.createCompany(writer.getId(), writer.getToken(), "示例公司").getData();
		ApiClient.enterCompany(writer.getId(), writer.getToken(), company.getId());
		leader = ApiClient.register("13900000012", "领导", "secret1", "", null).getData();
		// The leader is not added as a member through the API, so the company id is written into
		// the leader's stored user row before enterCompany.
		server.table("users").get(leader.getId()).put("companies", JSON.parseArray("[\"" + company.getId() + "\"]"));
		ApiClient.enterCompany(leader.getId(), leader.getToken(), company.getId());
		// The app is inserted straight into the server's apps table under key app1, which
		// createRecord and every screen intent refer to.
		server.table("apps").put("app1", JSON.parseObject("{app_id:'app1',company_id:'" + company.getId() + "',name:'发文',type:'3'}"));
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty(ApiClient.BASE_URL_PROPERTY);
		// Leaves no current user and releases the data service, so the next test starts without
		// cached state.
		UserSession.setCurrentUser(null, true);
		DataService.getInstance().release();
	}

	/**
	 * Builds a block whose title equals its key. The actions are appended in the given order.
	 */
	private static ExcelAppApproverItem block(String key, String type, String userId, String... actions) {
		ExcelAppApproverItem block = new ExcelAppApproverItem();
		block.setExcel_key(key);
		block.setTitle(key);
		block.setExcel_user_type(type);
		block.setExcel_user_id(userId);
		for (String action : actions) block.getActions().add(action);
		return block;
	}

	/**
	 * Builds a field whose display name equals its key. This is why validation messages read with
	 * the key, as in "请填写item_2" for an empty item_2.
	 */
	private static ShenpiCustomItemContent field(String key, String type, String value) {
		ShenpiCustomItemContent item = new ShenpiCustomItemContent();
		item.setKey(key);
		item.setName(key);
		item.getValue().setType(type);
		item.getValue().setValue(value);
		return item;
	}

	/**
	 * Each pass advances the main looper's clock by 10 ms and sleeps 10 ms so background work can
	 * progress. After 2000 passes it fails with "timed out".
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private String createRecord(String text) {
		ArrayList<ExcelAppApproverItem> blocks = new ArrayList<ExcelAppApproverItem>();
		// Draft block of type "1" with no fixed user. Its text field item_2 must be filled, as the
		// empty-text call in the first test shows.
		ExcelAppApproverItem draft = block("block_ng", "1", "");
		draft.getExcel_content_list().add(field("item_2", "1", text));
		// File field item_3 of type "4", preloaded with one file entry that the detail screen must
		// list as "通知.pdf".
		ShenpiCustomItemContent files = field("item_3", "4", "");
		files.setIs_option("1");
		com.jalvenix.content.FileItemContent file = new com.jalvenix.content.FileItemContent();
		file.setFile_name("通知.pdf");
		file.setFile_url("/files/1");
		files.getValue().getFiles().add(file);
		draft.getExcel_content_list().add(files);
		blocks.add(draft);
		// The leader's block gets three actions. The detail test expects exactly three operate
		// buttons from them.
		blocks.add(block("block_ld", "2", leader.getId(), "1", "2", "12"));
		blocks.add(block("block_gd", "2", writer.getId(), "10"));
		com.jalvenix.content.ExcelDetailContent reply = ApiClient.saveAppApprovers(writer.getId(), writer.getToken(), "app1",
				JSON.toJSONString(blocks), "[]");
		// On status "1" the new record's id is returned, otherwise the server message, so a
		// refused save can be compared as text.
		return reply.getStatus().equals("1") ? reply.getData().getId() : reply.getMessage();
	}

	@Test
	public void leaderInstructsTheDocumentAndTheNextStepShows() throws Exception {
		String id = createRecord("关于年会的通知");
		assertEquals("请填写item_2", createRecord(""));
		UserSession.setCurrentUser(leader, true);
		// Opened as the leader with list type "2". The first data row is expected to be the record
		// created above.
		CustomFlowListActivity list = Robolectric.buildActivity(CustomFlowListActivity.class, new Intent()
				.putExtra("INTENT_EXCEL_APP_ID", "app1").putExtra("INTENT_EXCEL_LIST_TYPE", "2")).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.promotion_list);
		// The adapter counts header and footer rows too, so data has arrived only when its count
		// exceeds both together.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		// The row view is built from the adapter at the first data position and clicked directly.
		// Its click must start the detail screen for this record id.
		View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
		row.performClick();
		// Robolectric records the started intent instead of launching it. The detail screen is
		// then built from that intent.
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(id, open.getStringExtra("INTENT_EXCEL_ID"));

		CustomFlowDetailActivity detail = Robolectric.buildActivity(CustomFlowDetailActivity.class, open).setup().get();
		ViewGroup operate = (ViewGroup) detail.findViewById(R.id.operate_root);
		// The operate buttons are added after the record loads, so the test waits for the first
		// child.
		waitFor(() -> operate != null && operate.getChildCount() > 0);
		assertEquals("关于年会的通知", ((TextView) detail.findViewById(R.id.custom_flow_deatail)).getText().toString());
		assertEquals("批示", ((Button) operate.getChildAt(0)).getText().toString());
		// Three buttons, one for each action given to the leader block in createRecord.
		assertEquals(3, operate.getChildCount());
		ViewGroup fileRows = (ViewGroup) detail.findViewById(R.id.custom_flow_file_name_layout);
		assertEquals("通知.pdf", ((TextView) fileRows.getChildAt(0).findViewById(R.id.custom_flow_file_name)).getText().toString());
		// The first button starts an edit screen, which is built from the detail screen's next
		// started intent.
		operate.getChildAt(0).performClick();

		CustomFlowEditActivity edit = Robolectric.buildActivity(CustomFlowEditActivity.class,
				Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.edit)).setText("同意");
		edit.findViewById(R.id.btn_1).performClick();
		// The edit screen finishes once the submit has gone through.
		waitFor(edit::isFinishing);
		JSONObject record = server.table("excel_records").get(id);
		// After the leader acts, the record's current position moves to the final block, and the
		// typed remark is stored on the first step.
		assertEquals("block_gd", record.getString("curr_pos"));
		assertEquals("同意", record.getJSONArray("steps").getJSONObject(0).getString("remark"));
		// The edit screen also returns the changed record in its result intent, already at the new
		// position.
		ExcelAppModuleContent changed = (ExcelAppModuleContent) Shadows.shadowOf(edit).getResultIntent()
				.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		assertEquals("block_gd", changed.getCurr_pos());
	}

	@Test
	public void sentDocumentIsConfirmedAsRead() throws Exception {
		String id = createRecord("收文");
		UserSession.setCurrentUser(leader, true);
		// With both trailing JSON arrays empty the call returns this error. The next call puts the
		// writer's id in the first array.
		assertEquals("接收人和接收部门不能同时为空", ApiClient.requestSixValues(id, "block_ld", "12", "", "[]", "[]").getMessage());
		ApiClient.requestSixValues(id, "block_ld", "12", "", "[\"" + writer.getId() + "\"]", "[]");
		UserSession.setCurrentUser(writer, true);
		CustomFlowDetailActivity detail = Robolectric.buildActivity(CustomFlowDetailActivity.class, new Intent()
				.putExtra("INTENT_EXCEL_APP_ID", "app1").putExtra("INTENT_EXCEL_ID", id)).setup().get();
		// The handle button only appears once the record has loaded.
		waitFor(() -> detail.findViewById(R.id.handle_btn) != null);
		detail.findViewById(R.id.handle_btn).performClick();
		waitFor(detail::isFinishing);
		// Handling the record as the writer adds the writer's id to read_uids and ends the screen
		// with result code 63.
		assertTrue(server.table("excel_records").get(id).getJSONArray("read_uids").contains(writer.getId()));
		assertEquals(63, Shadows.shadowOf(detail).getResultCode());
	}

	@Test
	public void tappedVoiceFileIsFetchedToPlay() throws Exception {
		String id = createRecord("语音通知");
		// Stores three bytes under "memo" on the server, served from /blob/memo on the same port.
		server.putBlob("memo", new byte[] {1, 2, 3});
		String url = "http://127.0.0.1:" + server.getPort() + "/blob/memo";
		// Adds a second file entry with type "2" to the stored record. It goes into the draft
		// block's item_3 field, at index 1 of its content list, so the detail screen shows two
		// file rows.
		server.table("excel_records").get(id).getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list")
				.getJSONObject(1).getJSONObject("value").getJSONArray("files")
				.add(JSON.parseObject("{file_name:'留言.amr',file_url:'" + url + "',type:'2'}"));
		UserSession.setCurrentUser(writer, true);
		CustomFlowDetailActivity detail = Robolectric.buildActivity(CustomFlowDetailActivity.class, new Intent()
				.putExtra("INTENT_EXCEL_APP_ID", "app1").putExtra("INTENT_EXCEL_ID", id)).setup().get();
		ViewGroup fileRows = (ViewGroup) detail.findViewById(R.id.custom_flow_file_name_layout);
		waitFor(() -> fileRows.getChildCount() == 2);
		PhoneScreen.tap(fileRows.getChildAt(1).findViewById(R.id.custom_flow_file_name));
		// Tapping the second file row must fetch it into the cache path that UiUtils derives from
		// the URL. Only the file's existence is checked.
		waitFor(() -> new File(UiUtils.getVoiceCachePath(url)).exists());
	}

	@Test
	public void subTableRowIsShown() {
		// A sub-table row with text field item_10 and number field item_11. It is passed to the
		// screen as row 0 of field item_9, with editing allowed.
		ExcelAppApproverItem row = block("row", "", "");
		row.getExcel_content_list().add(field("item_10", "1", "笔记本"));
		row.getExcel_content_list().add(field("item_11", "2", "12.5"));
		com.jalvenix.activity.CustomFlowArrayDetailActivity screen = Robolectric.buildActivity(
				com.jalvenix.activity.CustomFlowArrayDetailActivity.class, new Intent().putExtra("INTENT_EXCEL_APP_ID", "app1")
				.putExtra("INTENT_EXCEL_ITEM_CONTENT", row).putExtra("INTENT_EXCEL_ITEM_INDEX", 0)
				.putExtra("INTENT_EXCEL_ITEM_KEY", "item_9").putExtra("INTENT_EXCEL_CAN_EDIT", true)).setup().get();
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.content_root);
		// One child view for each of the row's two fields.
		assertEquals(2, rows.getChildCount());
		screen.findViewById(R.id.edit_btn).performClick();
		com.jalvenix.activity.CustomFlowArrayEditActivity edit = Robolectric.buildActivity(
				com.jalvenix.activity.CustomFlowArrayEditActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
		ViewGroup fields = (ViewGroup) edit.findViewById(R.id.content_root);
		((EditText) ((ViewGroup) fields.getChildAt(0)).getChildAt(1)).setText("");
		edit.findViewById(R.id.next_btn).performClick();
		assertEquals("请填写item_10", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((EditText) ((ViewGroup) fields.getChildAt(0)).getChildAt(1)).setText("显示器");
		edit.findViewById(R.id.next_btn).performClick();
		// After a valid press the result is RESULT_OK and carries the edited row and a true
		// INTENT_EXCEL_ITEM_CREATE_KEY.
		Intent saved = Shadows.shadowOf(edit).getResultIntent();
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
		assertTrue(saved.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false));
		assertEquals("显示器", ((ExcelAppApproverItem) saved.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT"))
				.findItem("item_10").getValue().getValue());
	}

	@Test
	public void sumFieldAddsTheSubTableColumn() {
		// Sub-table field item_9 of type "26", filled below with three rows whose item_11 values
		// are 12.5, 7.5 and empty.
		ShenpiCustomItemContent table = field("item_9", "26", "");
		table.getValue().setTable(new ArrayList<ExcelAppApproverItem>());
		for (String price : new String[] {"12.5", "7.5", ""}) {
			ExcelAppApproverItem row = block("row", "", "");
			row.getExcel_content_list().add(field("item_11", "2", price));
			table.getValue().getTable().add(row);
		}
		ShenpiCustomItemContent total = field("item_12", "2", "");
		ExcelAppModuleContent.ApproverReferenceContent logic = new ExcelAppModuleContent.ApproverReferenceContent();
		// The logic names the table field and then the column to add: item_9, then item_11.
		logic.setLogic("sum.table.items:item_9.item_11");
		total.setValue_ref4logic(logic);
		ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		items.add(table);
		items.add(total);
		// The total field must report itself as auto-computed before it is calculated.
		assertTrue(total.isAutoComputeValue());
		new ValueCalculator().calculate(total, items);
		// 12.5 + 7.5 with the empty cell adding nothing gives 20, written without a decimal part.
		assertEquals("20", total.getValue().getValue());
	}
}
