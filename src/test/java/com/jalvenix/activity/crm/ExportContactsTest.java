/*
 * Tests moving customers between the app and the phone's contacts. The contacts authority is
 * served by Contacts, an in-memory provider registered in start. The export test writes one
 * customer with a phone and one without, and expects only the first one's name and phone in the
 * provider. The import test seeds a name row and a phone row under one raw contact and checks the
 * phone on the customer the server created.
 */
package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.GroupsServer;

/** Customers imported from and exported to the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ExportContactsTest {
	private GroupsServer server;

	/** The phone's contacts: data rows (raw contact id, type, value) in memory. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so tests can seed and read rows without the provider instance; start clears it
		 * because static state would otherwise outlive a test. Each row holds raw contact id, mime
		 * type and value, matching the three cursor columns.
		 */
		static final ArrayList<Object[]> rows = new ArrayList<Object[]>();
		/**
		 * Raw contact ids handed out on insert, starting from 1 for each provider that is set up.
		 */
		private long ids = 0;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection and order are ignored; every query returns all rows in insertion
		 * order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"raw_contact_id", "mimetype", "data1"});
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// An insert whose path holds "raw_contacts" only creates a new id (1, 2, …); any other
			// insert stores a data row and returns its 1-based position.
			if (uri.getPath().contains("raw_contacts")) {
				return ContentUris.withAppendedId(uri, ++ids);
			}
			rows.add(new Object[] {values.getAsLong("raw_contact_id"), values.getAsString("mimetype"), values.getAsString("data1")});
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
		Contacts.rows.clear();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void exportsMyCustomers() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000051", "张三", null);
		ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\",\"phones\":[\"13800001111\"],\"owner_uids\":[\""
				+ me.getId() + "\"]},{\"name\":\"赵六\",\"owner_uids\":[\"0\"]}]");
		CrmTestSupport.use(me);
		CrmCustomerListActivity list = Robolectric.setupActivity(CrmCustomerListActivity.class);
		list.showExportDialog();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()));
		StringBuilder exported = new StringBuilder();
		for (Object[] row : Contacts.rows) {
			exported.append(row[2]).append(' ');
		}
		// Each exported data value in insertion order, each followed by a space.
		assertEquals("王五 13800001111 ", exported.toString());
	}

	@Test
	public void importsAContactAsACustomer() throws Exception {
		CrmTestSupport.use(CrmTestSupport.signIn(server, "13700000052", "张三", null));
		// Both rows share raw contact id 7, so the import screen reads one contact with a name and
		// a phone.
		Contacts.rows.add(new Object[] {7L, "vnd.android.cursor.item/name", "钱七"});
		Contacts.rows.add(new Object[] {7L, "vnd.android.cursor.item/phone_v2", "13900002222"});
		CrmImportContactsActivity screen = Robolectric.setupActivity(CrmImportContactsActivity.class);
		ListView contacts = (ListView) screen.findViewById(R.id.contact_list);
		// Checks the only row before confirming, so exactly one contact is imported.
		contacts.setItemChecked(0, true);
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> screen.isFinishing());
		assertEquals("13900002222", server.rows("crm_customers").get(0).getJSONArray("phones").getString(0));
	}
}
