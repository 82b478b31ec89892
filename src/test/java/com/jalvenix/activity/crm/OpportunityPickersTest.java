/*
 * Creates a sales opportunity whose customer, phase and source are each chosen in their own picker
 * screen. pick taps a field on the edit screen, checks that the started intent targets the
 * expected picker, and builds that picker from it. The test then makes a choice in the picker and
 * passes the picker's result code and intent into the edit screen's onActivityResult. Finally it
 * saves and reads the stored row on the server.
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

import com.alibaba.fastjson.JSONObject;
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

import server.GroupsServer;

/** A new opportunity's customer, phase and source picked in their picker screens. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityPickersTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Runs the picker that screen started on the click of root, and hands its result back. */
	private static <T extends Activity> T pick(Activity screen, int root, Class<T> picker) {
		// The tap must start an activity; the assert fails if the started intent names another
		// class.
		PhoneScreen.tap(screen.findViewById(root));
		Intent open = next(screen);
		assertEquals(picker.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(picker, open).setup().get();
	}

	@Test
	public void createWithThePickers() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000025", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(),
				"[{\"name\":\"王五\",\"owner_uids\":[\"" + me.getId() + "\"]}]").getData().get(0).getId();
		CrmTestSupport.use(me);
		// The customer must be held by the data service before the edit screen and its customer
		// picker are built.
		waitFor(() -> DataService.getInstance().getCustomer(customer) != null);
		CrmSalesOpportunityEditActivity edit = Robolectric.buildActivity(CrmSalesOpportunityEditActivity.class,
				new Intent().putExtra("INTENT_CUSTOMER_ID_KEY", "")).setup().get();
		type(edit, R.id.opportunity_name_edit, "年度采购");

		CrmCustomerPickerActivity customers = pick(edit, R.id.opportunity_customer_root, CrmCustomerPickerActivity.class);
		Shadows.shadowOf((ListView) customers.findViewById(R.id.customer_list)).performItemClick(0);
		// onActivityResult is called directly with a literal request code, so the code must be the
		// one the edit screen handles for this picker.
		edit.onActivityResult(61, Shadows.shadowOf(customers).getResultCode(), Shadows.shadowOf(customers).getResultIntent());

		CrmPhaseSelectActivity phases = pick(edit, R.id.opportunity_phase_root, CrmPhaseSelectActivity.class);
		ListView phaseList = (ListView) phases.findViewById(R.id.phase_list);
		// Waits for at least two phase rows, since row 1 is the one picked.
		waitFor(() -> rows(phaseList) > 1);
		Shadows.shadowOf(phaseList).performItemClick(1);
		edit.onActivityResult(69, Shadows.shadowOf(phases).getResultCode(), Shadows.shadowOf(phases).getResultIntent());

		CrmSourceSelectActivity source = pick(edit, R.id.opportunity_source_root, CrmSourceSelectActivity.class);
		type(source, R.id.source_edit, "展会");
		// The source is typed rather than picked from a list, then confirmed with the title bar
		// button.
		PhoneScreen.tap(source.findViewById(R.id.groups_titlebar_right_btn));
		edit.onActivityResult(68, Shadows.shadowOf(source).getResultCode(), Shadows.shadowOf(source).getResultIntent());

		PhoneScreen.tap(edit.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> edit.isFinishing());
		JSONObject saved = server.rows("crm_opportunities").get(0);
		assertEquals(customer, saved.getString("customer_id"));
		assertEquals("展会", saved.getString("sale_source"));
		// The picked phase row reads as the stored key, a space, the stored value and a percent
		// sign.
		assertEquals(phaseList.getAdapter().getItem(1), saved.getString("sale_phase_key") + " " + saved.getString("sale_phase_value") + "%");
	}
}
