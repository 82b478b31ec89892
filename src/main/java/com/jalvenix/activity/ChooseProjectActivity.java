/*
 * Filters the data service's projects into a plain list view built in code, with no layout file.
 * The kept projects are stored in the same order as the displayed names, so a tapped row's
 * position finds its project. Cancelled is set as the answer up front, so backing out without a
 * tap returns RESULT_CANCELED.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The project chooser of a job (ActivityNavigator.openChooseProject, request 44): the active
 * projects of the department INTENT_GROUP_ID_KEY, or the cross-department ones. A tap answers
 * RESULT_OK with INTENT_PROJECT_ID_KEY and the project's department (INTENT_GROUP_ID_KEY).
 */
public class ChooseProjectActivity extends GroupsBaseActivity {
	private final ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		boolean crossDept = getIntent().getBooleanExtra("INTENT_PROJECT_CROSSDEP_KEY", false);
		ArrayList<String> names = new ArrayList<String>();
		for (ProjectItemContent project : DataService.getInstance().getProjects()) {
			// A project is skipped when it is archived ("1"), when its cross-department flag
			// differs from the one requested, or, for a normal request, when it belongs to another
			// department. A null group id is compared as "", which matches only projects with an
			// empty from_group_id. With crossDept true, every unarchived cross-department project
			// is kept, whatever its department.
			boolean isCross = project.getIs_crossdep().equals("true");
			if (project.getIs_archive().equals("1") || isCross != crossDept
					|| (!crossDept && !project.getFrom_group_id().equals(groupId == null ? "" : groupId))) {
				continue;
			}
			projects.add(project);
			names.add(project.getTitle());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProjectItemContent project = projects.get(position);
				Intent intent = new Intent();
				intent.putExtra("INTENT_PROJECT_ID_KEY", project.getId());
				// The answer carries the project's own department, which for a cross-department
				// project can differ from the one passed in.
				intent.putExtra("INTENT_GROUP_ID_KEY", project.getFrom_group_id());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		setContentView(list);
		// This answer stands until a tap replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
}
