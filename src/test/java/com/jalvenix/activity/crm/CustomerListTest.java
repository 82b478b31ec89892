/*
 * Checks the customer list with two customers, each owned by one of two colleagues. The test waits
 * for both rows and the tag list to load. It then switches between all and mine, by company, a
 * letter jump, and search. Finally it opens a search result and reads the intent the list started.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.rows;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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

import server.GroupsServer;

/** The customer book: all and mine, by tag, A-Z, search; a row opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds one customer JSON with a fixed phone and the owner as sole owner; name and company
	 * are spliced in unescaped, so they must hold no quotes.
	 */
	private static String customer(String name, String company, UserProfile owner) {
		return "{\"name\":\"" + name + "\",\"company_name\":\"" + company + "\",\"phones\":[\"13800001111\"],\"owner_uids\":[\""
				+ owner.getId() + "\"]}";
	}

	@Test
	public void allMineTagsLettersSearchAndOpen() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000011", "张三", null);
		UserProfile other = CrmTestSupport.signIn(server, "13700000012", "李四", me);
		ApiClient.updateCustomers(me.getId(), me.getToken(), "[" + customer("王五", "甲公司", me) + "]");
		ApiClient.updateCustomers(other.getId(), other.getToken(), "[" + customer("赵六", "乙公司", other) + "]");
		CrmTestSupport.use(me);

		CrmCustomerListActivity list = Robolectric.setupActivity(CrmCustomerListActivity.class);
		ListView contacts = PhoneScreen.shown((ListView) list.findViewById(R.id.contact_list));
		ListView tags = PhoneScreen.shown((ListView) list.findViewById(R.id.tag_list));
		// Waits on both lists, since the tag and contact rows load separately after setup.
		waitFor(() -> rows(contacts) == 2 && rows(tags) > 8);
		PhoneScreen.tap(list.findViewById(R.id.tag_type_mine_btn));
		// Under mine only the customer this user owns is left; all is tapped again before the next
		// switches.
		assertEquals(1, rows(contacts));
		PhoneScreen.tap(list.findViewById(R.id.tag_type_all_btn));

		list.switchTag(CrmCustomerListActivity.TAB_BY_COMPANY);
		assertEquals(2, rows(contacts));
		list.switchTag(CrmCustomerListActivity.TAB_ALL);
		list.scrollToLetter("Z");
		// Runs the tasks posted on the main looper, so the sidebar's selected letter is updated
		// before it is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("Z", ((TextView) list.findViewById(R.id.contact_sidebar_select)).getText().toString());

		list.switchTag(CrmCustomerListActivity.TAB_SEARCH);
		((EditText) list.findViewById(R.id.contact_search_edit)).setText("赵");
		// The search text matches only one of the two customers.
		waitFor(() -> rows(contacts) == 1);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.customer_root).performClick();
		Intent detail = next(list);
		assertEquals("com.jalvenix.activity.crm.CrmCustomerDetailActivity", detail.getComponent().getClassName());
		// The expected id is the second row of the server's customer table, the customer added by
		// the other user.
		assertEquals(server.rows("crm_customers").get(1).getString("id"), detail.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
	}
}
