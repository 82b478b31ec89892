/*
 * Two-page project browser whose tab labels show the active and archived counts. The counts start
 * from the intent extras. updateTabs relabels the tabs and also sets RESULT_OK with the current
 * counts, so the caller gets them back on any exit, including an immediate back press. Each page
 * receives its scope key through setupData when the adapter creates it. setProjectCount updates
 * the archived count, and a created project makes the active page reload.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.ArchivedProjectFragment;
import com.jalvenix.activity.fragment.ProjectListFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;

import java.util.ArrayList;

/**
 * The projects of a department (INTENT_GROUP_ID_KEY; "" for those across departments): the
 * active ones (ProjectListFragment) and the archived ones (ArchivedProjectFragment, keyword
 * "archive_" + department). Answers the counts with INTENT_PROJECT_COUNT_KEY and
 * INTENT_PROJECT_ARCHIVE_KEY.
 */
public class GroupProjectListActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	private String groupId = "";
	private boolean crossDep = false;
	private String projectCount = "0";
	private String archiveCount = "0";
	private TextView doingTab;
	private TextView archivedTab;
	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_project_list);
		Intent intent = getIntent();
		// Read twice so that a missing extra becomes "" rather than null; that "" is also passed
		// on to project creation and to both pages.
		groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY") == null ? "" : intent.getStringExtra("INTENT_GROUP_ID_KEY");
		crossDep = intent.getBooleanExtra("INTENT_PROJECT_CROSSDEP_KEY", false);
		// Counts stay strings; valueOr turns a missing or empty extra into "0", so null or "" give
		// "0" while "7" stays "7".
		projectCount = valueOr(intent.getStringExtra("INTENT_PROJECT_COUNT_KEY"), "0");
		archiveCount = valueOr(intent.getStringExtra("INTENT_PROJECT_ARCHIVE_KEY"), "0");

		((TextView) findViewById(R.id.group_project_title)).setText("项目");
		findViewById(R.id.group_project_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.group_project_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// crossDep, read from INTENT_PROJECT_CROSSDEP_KEY, is passed through unchanged to
				// project creation.
				ActivityNavigator.openCreateProject(GroupProjectListActivity.this, groupId, crossDep);
			}
		});
		doingTab = (TextView) findViewById(R.id.group_project_tab_doing);
		archivedTab = (TextView) findViewById(R.id.group_project_tab_archived);
		ViewPager pager = (ViewPager) findViewById(R.id.group_project_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(ProjectListFragment.class);
		pages.add(ArchivedProjectFragment.class);
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		doingTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(0);
			}
		});
		archivedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(1);
			}
		});
		// Runs before any page loads, so the tabs and the returned result already carry the passed
		// counts.
		updateTabs();
		pagerAdapter.selectTab(0);
	}

	private static String valueOr(String value, String fallback) {
		return value == null || value.equals("") ? fallback : value;
	}

	private void updateTabs() {
		doingTab.setText("进行中(" + projectCount + ")");
		archivedTab.setText("已归档(" + archiveCount + ")");
		Intent result = new Intent();
		result.putExtra("INTENT_PROJECT_COUNT_KEY", projectCount);
		result.putExtra("INTENT_PROJECT_ARCHIVE_KEY", archiveCount);
		// Set again on each update, so the last call wins and finish returns the latest counts.
		setResult(RESULT_OK, result);
	}

	/** The archived list holds count projects. */
	public void setProjectCount(int count) {
		// Only the archived count changes and projectCount keeps the value passed in: a count of 3
		// makes the archived tab read (3) and sets the result's INTENT_PROJECT_ARCHIVE_KEY to "3".
		archiveCount = String.valueOf(count);
		updateTabs();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AppConstants.REQUEST_PROJECT_CREATE && resultCode == RESULT_OK) {
			// Only the active page reloads, and only if the adapter has already created it; the
			// archived list is not refreshed.
			SmartCoverBaseFragment fragment = pagerAdapter.getFragment(0);
			if (fragment instanceof ProjectListFragment) {
				((ProjectListFragment) fragment).refresh();
			}
		}
	}

	@Override
	public void onTabSelected(int position) {
		doingTab.setSelected(position == 0);
		archivedTab.setSelected(position == 1);
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			// Page 0 gets the department id as it is and page 1 gets it prefixed: "12" gives
			// "archive_12", and "" gives "archive_".
			fragment.setupData(this, position == 0 ? groupId : "archive_" + groupId, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		return position == 0 ? new ProjectListFragment() : new ArchivedProjectFragment();
	}
}
