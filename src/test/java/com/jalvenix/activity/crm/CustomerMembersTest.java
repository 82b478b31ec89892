package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.gardatra.groups.R;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import server.GroupsServer;

/** Issue 7, job 3: a customer's followers edited in the member picker, saved at once. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMembersTest {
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
	public void followersSavedFromThePicker() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000041", "张三", null);
		UserProfile other = CrmTestSupport.signIn(server, "13700000042", "李四", me);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(),
				"[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]").getData().get(0).getId();
		CrmTestSupport.use(me);
		assertTrue(DataService.getInstance().reloadOrganization());
		Intent open = new Intent().putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 1).putExtra("INTENT_CUSTOMER_ID_KEY", customer)
				.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", new ArrayList<String>(Arrays.asList(me.getId(), other.getId())));
		CrmAddCustomerOwnerOrWatcherActivity picker = Robolectric.buildActivity(CrmAddCustomerOwnerOrWatcherActivity.class, open).setup().get();
		picker.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> picker.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONArray followers = server.table("crm_customers").get(customer).getJSONArray("follower_uids");
		assertEquals(2, followers.size());
		assertTrue(followers.contains(other.getId()));
	}
}
