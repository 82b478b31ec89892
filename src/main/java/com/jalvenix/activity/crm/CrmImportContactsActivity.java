/*
 * Reads the phone's contacts and shows the named ones in a multiple-choice list. On the title bar
 * action, it turns each ticked contact into a new customer and sends them all to the server in one
 * request. contacts holds the listed contacts in row order, so importChecked can map a checked row
 * index straight to its contact. When the server accepts, the returned customers are stored in
 * DataService and RESULT_OK goes back to the caller.
 */
package com.jalvenix.activity.crm;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.R;
import com.jalvenix.base.PhoneContactHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds customers from the phone's contacts: the contacts ticked become customers with their
 * phones and emails, the user their owner.
 */
public class CrmImportContactsActivity extends CrmSimpleScreen {

	/**
	 * Holds only contacts with a non-empty name; index i matches list row i.
	 */
	private final ArrayList<PhoneContactHelper.PhoneContact> contacts = new ArrayList<PhoneContactHelper.PhoneContact>();
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_import_contacts);
		setupTitle("导入客户", "导入", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importChecked();
			}
		});
		List<PhoneContactHelper.PhoneContact> found = new PhoneContactHelper(this).getPhoneContacts();
		ArrayList<String> names = new ArrayList<String>();
		// getPhoneContacts may return null; the list then stays empty and the empty hint shows.
		if (found != null) {
			for (PhoneContactHelper.PhoneContact contact : found) {
				if (!contact.name.equals("")) {
					contacts.add(contact);
					// The row text is the name plus the first phone. A contact with no phone shows
					// the name followed by two spaces.
					names.add(contact.name + "  " + (contact.phones.isEmpty() ? "" : contact.phones.get(0)));
				}
			}
		}
		list = (ListView) findViewById(R.id.contact_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		EmptyListHintView hint = (EmptyListHintView) findViewById(R.id.empty_hint);
		if (contacts.isEmpty()) {
			hint.showHint();
		} else {
			hint.hideHint();
		}
	}

	private void importChecked() {
		ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
		// Loops up to contacts.size(), the row count, because the adapter rows were built from
		// contacts in the same order.
		for (int i = 0; i < contacts.size(); i++) {
			if (list.isItemChecked(i)) {
				CustomerItemContent customer = new CustomerItemContent();
				customer.setName(contacts.get(i).name);
				customer.setPhones(contacts.get(i).phones);
				customer.setEmails(contacts.get(i).emails);
				ArrayList<String> owners = new ArrayList<String>();
				// The current user becomes the sole owner. Every imported customer gets source
				// type "1".
				owners.add(currentUser.getId());
				customer.setOwner_uids(owners);
				customer.setSource_type("1");
				customers.add(customer);
			}
		}
		// If nothing is ticked, a toast shows and no request is made.
		if (customers.isEmpty()) {
			UiUtils.showToast("请选择联系人", 10);
			return;
		}
		// Serialised once, before the task starts; request() only sends this string with the
		// profile id and token.
		final String json = JSON.toJSONString(customers);
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.updateCustomers(profile.getId(), profile.getToken(), json);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (UiUtils.checkResult(result, CrmImportContactsActivity.this, true)) {
					// Runs only on a result that checkResult accepts; the cast expects
					// updateCustomers to answer with a CustomerListContent.
					DataService.getInstance().saveCustomers(((CustomerListContent) result).getData());
					UiUtils.showToast("导入成功", 10);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		task.execute();
	}
}
