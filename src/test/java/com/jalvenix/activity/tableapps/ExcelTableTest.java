/*
 * Tests a table app's records screen and record forms against a local server. The server is seeded
 * with app app2, whose single block holds name, quantity, date, option, person, file, sub-table
 * and sum fields. The views, texts and cell helpers search the whole view tree by id. The row and
 * edit helpers find a form row by the field stored in its tag. The open helper chains screens: it
 * builds the child activity from the parent's last started intent, lets the test act on it, then
 * hands its result intent back with a result code the caller picks. The tests cover sorting,
 * searching, filtering and paging; creating a record with a sub-table row and a sum; a special
 * table field; editing and deleting; and picking followers and a related project.
 */
package com.jalvenix.activity.tableapps;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.CreateExcelActivity;
import com.jalvenix.activity.CustomFlowArrayEditActivity;
import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.activity.ExcelFilterActivity;
import com.jalvenix.activity.ExcelOptionPickerActivity;
import com.jalvenix.activity.ExcelTableActivity;
import com.jalvenix.activity.UserPickerActivity;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** A table app's records table, a new record, an edit and a delete. */
@RunWith(RobolectricTestRunner.class)
public class ExcelTableTest {
	/**
	 * Started on a port chosen at start, so every test gets fresh tables.
	 */
	private GroupsServer server;
	/**
	 * Registered user who creates the company, owns app2's records and stays the session user in
	 * every test.
	 */
	private UserProfile user;

	@Before
	public void start() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		user = ApiClient.register("13900000021", "采购员", "secret1", "", null).getData();
		OrganizationInfoContent company = ApiClient.createCompany(user.getId(), user.getToken(), "示例公司").getData();
		ApiClient.enterCompany(user.getId(), user.getToken(), company.getId());
		// The company is set on the profile before the profile becomes the session user at the end
		// of setup.
		user.setLoginCom_info(company);
		// Shared prefix of the optional fields. It opens the value object and its type, and each
		// field closes both, so item_2 becomes {...,is_option:'1',value:{type:'2'}}.
		String optional = "is_option:'1',value:{type:'";
		// app2 is written straight into the server table with a default config whose be_changed is
		// '0'. It has one block whose field types run 1, 2, 5, 7, 12, 4, 26 and 2. The last field,
		// item_12, sums column item_11 of the item_9 sub-table.
		server.table("apps").put("app2", JSON.parseObject("{app_id:'app2',show_id:'app2',company_id:'" + company.getId()
				+ "',name:'采购',type:'3',show_add_btn:'1',config_init:{name:'默认',be_changed:'0'},excel_app:{user_list:["
				+ "{excel_key:'block_1',excel_user_type:'1',excel_content_list:[" + field("item_1", "名称", "1", "")
				+ ",{key:'item_2',name:'数量',show_in_table:'1'," + optional + "2'}},{key:'item_3',name:'日期'," + optional + "5'}}"
				+ ",{key:'item_4',name:'颜色'," + optional + "7',options:['红','蓝']}},{key:'item_5',name:'负责人'," + optional + "12'}}"
				+ ",{key:'item_6',name:'附件'," + optional + "4'}},{key:'item_9',name:'明细',is_option:'1',value:{type:'26',table_tpl:"
				+ "{excel_key:'row',excel_content_list:[{key:'item_11',name:'单价',value:{type:'2'}}]}}}"
				+ ",{key:'item_12',name:'合计',value_ref4logic:{logic:'sum.table.items:item_9.item_11'}," + optional + "2'}}]}]}}"));
		UserSession.setCurrentUser(user, true);
		// The organization and app config are loaded into the data service after the session user
		// is set and before any screen is built.
		DataService.getInstance().reloadOrganization();
		DataService.getInstance().saveApplicationConfig(ApiClient.getAppConfig(""));
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty(ApiClient.BASE_URL_PROPERTY);
		UserSession.setCurrentUser(null, true);
		DataService.getInstance().release();
	}

	/**
	 * Builds a field shown in the table as a JSON string with unquoted keys, which the fastjson
	 * parse calls here accept. For example, key item_1, name 名称, type "1" and value "x" give
	 * {key:'item_1',name:'名称',show_in_table:'1',value:{type:'1',value:'x'}}.
	 */
	static String field(String key, String name, String type, String value) {
		return "{key:'" + key + "',name:'" + name + "',show_in_table:'1',value:{type:'" + type + "',value:'" + value + "'}}";
	}

	/**
	 * Saves a record holding only a name and a quantity through the API. The reply is not checked.
	 */
	private void createRecord(String name, String count) {
		ApiClient.saveAppApprovers(user.getId(), user.getToken(), "app2", "[{excel_key:'block_1',excel_user_type:'1',"
				+ "excel_content_list:[" + field("item_1", "名称", "1", name) + "," + field("item_2", "数量", "2", count) + "]}]", "[]");
	}

	/**
	 * Up to 2000 passes, each advancing the main looper's clock by 10 ms and sleeping 10 ms. The
	 * condition is checked first, so a true condition returns at once.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The texts of the views with this id under root, in layout order. */
	static List<TextView> views(View root, int id) {
		// Depth-first with each view before its children, so the order follows the child order of
		// every group. Matching views that are not TextViews are skipped.
		List<TextView> found = new ArrayList<TextView>();
		if (root.getId() == id && root instanceof TextView) found.add((TextView) root);
		// The ViewGroup test sits in the loop condition, so a leaf view ends the loop before any
		// cast.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), id));
		}
		return found;
	}

	static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, id)) texts.add(view.getText().toString());
		return texts;
	}

	/**
	 * The index counts body cells across all rows in layout order. An index out of range gives an
	 * empty string, so a wait on a cell keeps polling instead of throwing.
	 */
	static String cell(View grid, int index) {
		List<String> texts = texts(grid, R.id.excel_body_content);
		return index < texts.size() ? texts.get(index) : "";
	}

	@Test
	public void recordsTableSortsSearchesFiltersAndPages() throws Exception {
		// Twenty-one records whose names end in 1 to 21, each with a quantity equal to that
		// number.
		for (int i = 1; i <= 21; i++) createRecord("物品" + i, "" + i);
		ExcelTableActivity table = Robolectric.buildActivity(ExcelTableActivity.class,
				new Intent().putExtra("INTENT_EXCEL_APP_ID", "app2")).setup().get();
		View grid = table.findViewById(R.id.excel_table);
		// The order-number column holds one entry more than the loaded rows, so 21 means 20 rows
		// on the first page. A single search match gives 2, and four filter matches give 5.
		waitFor(() -> texts(grid, R.id.excel_order_number).size() == 21);
		// Opening the table changes the app's stored be_changed config from '0' to '1'.
		assertEquals("1", server.table("apps").get("app2").getJSONObject("config_init").getString("be_changed"));
		assertEquals("[提交人\n提交时间, 名称, 数量]", texts(grid, R.id.excel_head_title).toString());
		// Body cells run across each row, so index 1 is the first row's name. The last record
		// created is listed first.
		assertEquals("物品21", texts(grid, R.id.excel_body_content).get(1));
		ScrollView body = (ScrollView) ((ViewGroup) grid).getChildAt(1);
		// Scrolling far past the end loads the next page. The count then becomes 22, which is all
		// 21 rows.
		body.scrollTo(0, 100000);
		waitFor(() -> texts(grid, R.id.excel_order_number).size() == 22);

		((View) views(grid, R.id.excel_head_title).get(2).getParent()).performClick();
		waitFor(() -> cell(grid, 2).equals("1"));
		((View) views(grid, R.id.excel_head_title).get(2).getParent()).performClick();
		waitFor(() -> cell(grid, 2).equals("21"));

		EditText search = (EditText) table.findViewById(R.id.search_view_edit);
		search.setText("物品13");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// One match: one row plus the extra entry gives 2.
		waitFor(() -> texts(grid, R.id.excel_order_number).size() == 2);
		assertEquals("物品13", texts(grid, R.id.excel_body_content).get(1));

		// Clears the search before the filter screen is opened.
		PhoneScreen.tap(table.findViewById(R.id.clean_btn));
		PhoneScreen.tap(table.findViewById(R.id.groups_titlebar_right_image2));
		Intent open = Shadows.shadowOf(table).getNextStartedActivity();
		ExcelFilterActivity filter = Robolectric.buildActivity(ExcelFilterActivity.class, open).setup().get();
		ViewGroup conditions = (ViewGroup) filter.findViewById(R.id.content_root);
		((EditText) ((ViewGroup) conditions.getChildAt(1)).getChildAt(1)).setText("2");
		filter.findViewById(R.id.confirm_btn).performClick();
		// The filter screen's result is handed back by hand with request code 75.
		Shadows.shadowOf(table).receiveResult(open, 75, Shadows.shadowOf(filter).getResultIntent());
		waitFor(() -> texts(grid, R.id.excel_order_number).size() == 5);
		assertEquals("筛选到4条数据", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the form row whose tag is the field with this key. It is null when that field is not
	 * shown, which lets waits poll for it.
	 */
	static View row(android.app.Activity form, String key) {
		ViewGroup root = (ViewGroup) form.findViewById(R.id.content_root);
		for (int i = 0; i < root.getChildCount(); i++) {
			Object tag = root.getChildAt(i).getTag();
			if (tag instanceof ShenpiCustomItemContent && ((ShenpiCustomItemContent) tag).getKey().equals(key)) return root.getChildAt(i);
		}
		return null;
	}

	/**
	 * Returns the first EditText inside the row's application_item cell and throws if there is
	 * none. A missing row makes row return null, so this throws before the loop.
	 */
	static EditText edit(android.app.Activity form, String key) {
		ViewGroup cell = (ViewGroup) row(form, key).findViewById(R.id.application_item);
		for (int i = 0; i < cell.getChildCount(); i++) if (cell.getChildAt(i) instanceof EditText) return (EditText) cell.getChildAt(i);
		throw new AssertionError(key + " is not editable");
	}

	/**
	 * The result code is the caller's choice, not the child's own, so it must be the one the
	 * parent handles. The child's result intent is passed along as it is, and may be null.
	 */
	private <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type, int resultCode, java.util.function.Consumer<T> use) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		use.accept(screen);
		Shadows.shadowOf(from).receiveResult(intent, resultCode, Shadows.shadowOf(screen).getResultIntent());
		return screen;
	}

	private ExcelTableActivity table() {
		return Robolectric.buildActivity(ExcelTableActivity.class, new Intent().putExtra("INTENT_EXCEL_APP_ID", "app2")).setup().get();
	}

	@Test
	public void createsARecordWithSubTableRowAndSum() throws Exception {
		ExcelTableActivity table = table();
		View grid = table.findViewById(R.id.excel_table);
		// the header row shows at once; the app's first-use sync and the list load follow
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && table.findViewById(R.id.wait_loading).getVisibility() == View.GONE);
		PhoneScreen.tap(table.findViewById(R.id.create_excel_btn));
		// Peeks without consuming, so open below still receives this intent and it can be reused
		// for the final receiveResult.
		Intent create = Shadows.shadowOf(table).peekNextStartedActivity();
		CreateExcelActivity form = open(table, CreateExcelActivity.class, android.app.Activity.RESULT_OK, f -> {});
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		// Saving with nothing filled is refused with a toast that names the name field.
		assertEquals("名称\"", ShadowToast.getTextOfLatestToast());
		edit(form, "item_1").setText("笔记本");
		edit(form, "item_2").setText("3");
		row(form, "item_3").findViewById(R.id.setting_root).performClick();
		// Confirms the date dialog with its default date.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		row(form, "item_4").findViewById(R.id.setting_root).performClick();
		open(form, ExcelOptionPickerActivity.class, android.app.Activity.RESULT_OK, p -> {
			((ListView) p.findViewById(R.id.option_picker_list)).setItemChecked(1, true);
			PhoneScreen.tap(p.findViewById(R.id.groups_titlebar_right_btn));
		});
		row(form, "item_5").findViewById(R.id.setting_root).performClick();
		// The person picker result is delivered with code 3. The first listed user is checked, and
		// the saved record must contain the session user's id.
		open(form, UserPickerActivity.class, 3, p -> {
			((ListView) p.findViewById(R.id.user_picker_list)).setItemChecked(0, true);
			PhoneScreen.tap(p.findViewById(R.id.groups_titlebar_right_btn));
		});
		PhoneScreen.tap(row(form, "item_6").findViewById(R.id.setting_add_file_btn));
		File doc = File.createTempFile("plan", ".txt");
		Files.write(doc.toPath(), "预算".getBytes("UTF-8"));
		// The file choice is fed straight into the form with request code 31, the temp file's path
		// and a display name that the record must keep.
		form.onActivityResult(31, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_CHOOSE_FILE_KEY", doc.getPath())
				.putExtra("INTENT_CHOOSE_FILE_NAME_KEY", "计划.txt"));
		row(form, "item_9").findViewById(R.id.setting_array_add).performClick();
		open(form, CustomFlowArrayEditActivity.class, android.app.Activity.RESULT_OK, e -> {
			((EditText) ((ViewGroup) ((ViewGroup) e.findViewById(R.id.content_root)).getChildAt(0)).getChildAt(1)).setText("12.5");
			e.findViewById(R.id.create_btn).performClick();
		});
		// One sub-table row priced 12.5 makes the sum field item_12 show 12.5.
		assertEquals("12.5", edit(form, "item_12").getText().toString());
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(form::isFinishing);
		JSONObject record = server.rows("excel_records").get(0);
		String saved = record.getJSONArray("user_list").toJSONString();
		for (String part : new String[] {"笔记本", "蓝", user.getId(), "计划.txt", "12.5", "item_11"}) assertTrue(part, saved.contains(part));
		// Hands the peeked create intent back with RESULT_OK and no data. The table must then
		// reload and show the new record's name at cell 1.
		Shadows.shadowOf(table).receiveResult(create, android.app.Activity.RESULT_OK, null);
		waitFor(() -> cell(grid, 1).equals("笔记本"));
	}

	@Test
	public void specialTableFieldShowsItsSumAndTheSumThatUsesIt() throws Exception {
		// Two fields are added to the stored app. item_14 is a special sub-table that sums its own
		// item_11 column, and item_15 sums item_14. The config is reloaded so the form includes
		// them.
		com.alibaba.fastjson.JSONArray fields = server.table("apps").get("app2").getJSONObject("excel_app").getJSONArray("user_list")
				.getJSONObject(0).getJSONArray("excel_content_list");
		fields.add(JSON.parseObject("{key:'item_14',name:'报价',is_special:'1',is_option:'1',value_ref4logic:{logic:'sum.table.items:item_14.item_11'},"
				+ "value:{type:'26',table_tpl:{excel_key:'row',excel_content_list:[{key:'item_11',name:'单价',value:{type:'2'}}]}}}"));
		fields.add(JSON.parseObject("{key:'item_15',name:'报价合计',value_ref4logic:{logic:'sum.items:item_14'},is_option:'1',value:{type:'2'}}"));
		DataService.getInstance().saveApplicationConfig(ApiClient.getAppConfig(""));
		CreateExcelActivity form = Robolectric.buildActivity(CreateExcelActivity.class,
				new Intent().putExtra("INTENT_EXCEL_APP_ID", "app2")).setup().get();
		waitFor(() -> row(form, "item_14") != null);
		row(form, "item_14").findViewById(R.id.setting_root).performClick();
		open(form, CustomFlowArrayEditActivity.class, android.app.Activity.RESULT_OK, e -> {
			((EditText) ((ViewGroup) ((ViewGroup) e.findViewById(R.id.content_root)).getChildAt(0)).getChildAt(1)).setText("8");
			e.findViewById(R.id.create_btn).performClick();
		});
		// With one row priced 8, the special field shows its own sum of 8 and item_15 shows the
		// same value.
		assertEquals("8", ((TextView) row(form, "item_14").findViewById(R.id.setting_mutiple_root)).getText().toString());
		assertEquals("8", edit(form, "item_15").getText().toString());
	}

	@Test
	public void editsARecordAndDeletesAnother() throws Exception {
		UserProfile bob = ApiClient.register("13900000023", "Bob", "secret1", "", null).getData();
		// The second user joins the company and becomes a data manager of app2. After that user's
		// update, a chat refresh must raise app2's unread feed count to 1.
		ApiClient.addCompanyMember(user.getId(), user.getToken(), user.getCom_info().getId(), "13900000023", "", "");
		ApiClient.enterCompany(bob.getId(), bob.getToken(), user.getCom_info().getId());
		server.table("apps").get("app2").put("data_manager_uids", JSON.parseArray("['" + bob.getId() + "']"));
		createRecord("打印机", "1");
		createRecord("投影仪", "2");
		String printer = server.rows("excel_records").get(0).getString("id");
		ApiClient.updateExcel(bob.getId(), bob.getToken(), printer, "[{excel_key:'block_1',excel_content_list:["
				+ field("item_2", "数量", "2", "3") + "]}]", "[]");
		ChatService.getInstance().refresh();
		waitFor(() -> DataService.getInstance().getFeedUnreadCount("app2") == 1);
		ExcelTableActivity table = table();
		View grid = table.findViewById(R.id.excel_table);
		// The extra entry plus two rows.
		waitFor(() -> texts(grid, R.id.excel_order_number).size() == 3);
		assertEquals("打印机", cell(grid, 1));
		((View) views(grid, R.id.excel_body_content).get(1).getParent()).performClick();
		// The edit is handed back with result code 63. The row's text must update in place and
		// app2's unread count must drop to 0.
		open(table, CreateExcelActivity.class, 63, f -> {
			edit(f, "item_1").setText("激光打印机");
			PhoneScreen.tap(f.findViewById(R.id.groups_titlebar_right_btn));
			// The lambda cannot throw checked exceptions, so an interruption is rethrown as an
			// AssertionError.
			try { waitFor(f::isFinishing); } catch (InterruptedException e) { throw new AssertionError(e); }
		});
		assertEquals("激光打印机", cell(grid, 1));
		assertEquals(0, DataService.getInstance().getFeedUnreadCount("app2"));
		assertTrue(server.table("excel_records").get(printer).getJSONArray("user_list").toJSONString().contains("激光打印机"));

		((View) views(grid, R.id.excel_body_content).get(4).getParent()).performClick();
		// The delete is confirmed in the detail screen's dialog and result code 62 is handed back.
		// Then one row stays on screen and one record stays on the server.
		open(table, CustomFlowDetailActivity.class, 62, d -> {
			try { waitFor(() -> d.findViewById(R.id.excel_delete_btn).getVisibility() == View.VISIBLE); } catch (InterruptedException e) { throw new AssertionError(e); }
			PhoneScreen.tap(d.findViewById(R.id.excel_delete_btn));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			try { waitFor(d::isFinishing); } catch (InterruptedException e) { throw new AssertionError(e); }
		});
		assertEquals(2, texts(grid, R.id.excel_order_number).size());
		assertEquals(1, server.rows("excel_records").size());
	}

	@Test
	public void picksFollowersAndARelatedProject() throws Exception {
		UserProfile bob = ApiClient.register("13900000022", "Bob", "secret1", "", null).getData();
		ApiClient.addCompanyMember(user.getId(), user.getToken(), user.getCom_info().getId(), "13900000022", "", "");
		// The project name that the related-item search below must find.
		ApiClient.createProject("", user.getId(), user.getToken(), "", "Alpha plan", "", "", "", "", "", "", "");
		// Adds a field item_13 of type '11' to the stored app. The organization and config are
		// then reloaded so the form includes the field and the new member.
		server.table("apps").get("app2").getJSONObject("excel_app").getJSONArray("user_list").getJSONObject(0)
				.getJSONArray("excel_content_list").add(JSON.parseObject("{key:'item_13',name:'项目',is_option:'1',value:{type:'11'}}"));
		DataService.getInstance().reloadOrganization();
		DataService.getInstance().saveApplicationConfig(ApiClient.getAppConfig(""));
		CreateExcelActivity form = Robolectric.buildActivity(CreateExcelActivity.class,
				new Intent().putExtra("INTENT_EXCEL_APP_ID", "app2")).setup().get();
		waitFor(() -> row(form, "item_13") != null);
		edit(form, "item_1").setText("扫描仪");
		PhoneScreen.tap(form.findViewById(R.id.application_follower_root));
		open(form, com.jalvenix.activity.SelectGroupUserActivity.class, 58, p -> {
			ListView list = (ListView) p.findViewById(R.id.member_list);
			// Clicks every group entry that contains the second user, then confirms. The result is
			// delivered with code 58.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (((com.jalvenix.content.GroupInfoContent.GroupInfo) list.getAdapter().getItem(i)).getUser(bob.getId()) != null) {
					list.getAdapter().getView(i, null, list).findViewById(R.id.group_name_root).performClick();
				}
			}
			PhoneScreen.tap(p.findViewById(R.id.groups_titlebar_right_btn));
		});
		assertTrue(((TextView) form.findViewById(R.id.application_follower)).getText().toString().contains("Bob"));
		row(form, "item_13").findViewById(R.id.setting_root).performClick();
		open(form, com.jalvenix.activity.ApplicationChooseRelatedActivity.class, android.app.Activity.RESULT_OK, c -> {
			PhoneScreen.tap(c.findViewById(R.id.choose_related_search_btn));
			EditText search = (EditText) c.findViewById(R.id.search_edit);
			search.setText("Alpha");
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			ListView list = (ListView) c.findViewById(R.id.search_list);
			// Waits for exactly one search result, not counting header and footer rows.
			try { waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1); } catch (InterruptedException e) { throw new AssertionError(e); }
			list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.project_root).performClick();
		});
		PhoneScreen.tap(form.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(form::isFinishing);
		JSONObject record = server.rows("excel_records").get(0);
		// The stored record keeps the follower's id and the chosen project's name.
		assertTrue(record.getJSONArray("follower_uids").contains(bob.getId()));
		assertTrue(record.getJSONArray("user_list").toJSONString().contains("Alpha plan"));
	}
}
