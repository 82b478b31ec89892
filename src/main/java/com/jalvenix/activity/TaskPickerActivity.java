/*
 * Copies the loaded job list, shows each job's content as a multi-choice row, and on confirm
 * gathers the ids of the checked rows.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Picks some of the user's open tasks (as last loaded): confirming answers RESULT_OK with their ids
 * in INTENT_WORK_PLAN_TASKS (a work plan takes them in).
 */
public class TaskPickerActivity extends GroupsBaseActivity {
	private final ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_picker);
		// A copy taken when the screen opens; row positions index this list, so it must not change
		// while the screen is up.
		jobs.addAll(DataService.getInstance().getJobList());
		ArrayList<String> contents = new ArrayList<String>();
		for (JobItemContent job : jobs) {
			contents.add(job.getContent());
		}
		listView = (ListView) findViewById(R.id.task_picker_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, contents));
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < jobs.size(); i++) {
					// Rows were added in jobs order, so list position i is jobs.get(i).
					if (listView.isItemChecked(i)) {
						ids.add(jobs.get(i).getId());
					}
				}
				// With nothing checked, no result is set, so the caller gets Android's default
				// RESULT_CANCELED and no data.
				if (!ids.isEmpty()) {
					setResult(RESULT_OK, new Intent().putStringArrayListExtra("INTENT_WORK_PLAN_TASKS", ids));
				}
				finish();
			}
		});
	}
}
