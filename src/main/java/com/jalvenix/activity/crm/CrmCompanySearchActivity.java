/*
 * Filters the companies held by DataService locally on each edit of the search box, with no server
 * call. search rebuilds found and titles together, so list position i is found.get(i). It then
 * notifies the adapter, which wraps titles directly, and decides whether to offer the typed text
 * as a free name. pick is the single exit: it returns a name and an id as RESULT_OK, and a typed
 * name goes back with an empty id.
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
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Searches the CRM companies by name or alias and returns the one picked
 * (INTENT_CRM_COMPANY_NAME_KEY, INTENT_CRM_COMPANY_ID_KEY). Unless INTENT_CRM_COMPANY_SELECT_KEY
 * asks for an existing one, the typed name may be used as it is (with no id).
 */
public class CrmCompanySearchActivity extends CrmSimpleScreen {

	/**
	 * Parallel to titles and the list rows.
	 */
	private final ArrayList<CrmCompanyItemContent> found = new ArrayList<CrmCompanyItemContent>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private boolean selectOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_company_search);
		selectOnly = getIntent().getBooleanExtra("INTENT_CRM_COMPANY_SELECT_KEY", false);
		setupTitle("选择公司", null, null);
		ListView list = (ListView) findViewById(R.id.search_list);
		// The adapter wraps the titles list itself, so search only refills titles and calls
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CrmCompanyItemContent company = found.get(position);
				pick(company.getTitle(), company.getId());
			}
		});
		final TextView useText = (TextView) findViewById(R.id.search_use_text);
		useText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text goes back with an empty id, which marks a name not chosen from
				// the list.
				pick(text(R.id.search_edit), "");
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
				search(s.toString().trim());
			}
		});
		// An empty keyword matches every company, because every string contains "".
		search("");
	}

	private void search(String keyword) {
		found.clear();
		titles.clear();
		for (CrmCompanyItemContent company : DataService.getInstance().getCrmCompanies()) {
			// The match is case-insensitive on title or alias: "ab" matches a title "ABC Ltd" or
			// an alias "xAb".
			if (company.getTitle().toLowerCase().contains(keyword.toLowerCase())
					|| company.getAlias().toLowerCase().contains(keyword.toLowerCase())) {
				found.add(company);
				titles.add(company.getTitle());
			}
		}
		adapter.notifyDataSetChanged();
		TextView useText = (TextView) findViewById(R.id.search_use_text);
		// The free-name row shows only when picking an existing company is not required, something
		// is typed, and no match has exactly that title. The exact-title test is case-sensitive:
		// with a company titled "ABC", typing "ABC" hides the row, while "AB" shows "使用“AB”".
		boolean typed = !selectOnly && !keyword.equals("") && !titles.contains(keyword);
		useText.setVisibility(typed ? View.VISIBLE : View.GONE);
		// The text is updated even when the row is hidden.
		useText.setText("使用“" + keyword + "”");
		EmptyListHintView hint = (EmptyListHintView) findViewById(R.id.empty_hint);
		if (found.isEmpty()) {
			hint.showHint();
		} else {
			hint.hideHint();
		}
	}

	private void pick(String name, String id) {
		Intent data = new Intent();
		data.putExtra("INTENT_CRM_COMPANY_NAME_KEY", name);
		data.putExtra("INTENT_CRM_COMPANY_ID_KEY", id);
		setResult(RESULT_OK, data);
		finish();
	}
}
