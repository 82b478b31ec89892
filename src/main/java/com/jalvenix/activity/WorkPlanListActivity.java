/*
 * Shows the user's work plans as text rows, loaded from the server when the screen opens and again
 * after a plan is created. LoadTask fetches on the shared request executor. On the UI thread it
 * replaces plans and the adapter's rows together, keeping row i tied to plans.get(i) for the tap
 * that opens details. onActivityResult starts a fresh LoadTask only for request 75 answered with
 * 76.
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
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanListContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The user's work plans (ActivityNavigator.openWorkPlan): each row shows a plan and its state and
 * opens the plan; "+" makes a new plan (request 75, answered 76), after which the list reloads.
 */
public class WorkPlanListActivity extends GroupsBaseActivity {

	/**
	 * Parallel to the adapter rows; a row position indexes into this list.
	 */
	private final ArrayList<WorkPlanContent> plans = new ArrayList<WorkPlanContent>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_plan_list);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCreateWorkPlan(WorkPlanListActivity.this);
			}
		});
		ListView list = (ListView) findViewById(R.id.work_plan_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityNavigator.openWorkPlanDetail(WorkPlanListActivity.this, plans.get(position).getId());
			}
		});
		new LoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other request or result code, a cancel included, leaves the list unchanged.
		if (requestCode == 75 && resultCode == 76) {
			new LoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, WorkPlanListContent> {
		@Override
		protected WorkPlanListContent doInBackground(Void... params) {
			return ApiClient.getWorkPlans(currentUser.getId(), currentUser.getToken());
		}

		@Override
		protected void onPostExecute(WorkPlanListContent result) {
			// A failed result, or one without data, keeps the rows already shown.
			if (UiUtils.checkResult(result, WorkPlanListActivity.this, true) && result.getData() != null) {
				plans.clear();
				plans.addAll(result.getData());
				adapter.clear();
				for (WorkPlanContent plan : plans) {
					// For example, plan "Q3" with state "进行中" becomes "Q3  进行中".
					adapter.add(plan.getPlan_name() + "  " + plan.getStatus_str());
				}
			}
		}
	}
}
