/*
 * Looks up the project and builds a two-page pager whose fragments this activity creates and sets
 * up through the TabCallback methods. It keeps the title and tab counts in step with page loads.
 * Each page gets the project and the shared headerMover, through which the lists shift the header
 * as they scroll. Coming back from a task screen with one of the listed result codes reloads both
 * pages.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.ProjectSectionFragment;
import com.jalvenix.activity.fragment.ProjectTaskFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The tasks of one project (INTENT_PROJECT_ID_KEY, a project DataService holds): the open ones by
 * day (ProjectSectionFragment) and the done ones in pages (ProjectTaskFragment), under a 180 dp
 * header that moves up with the lists.
 */
public class ProjectTaskListActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {

	/** What the lists tell their host about scrolling. */
	public interface TaskCallback {
		/** A swipe up (up) or down; true when the host took it. */
		boolean onSwipe(boolean up);

		/** The lists' top moved to top (0 to -180 dp). */
		void onTopOffsetChanged(int top);

		/** The lists scrolled past their top. */
		void onScrolledPastTop();
	}

	private ProjectItemContent project;
	private View header;
	private TextView titleText;
	private TextView doingTab;
	private TextView doneTab;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Shared by both pages. It never takes a swipe, since it always returns false. It only shifts
	 * the header by the offset given, or by its whole height to hide it once the lists pass their
	 * top.
	 */
	private final TaskCallback headerMover = new TaskCallback() {
		@Override
		public boolean onSwipe(boolean up) {
			return false;
		}

		@Override
		public void onTopOffsetChanged(int top) {
			header.setTranslationY(top);
		}

		@Override
		public void onScrolledPastTop() {
			header.setTranslationY(-header.getHeight());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_task_list);
		// A project id that DataService does not know closes the screen at once; the return stops
		// the rest of onCreate, which reads project, from running.
		project = DataService.getInstance().getProject(getIntent().getStringExtra("INTENT_PROJECT_ID_KEY"));
		if (project == null) {
			finish();
			return;
		}
		header = findViewById(R.id.project_task_header);
		titleText = (TextView) findViewById(R.id.project_task_title);
		titleText.setText(project.getTitle());
		findViewById(R.id.project_task_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.project_task_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCreateTask(ProjectTaskListActivity.this, project.getFrom_group_id(), project.getId(), "", false);
			}
		});
		doingTab = (TextView) findViewById(R.id.project_task_tab_doing);
		doneTab = (TextView) findViewById(R.id.project_task_tab_done);
		ViewPager pager = (ViewPager) findViewById(R.id.project_task_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		// The page order here (open tasks, then done tasks) must match createTabFragment, the two
		// tab click handlers and onTabSelected, which all use positions 0 and 1.
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(ProjectSectionFragment.class);
		pages.add(ProjectTaskFragment.class);
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		doingTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(0);
			}
		});
		doneTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(1);
			}
		});
		updateTabs();
		pagerAdapter.selectTab(0);
	}

	/**
	 * The labels read "not done (n)" and "done (n)" from the project's counts, so they change only
	 * when project is replaced.
	 */
	private void updateTabs() {
		doingTab.setText("未完成(" + project.getDoingCount() + ")");
		doneTab.setText("已完成(" + project.getComplete_count() + ")");
	}

	/**
	 * The title carries a loading mark until onPageLoadSuccess or onPageLoadFailed sets it again.
	 */
	public void onPageLoadStart(int page) {
		titleText.setText(project.getTitle() + "(加载中)");
	}

	public void onPageLoadSuccess(int page) {
		// Takes DataService's stored copy of the project after a load so the title and counts
		// match it; if nothing is stored under the id, the old object stays.
		ProjectItemContent saved = DataService.getInstance().getProject(project.getId());
		if (saved != null) {
			project = saved;
		}
		titleText.setText(project.getTitle());
		updateTabs();
	}

	public void onPageLoadFailed(int page) {
		titleText.setText(project.getTitle() + "(加载失败)");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A task was made or changed: the lists load again.
		if (resultCode == 6 || resultCode == 5 || resultCode == 51 || resultCode == 4) {
			// Both pages are asked to reload; a page the adapter has not created yet comes back
			// null and is skipped.
			for (int i = 0; i < 2; i++) {
				SmartCoverBaseFragment fragment = pagerAdapter.getFragment(i);
				if (fragment != null) {
					fragment.refreshData(false);
				}
			}
		}
	}

	@Override
	public void onTabSelected(int position) {
		doingTab.setSelected(position == 0);
		doneTab.setSelected(position == 1);
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment == null) {
			return;
		}
		// Every page gets the project and its position. setCallback is declared on the two
		// subclasses, so each branch casts before handing over headerMover.
		fragment.setupData(this, project, position, pagerAdapter);
		if (fragment instanceof ProjectSectionFragment) {
			((ProjectSectionFragment) fragment).setCallback(headerMover);
		} else if (fragment instanceof ProjectTaskFragment) {
			((ProjectTaskFragment) fragment).setCallback(headerMover);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		// Position 0 is the open-task page; any other position gets the done-task page.
		return position == 0 ? new ProjectSectionFragment() : new ProjectTaskFragment();
	}
}
