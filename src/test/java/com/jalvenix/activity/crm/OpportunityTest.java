/*
 * Tests sales opportunities through their list, all-list, detail and edit screens against a
 * server. Each test seeds a customer, and opportunities where needed, through ApiClient before
 * handing the signed-in user to the client. It then drives the screens, building child screens
 * from the intents that next returns and handing results back with receiveResult. The checks read
 * the server's crm_opportunities table and the screens' lists and texts.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.rows;
import static com.jalvenix.activity.crm.CrmTestSupport.type;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import server.GroupsServer;

/** A customer's opportunities: create one from the list; the lists by status and phase; detail, won, files, edit. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityTest {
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
	public void createFromTheCustomersList() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000021", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(),
				"[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]").getData().get(0).getId();
		CrmTestSupport.use(me);
		// Opened with the customer's id as target and type 1; the title bar button passes that id
		// on to the edit screen.
		Intent open = new Intent().putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", customer).putExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", 1);
		CrmSalesOpportunityListActivity list = Robolectric.buildActivity(CrmSalesOpportunityListActivity.class, open).setup().get();
		PhoneScreen.tap(list.findViewById(R.id.groups_titlebar_right_btn));
		Intent create = next(list);
		assertEquals(customer, create.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
		CrmSalesOpportunityEditActivity edit = Robolectric.buildActivity(CrmSalesOpportunityEditActivity.class, create).setup().get();
		PhoneScreen.tap(edit.findViewById(R.id.groups_titlebar_right_btn));
		// Saving with an empty name is refused with this toast, and the screen stays open.
		assertEquals("请输入销售机会名称", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.opportunity_name_edit, "年度采购");
		type(edit, R.id.opportunity_sum_edit, "50000");
		PhoneScreen.tap(edit.findViewById(R.id.opportunity_phase_root));
		// Instead of running the phase picker, a SaleStep with a key and a value is returned as
		// its result under the phase extra.
		SaleStepContent.SaleStep step = new SaleStepContent.SaleStep();
		step.setKey("需求确定");
		step.setValue("30");
		Shadows.shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().putExtra("INTENT_PHASE_NAME_KEY", step));
		PhoneScreen.tap(edit.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> edit.isFinishing());
		// The customer name is filled in on the server from the customer id.
		assertEquals("王五", server.rows("crm_opportunities").get(0).getString("customer_name"));

		// Handing the edit screen's result to the list makes it show the new opportunity as its
		// only row.
		Shadows.shadowOf(list).receiveResult(create, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
		ListView opportunities = (ListView) list.findViewById(R.id.sales_opportunity_list);
		waitFor(() -> rows(opportunities) == 1);
	}

	@Test
	public void listedByStatus() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000022", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "进行中的", customer, "", "", "100", "", "", "", "[]", "", "需求确定", "30", "");
		// Of the three opportunities, two are in phases below 100 and this one is at 100, so the
		// status pages expect two ongoing, one done and none lost.
		ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "赢了的", customer, "", "", "100", "90", "2026-06-01", "", "[]", "", "赢单", "100", "");
		ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "刚接洽的", customer, "", "", "100", "", "", "", "[]", "", "初步接洽", "10", "");
		CrmTestSupport.use(me);
		CrmSalesOpportunityAllListActivity all = Robolectric.setupActivity(CrmSalesOpportunityAllListActivity.class);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) all.findViewById(R.id.sales_opportunity_list_page);
		// Moving to the middle page without animation lets the pager's default offscreen limit of
		// one keep all three pages attached.
		pager.setCurrentItem(1, false);
		waitFor(() -> {
			// Measure and layout are forced on each check, so the pager adds its page views as
			// children.
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			return pager.getChildCount() == 3;
		});
		// The pages are assumed to be children 0, 1 and 2 in order: ongoing, done and lost.
		ListView ongoing = PhoneScreen.shown((ListView) pager.getChildAt(0).findViewById(R.id.sales_opportunity_list));
		ListView done = (ListView) pager.getChildAt(1).findViewById(R.id.sales_opportunity_list);
		ListView lost = (ListView) pager.getChildAt(2).findViewById(R.id.sales_opportunity_list);
		waitFor(() -> rows(ongoing) == 2 && rows(done) == 1);
		assertEquals(0, rows(lost));
		PhoneScreen.tap(pager.getChildAt(0).findViewById(R.id.filter_phase_btn));
		waitFor(() -> Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		// The phase filter opens a popup; picking this entry leaves the one ongoing opportunity in
		// that phase.
		CrmTestSupport.pickMenu("需求确定 30%");
		waitFor(() -> rows(ongoing) == 1);
	}

	@Test
	public void detailWonWithTheRealAmountThenEdit() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000023", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(),
				"[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]").getData().get(0).getId();
		String id = ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "大单", customer, "", "2026-08-01",
				"90000", "", "", "", "[]", "", "需求确定", "30", "").getData().getId();
		CrmTestSupport.use(me);
		Intent open = new Intent().putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", id);
		CrmSalesOpportunityDetailActivity detail = Robolectric.buildActivity(CrmSalesOpportunityDetailActivity.class, open).setup().get();
		android.widget.TextView name = PhoneScreen.shown((android.widget.TextView) detail.findViewById(R.id.sales_opportunity_name));
		waitFor(() -> name.getText().toString().equals("大单"));
		PhoneScreen.tap(detail.findViewById(R.id.sales_opportunity_phase_root));
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 4 of the phase menu opens the amount dialog; after confirming, the phase value
		// becomes 100 and the typed amount is stored.
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		android.app.AlertDialog sum = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) sum.findViewById(R.id.dialog_edit)).setText("88000");
		sum.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "100".equals(server.table("crm_opportunities").get(id).getString("sale_phase_value"))
				&& ((android.widget.TextView) detail.findViewById(R.id.sales_opportunity_phase_text)).getText().toString().endsWith("100%"));
		// The amount is stored with two decimals: 88000 becomes "88000.00".
		assertEquals("88000.00", server.table("crm_opportunities").get(id).getString("real_deal_sum"));

		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		CrmSalesOpportunityEditActivity edit = Robolectric.buildActivity(CrmSalesOpportunityEditActivity.class, next(detail)).setup().get();
		type(edit, R.id.opportunity_name_edit, "大单二期");
		PhoneScreen.tap(edit.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> edit.isFinishing());
		assertEquals("大单二期", server.table("crm_opportunities").get(id).getString("name"));
		// Saving from the edit screen updates the same row; the table still holds one opportunity.
		assertEquals(1, server.rows("crm_opportunities").size());
	}

	@Test
	public void addAPhotoThenRemoveIt() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000024", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(),
				"[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]").getData().get(0).getId();
		String id = ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "大单", customer, "", "", "100", "", "",
				"", "[]", "", "需求确定", "30", "").getData().getId();
		CrmTestSupport.use(me);
		CrmSalesOpportunityDetailActivity detail = Robolectric.buildActivity(CrmSalesOpportunityDetailActivity.class,
				new Intent().putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", id)).setup().get();
		waitFor(() -> ((android.widget.TextView) detail.findViewById(R.id.sales_opportunity_name)).getText().toString().equals("大单"));
		PhoneScreen.tap(detail.findViewById(R.id.sales_opportunity_add_file_btn));
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = next(detail);
		// The camera intent's EXTRA_OUTPUT uri names where the photo must be written. Three bytes
		// are written there, creating parent folders first, before RESULT_OK is returned with an
		// empty intent.
		java.io.File photo = new java.io.File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
		Shadows.shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The upload adds one file id to the opportunity, and one picture is then shown.
		waitFor(() -> server.table("crm_opportunities").get(id).getJSONArray("file_ids").size() == 1);
		android.view.ViewGroup pictures = (android.view.ViewGroup) detail.findViewById(R.id.pic_root);
		waitFor(() -> pictures.getChildCount() == 1);
		// Clicking the only picture removes it, and its file id leaves the server row.
		pictures.getChildAt(0).performClick();
		waitFor(() -> server.table("crm_opportunities").get(id).getJSONArray("file_ids").isEmpty());
	}
}
