package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.type;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.content.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import server.GroupsServer;

/** Issue 7, job 7: sale targets created from the list, and listed by role. */
@RunWith(RobolectricTestRunner.class)
public class SaleTargetTest {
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
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent edit = next(list);
		CrmSaleTargetEditActivity editor = Robolectric.buildActivity(CrmSaleTargetEditActivity.class, edit).setup().get();
		editor.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertEquals("请输入目标名称", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.target_title_edit, "一季度");
		type(editor, R.id.target_sum_edit, "100000");
		type(editor, R.id.target_start_edit, "2026-01-01");
		type(editor, R.id.target_end_edit, "2026-03-31");
		editor.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> editor.isFinishing());
		assertEquals(1, server.rows("crm_targets").size());

		Shadows.shadowOf(list).receiveResult(edit, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
		ListView owned = (ListView) ((ViewPager) list.findViewById(R.id.target_list_page)).getChildAt(0).findViewById(R.id.sale_target_list);
		waitFor(() -> CrmTestSupport.rows(owned) == 1);
		ViewPager pager = (ViewPager) list.findViewById(R.id.target_list_page);
		pager.setCurrentItem(1, false);
		waitFor(() -> {
			pager.measure(480, 800);
			pager.layout(0, 0, 480, 800);
			return pager.getChildCount() == 3;
		});
		ListView assigned = (ListView) pager.getChildAt(1).findViewById(R.id.sale_target_list);
		ListView followed = (ListView) pager.getChildAt(2).findViewById(R.id.sale_target_list);
		waitFor(() -> CrmTestSupport.rows(assigned) == 1);
		assertEquals(0, CrmTestSupport.rows(followed));
	}
}
