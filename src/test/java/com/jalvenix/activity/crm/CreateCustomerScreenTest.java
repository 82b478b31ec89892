/*
 * Drives CrmCreateCustomerActivity through a refused save, a full create and an edit, against a
 * server seeded with a customer template that holds one text field. Two users share a company. The
 * signed-in user is expected among the owners, and the colleague is added as a follower by calling
 * onActivityResult directly. After the create, the test waits for DataService to cache the
 * customer before opening the edit form by id, and then waits for the server row's name to change.
 * firstEdit finds the custom field's input.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.type;
import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import server.GroupsServer;

/** Through CrmCreateCustomerActivity: create with contacts, people and a custom field (shown on the first open); empty name refused; edit. */
@RunWith(RobolectricTestRunner.class)
public class CreateCustomerScreenTest {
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
	public void createRefuseEmptyNameAndEdit() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000051", "张三", null);
		UserProfile colleague = CrmTestSupport.signIn(server, "13700000052", "李四", me);
		CrmTestSupport.use(me);
		// the company's custom field, on the server only: the form shows it on its first open
		JSONObject template = new JSONObject();
		// One field with id f1 and is_option "0". It is stored under the company id plus the
		// template suffix, which is where the form reads it from.
		template.put("items", JSON.parseArray("[{\"id\":\"f1\",\"name\":\"来源\",\"is_option\":\"0\",\"value\":{\"type\":\"1\",\"value\":\"\"}}]"));
		server.table("crm_settings").put(me.getCom_info().getId() + ":customer_template", template);
		CrmCreateCustomerActivity create = Robolectric.buildActivity(CrmCreateCustomerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CrmCreateCustomerActivity.class)).setup().visible().get();
		// The form is built only after the template arrives, so this waits for the custom field's
		// view to exist.
		waitFor(() -> create.findViewById(R.id.application_item) != null);
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		// The main looper is run briefly so the validation toast is posted before it is read.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("客户姓名不能为空", ShadowToast.getTextOfLatestToast());

		type(create, R.id.customer_name_edit, "王五");
		type(create, R.id.customer_company_edit, "示例客户公司");
		// Each add button inserts one contact row, and child 0 of each root is the row filled in
		// next.
		PhoneScreen.tap(create.findViewById(R.id.customer_phone_add_btn));
		PhoneScreen.tap(create.findViewById(R.id.customer_email_add_btn));
		((EditText) ((ViewGroup) create.findViewById(R.id.customer_phone_add_root)).getChildAt(0).findViewById(R.id.customer_contact_edit)).setText("13800000000");
		((EditText) ((ViewGroup) create.findViewById(R.id.customer_email_add_root)).getChildAt(0).findViewById(R.id.customer_contact_edit)).setText("w@example.com");
		ArrayList<String> followers = new ArrayList<String>();
		followers.add(colleague.getId());
		// Calls onActivityResult directly with request code 36, result code 55 and the colleague's
		// id, in place of going through a followers picker screen.
		create.onActivityResult(36, 55, new Intent().putStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY", followers));
		PhoneScreen.shown(firstEdit(create.findViewById(R.id.application_item))).setText("展会");
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> !server.table("crm_customers").isEmpty());
		// The table has only this customer, so the first value is the saved row.
		JSONObject saved = server.table("crm_customers").values().iterator().next();
		assertEquals("王五", saved.getString("name"));
		assertEquals("示例客户公司", saved.getString("company_name"));
		assertEquals("13800000000", saved.getJSONArray("phones").getString(0));
		assertEquals("w@example.com", saved.getJSONArray("emails").getString(0));
		assertTrue(saved.getJSONArray("owner_uids").contains(me.getId()));
		assertTrue(saved.getJSONArray("follower_uids").contains(colleague.getId()));
		// ext_info holds the custom field values as one string, so only containment of the typed
		// value is checked.
		assertTrue(saved.getString("ext_info").contains("展会"));

		String id = saved.getString("id");
		// The edit form loads the customer by id from DataService, so this waits until the
		// customer is cached.
		waitFor(() -> DataService.getInstance().getCustomer(id) != null);
		CrmCreateCustomerActivity edit = Robolectric.buildActivity(CrmCreateCustomerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CrmCreateCustomerActivity.class).putExtra("INTENT_CUSTOMER_ID_KEY", id))
				.setup().visible().get();
		type(edit, R.id.customer_name_edit, "王五五");
		PhoneScreen.tap(edit.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> "王五五".equals(server.table("crm_customers").get(id).getString("name")));
	}

	/**
	 * Searches depth first in pre-order and returns the view itself if it is an EditText. It
	 * returns null when no EditText is found, including for a leaf view that is not an EditText.
	 */
	private static EditText firstEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
