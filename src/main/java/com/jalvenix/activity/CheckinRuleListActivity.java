/*
 * On start, loads the company's rule set with a background task and lists each rule's name as a
 * row. A tap on a row, or the add button, hands the whole current set to the rule editor, along
 * with the tapped position or -1 for a new rule. When the editor returns a set, it replaces the
 * held set and the rows are rebuilt from it. The rules field is therefore the single source read
 * by both the list rows and the editor calls.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The company's attendance rules (a manager's screen): tap one to edit it, or add one, in
 * SettingCheckInActivity; its result 73 carries the saved set, shown at once.
 */
public class CheckinRuleListActivity extends GroupsBaseActivity {
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * Starts as an empty set, so the add button passes a real set even before the load finishes;
	 * row positions follow the order of getAtd_configs.
	 */
	private SelectCheckRuleContent rules = new SelectCheckRuleContent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_rule_list);
		listView = (ListView) findViewById(R.id.checkin_rule_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same getAtd_configs order that showRules used, so the
				// third row opens the third rule.
				ActivityNavigator.openCheckinRule(CheckinRuleListActivity.this, rules, position);
			}
		});
		findViewById(R.id.checkin_rule_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 stands for a new rule instead of an index into the set.
				ActivityNavigator.openCheckinRule(CheckinRuleListActivity.this, rules, -1);
			}
		});
		new RulesTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	private void showRules() {
		// Clearing first keeps rows from doubling up when a saved set replaces the loaded one.
		adapter.clear();
		for (CheckinSettingContent rule : rules.getAtd_configs()) {
			adapter.add(rule.getAtd_name());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 73 with a set attached changes the list; any other return, such as a
		// back press, leaves the rows as they were.
		if (resultCode == 73 && data != null) {
			SelectCheckRuleContent saved = (SelectCheckRuleContent) data.getSerializableExtra("INTENT_CHECK_SELECT_INFO_KEY");
			if (saved != null) {
				rules = saved;
				showRules();
			}
		}
	}

	private class RulesTask extends AsyncTask<Void, Void, SelectCheckRuleListContent> {
		@Override
		protected SelectCheckRuleListContent doInBackground(Void... params) {
			return ApiClient.getCheckRules();
		}

		@Override
		protected void onPostExecute(SelectCheckRuleListContent result) {
			// When the check fails or the data part is null, the held set and the rows stay as
			// they were.
			if (UiUtils.checkResult(result, CheckinRuleListActivity.this, true) && result.getData() != null) {
				rules = result.getData();
				showRules();
			}
		}
	}
}
