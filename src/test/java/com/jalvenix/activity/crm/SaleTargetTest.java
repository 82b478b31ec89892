/*
 * Drives the sale-target screens under Robolectric against a local GroupsServer that is started
 * before each test and stopped after it, checking both what the screens show and the rows the
 * server stored. The first test creates a target through the list's title-bar button and the
 * editor, then hands the editor's result back to the list and checks the three pager pages. The
 * second test seeds a target, a customer and an opportunity through ApiClient, then walks the
 * detail screen's menu actions and checks each action's effect on the crm_targets table.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.type;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.SaleTargetContent;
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

/** Sale targets created from the list, and listed by role. */
@RunWith(RobolectricTestRunner.class)
public class SaleTargetTest {
	/**
	 * Set in start and stopped in stop, so each test begins with tables that earlier tests did not
	 * fill.
	 */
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
	public void createFromTheListAndListByRole() throws Exception {
		UserProfile user = CrmTestSupport.signIn(server, "13700000001", "张三", null);
		CrmTestSupport.use(user);
		CrmSaleTargetListActivity list = Robolectric.setupActivity(CrmSaleTargetListActivity.class);
		PhoneScreen.tap(list.findViewById(R.id.groups_titlebar_right_btn));
		// The intent that the list started is kept because receiveResult below must be given the
		// same intent to route the editor's result back to the list.
		Intent edit = next(list);
		CrmSaleTargetEditActivity editor = Robolectric.buildActivity(CrmSaleTargetEditActivity.class, edit).setup().get();
		// Saving with every field empty must be refused with a toast asking for the title; the
		// later check of exactly one row shows that this refused save stored nothing.
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请输入目标名称", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.target_title_edit, "一季度");
		type(editor, R.id.target_sum_edit, "100000");
		type(editor, R.id.target_start_edit, "2026-01-01");
		type(editor, R.id.target_end_edit, "2026-03-31");
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		// Saving completes asynchronously, so the test polls until the editor finishes before it
		// reads the table.
		waitFor(() -> editor.isFinishing());
		assertEquals(1, server.rows("crm_targets").size());

		// Separately built activities do not exchange results on their own, so the editor's result
		// intent is passed to the list by hand, with RESULT_OK.
		Shadows.shadowOf(list).receiveResult(edit, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
		ListView owned = PhoneScreen.shown((ListView) ((ViewPager) list.findViewById(R.id.target_list_page)).getChildAt(0).findViewById(R.id.sale_target_list));
		waitFor(() -> CrmTestSupport.rows(owned) == 1);
		ViewPager pager = (ViewPager) list.findViewById(R.id.target_list_page);
		// The switch runs without animation. Pages appear only after the pager is measured and
		// laid out, so each poll forces a 480 by 800 layout until three pages exist.
		pager.setCurrentItem(1, false);
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			return pager.getChildCount() == 3;
		});
		ListView assigned = (ListView) pager.getChildAt(1).findViewById(R.id.sale_target_list);
		ListView followed = (ListView) pager.getChildAt(2).findViewById(R.id.sale_target_list);
		// For a target made by this user with no followers, the second page must show one row and
		// the third page none.
		waitFor(() -> CrmTestSupport.rows(assigned) == 1);
		assertEquals(0, CrmTestSupport.rows(followed));
	}

	@Test
	public void detailShowsProgressThenFollowCopyUnfollowDelete() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000002", "张三", null);
		CrmTestSupport.use(me);
		// The target's owner_uids holds this user, and the opportunity saved below carries 25000
		// among its amounts, which the detail must report as money finished.
		String target = ApiClient.saveSaleTarget(me.getId(), me.getToken(), "{\"title\":\"全年\",\"sum_target\":\"100000\","
				+ "\"date_start\":\"2026-01-01\",\"date_end\":\"2026-12-31\",\"owner_uids\":[\"" + me.getId() + "\"]}", "").getData().getId();
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "大单", customer, "", "", "30000", "25000",
				"2026-06-01", "", "[]", "", "赢单", "100", "");

		Intent open = new Intent().putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", target);
		CrmSaleTargetDetailActivity detail = Robolectric.buildActivity(CrmSaleTargetDetailActivity.class, open).setup().get();
		TextView done = (TextView) detail.findViewById(R.id.target_money_finish_text);
		// Progress loads asynchronously, so the test polls until the finished-money text begins
		// with the 25000 seeded above.
		waitFor(() -> done.getText().toString().startsWith("25000"));
		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		CrmTestSupport.pickMenu("关注此目标");
		// Following must add the user to follower_uids on the server and also make the follower
		// text visible; both are polled together because either may lag.
		waitFor(() -> server.table("crm_targets").get(target).getJSONArray("follower_uids").contains(me.getId())
				&& detail.findViewById(R.id.target_follower_text).getVisibility() == android.view.View.VISIBLE);
		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		CrmTestSupport.pickMenu("复制目标");
		Intent copy = next(detail);
		assertEquals(CrmSaleTargetEditActivity.class.getName(), copy.getComponent().getClassName());
		// The copy opens the editor with a SaleTargetContent whose id is empty, which keeps it
		// apart from the target it was copied from.
		assertEquals("", ((SaleTargetContent) copy.getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY")).getId());
		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		CrmTestSupport.pickMenu("取消关注此目标");
		// Unfollowing closes the detail screen, and the server's follower list must be empty
		// again.
		waitFor(() -> detail.isFinishing());
		assertEquals(0, server.table("crm_targets").get(target).getJSONArray("follower_uids").size());
		// A new detail screen is built from the same intent because the first one has finished.
		CrmSaleTargetDetailActivity again = Robolectric.buildActivity(CrmSaleTargetDetailActivity.class, open).setup().get();
		waitFor(() -> ((TextView) again.findViewById(R.id.target_money_finish_text)).getText().toString().startsWith("25000"));
		PhoneScreen.tap(again.findViewById(R.id.groups_titlebar_right_btn));
		CrmTestSupport.pickMenu("删除");
		// Deleting first asks for confirmation; the positive button is pressed, then the test
		// waits for the screen to close before it checks that the table is empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.isFinishing());
		assertEquals(0, server.rows("crm_targets").size());
	}
}
