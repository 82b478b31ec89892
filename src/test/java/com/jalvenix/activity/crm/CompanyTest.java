/*
 * Runs one CRM company through creation, search selection, loading and editing, against a
 * GroupsServer started for each test. Each step builds a screen from an intent that carries the
 * previous step's output: the created row's id read from the server, the id returned by search,
 * and the detail content the load screen forwards. The test ends by checking that the edit changed
 * the same row rather than adding a second one.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.next;
import static com.jalvenix.activity.crm.CrmTestSupport.type;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.CrmCompanyDetailContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import server.GroupsServer;

/** CRM companies: create, search, show, edit. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		// Each test gets a new server and clean client caches, and the server is stopped
		// afterwards.
		server = CrmTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void createSearchShowEdit() throws Exception {
		CrmTestSupport.use(CrmTestSupport.signIn(server, "13700000031", "张三", null));
		CrmCompanyEditActivity create = Robolectric.setupActivity(CrmCompanyEditActivity.class);
		// Saving with no name must be refused with a toast before anything is sent.
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
		type(create, R.id.company_title_edit, "甲公司");
		type(create, R.id.company_phones_edit, "010-1234, 010-5678");
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> create.isFinishing());
		// This is the only company row, so its id identifies the created company.
		String id = server.rows("crm_companies").get(0).getString("id");

		// With the select flag set, tapping a search result returns the company id instead of
		// opening it.
		Intent select = new Intent().putExtra("INTENT_CRM_COMPANY_SELECT_KEY", true);
		CrmCompanySearchActivity search = Robolectric.buildActivity(CrmCompanySearchActivity.class, select).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText("甲");
		// Row 0 is clicked because only one company matches the query.
		Shadows.shadowOf((ListView) search.findViewById(R.id.search_list)).performItemClick(0);
		assertEquals(id, Shadows.shadowOf(search).getResultIntent().getStringExtra("INTENT_CRM_COMPANY_ID_KEY"));

		Intent byId = new Intent().putExtra("INTENT_CRM_COMPANY_ID_KEY", id);
		CrmCompanyLoadActivity load = Robolectric.buildActivity(CrmCompanyLoadActivity.class, byId).setup().get();
		// The load screen fetches the company, starts the info screen and finishes itself, and
		// next reads the intent it started.
		waitFor(() -> load.isFinishing());
		Intent info = next(load);
		CrmCompanyDetailContent shown = (CrmCompanyDetailContent) info.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
		assertEquals(2, shown.getPhones().size());
		CrmCompanyInfoActivity card = Robolectric.buildActivity(CrmCompanyInfoActivity.class, info).setup().get();
		assertEquals("甲公司", ((android.widget.TextView) card.findViewById(R.id.company_name)).getText().toString());

		Intent edit = new Intent().putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", shown);
		CrmCompanyEditActivity editor = Robolectric.buildActivity(CrmCompanyEditActivity.class, edit).setup().get();
		type(editor, R.id.company_alias_edit, "甲");
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> editor.isFinishing());
		assertEquals("甲", server.table("crm_companies").get(id).getString("alias"));
		// Still one row, so saving the edit updated the company rather than creating another.
		assertEquals(1, server.rows("crm_companies").size());
	}
}
