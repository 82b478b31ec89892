/*
 * Tests the follower picker in two ways. When it is opened for an existing customer, confirming
 * saves the followers on the server straight away, shows a toast and finishes. When it is opened
 * from the create-customer screen, the picked colleague goes back as an activity result and is
 * shown in the follower field. Both tests sign in two users, with the second joined to the first,
 * and reload the organization before building the picker. cell finds a member's cell in the view
 * tree by its shown name.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import server.GroupsServer;

/** A customer's followers edited in the member picker, saved at once; picked with no sales team. */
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
		// Loaded before the picker is built, so the picker has the organization's members to show.
		assertTrue(DataService.getInstance().reloadOrganization());
		Intent open = new Intent().putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 1).putExtra("INTENT_CUSTOMER_ID_KEY", customer)
				.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", new ArrayList<String>(Arrays.asList(me.getId(), other.getId())));
		CrmAddCustomerOwnerOrWatcherActivity picker = Robolectric.buildActivity(CrmAddCustomerOwnerOrWatcherActivity.class, open).setup().get();
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> picker.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONArray followers = server.table("crm_customers").get(customer).getJSONArray("follower_uids");
		// Both ids are stored, and the second user's id is among them.
		assertEquals(2, followers.size());
		assertTrue(followers.contains(other.getId()));
	}

	/** With no sales team, the new customer's follower is picked among all colleagues. */
	@Test
	public void followerPickedAmongColleaguesWithNoSalesTeam() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000043", "张三", null);
		CrmTestSupport.signIn(server, "13700000044", "李四", me);
		CrmTestSupport.use(me);
		assertTrue(DataService.getInstance().reloadOrganization());
		// visible() shows the screens, so taps reach their views.
		CrmCreateCustomerActivity create = Robolectric.buildActivity(CrmCreateCustomerActivity.class).setup().visible().get();
		PhoneScreen.tap(create.findViewById(R.id.customer_watcher_root));
		Intent pick = Shadows.shadowOf(create).getNextStartedActivity();
		CrmAddCustomerOwnerOrWatcherActivity picker = Robolectric.buildActivity(CrmAddCustomerOwnerOrWatcherActivity.class, pick).setup().visible().get();
		ListView groups = PhoneScreen.shown((ListView) picker.findViewById(R.id.member_list));
		// Makes the list create its row views, so cell can find the member cells in the view tree.
		Shadows.shadowOf(groups).populateItems();
		cell(groups, "李四").findViewById(R.id.member_avatar).performClick();
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		// The picker's code and intent are handed back by hand, since Robolectric does not return
		// results on its own.
		Shadows.shadowOf(create).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		String followers = ((TextView) create.findViewById(R.id.customer_watcher_text)).getText().toString();
		assertTrue(followers, followers.contains("李四"));
	}

	/** The member cell under root whose name reads name. */
	private static View cell(View root, String name) {
		// root itself is returned when the first member_name in its subtree reads name, an avatar
		// is also under it, and root is not that text view. Otherwise its children are searched in
		// order, depth first, and the first hit is returned, or null when none matches.
		TextView text = (TextView) root.findViewById(R.id.member_name);
		if (text != null && name.equals(text.getText().toString()) && root.findViewById(R.id.member_avatar) != null && root != text) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = cell(((ViewGroup) root).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
