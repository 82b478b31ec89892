/*
 * Lists the customers from DataService that pass the search field's filter, and returns the tapped
 * customer's id as the result. onCreate wires the list and the search field, then runs search("")
 * so the full permitted list shows before any typing. The search method fills found and names
 * together, so a row's position in the adapter is always its index in found.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Picks one of the customers that the user (INTENT_USER_ID_KEY) manages, searched by name or
 * company; the result is INTENT_CUSTOMER_ID_KEY.
 */
public class CrmCustomerPickerActivity extends CrmSimpleScreen {

	/**
	 * Runs parallel to names: entry i is the customer shown in row i, and the click handler relies
	 * on that to turn a position into an id.
	 */
	private final ArrayList<CustomerItemContent> found = new ArrayList<CustomerItemContent>();
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_picker);
		// A null or "" user id turns off the manager test in search, so then every customer can be
		// picked.
		userId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
		setupTitle("选择客户", null, null);
		ListView list = (ListView) findViewById(R.id.customer_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("INTENT_CUSTOMER_ID_KEY", found.get(position).getId());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((EditText) findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed and lower-cased because search lower-cases the name and
				// company before its contains test. An empty field matches every customer.
				search(s.toString().trim().toLowerCase());
			}
		});
		search("");
	}

	private void search(String keyword) {
		// Both lists are cleared and refilled together, and only then is the adapter notified,
		// which keeps rows and found aligned. Example: keyword "li" keeps a customer named "Li
		// Wei" of company "Acme", because the name matches.
		found.clear();
		names.clear();
		for (CustomerItemContent customer : DataService.getInstance().getCustomers()) {
			if ((userId == null || userId.equals("") || customer.isCustomerManager(userId))
					&& (customer.getName().toLowerCase().contains(keyword)
					|| customer.getShowCompanyname().toLowerCase().contains(keyword))) {
				found.add(customer);
				names.add(customer.getName() + "  " + customer.getShowCompanyname());
			}
		}
		adapter.notifyDataSetChanged();
		EmptyListHintView hint = (EmptyListHintView) findViewById(R.id.empty_hint);
		if (found.isEmpty()) {
			hint.showHint();
		} else {
			hint.hideHint();
		}
	}
}
