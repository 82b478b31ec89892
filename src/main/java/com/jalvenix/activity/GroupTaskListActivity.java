package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.GroupTaskFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.TaskListFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;

import java.util.ArrayList;

/**
 * The tasks of one scope key (a group id, p2p_<uid>, project_<id>, customer_<id> or
 * workplan_<id>): open tasks by day (GroupTaskFragment) and done ones in pages (TaskListFragment).
 * A pull on a list, or the bottom button, creates a task in the scope.
 */
public class GroupTaskListActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	private static final String[] PREFIXES = { "project_", "customer_", "workplan_", "p2p_" };

	private String filter = "";
	private String taskCount = "0";
	private String completeCount = "0";
	private int openCount = 0;
	private TextView titleText;
	private TextView doingTab;
	private TextView doneTab;
	private LinearLayout bottomView;
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_task_list);
		filter = getIntent().getStringExtra("INTENT_TASK_FILTER_KEY");
		if (filter == null) {
			filter = "";
		}
		taskCount = valueOr(getIntent().getStringExtra("INTENT_TASK_COUNT_KEY"), "0");
		completeCount = valueOr(getIntent().getStringExtra("INTENT_TASK_COMPLETE_COUNT_KEY"), "0");

		titleText = (TextView) findViewById(R.id.group_task_title);
		titleText.setText("任务");
		findViewById(R.id.group_task_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		doingTab = (TextView) findViewById(R.id.group_task_tab_doing);
		doneTab = (TextView) findViewById(R.id.group_task_tab_done);
		bottomView = (LinearLayout) findViewById(R.id.group_task_bottom);
		findViewById(R.id.group_task_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTask();
			}
		});
		pager = (ViewPager) findViewById(R.id.group_task_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(GroupTaskFragment.class);
		pages.add(TaskListFragment.class);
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

	private static String valueOr(String value, String fallback) {
		return value == null || value.equals("") ? fallback : value;
	}

	/** Creates a task in this screen's scope. */
	private void createTask() {
		if (filter.startsWith("customer_")) {
			ActivityNavigator.openCreateTask(this, "", "", filter.substring("customer_".length()), false);
		} else if (filter.startsWith("workplan_")) {
			ActivityNavigator.openCreateWorkplanTask(this, "", "", getGroupId());
		} else if (filter.startsWith("project_")) {
			ActivityNavigator.openCreateTask(this, getProjectGroupId(), filter.substring("project_".length()), "", false);
		} else {
			ActivityNavigator.openCreateTask(this, filter, "", "", false);
		}
	}

	private void updateTabs() {
		doingTab.setText("未完成(" + openCount + ")");
		doneTab.setText("已完成(" + completeCount + ")");
	}

	/** The group of a group list, or the plan of a work-plan list; "" for the other scopes. */
	public String getGroupId() {
		if (filter.startsWith("workplan_")) {
			return filter.substring("workplan_".length());
		}
		for (String prefix : PREFIXES) {
			if (filter.startsWith(prefix)) {
				return "";
			}
		}
		return filter;
	}

	/** The group new project tasks go in: none here, the project places them. */
	public String getProjectGroupId() {
		return "";
	}

	/** All the project's tasks, those the user can't see included. */
	public String getProjectTaskTotal() {
		return taskCount;
	}

	/** The project's open tasks, those the user can't see included. */
	public String getProjectTaskCount() {
		return String.valueOf(Math.max(0, com.jalvenix.base.UiUtils.parseInt(taskCount, 0) - com.jalvenix.base.UiUtils.parseInt(completeCount, 0)));
	}

	public View getBottomView() {
		return bottomView;
	}

	public void onPageLoadStart(int page) {
		titleText.setText("任务(加载中)");
	}

	public void onPageLoadSuccess(int page) {
		titleText.setText("任务");
	}

	public void onPageLoadFailed(int page) {
		titleText.setText("任务(加载失败)");
	}

	/** The done list reached its last page with count tasks on it. */
	public void onLastPageLoaded(int count) {
		titleText.setText("任务");
	}

	/** The open list holds count tasks. */
	public void setTaskCount(int count) {
		openCount = count;
		updateTabs();
		// The opener (request 46) shows the counts it gets back.
		setResult(RESULT_OK, new android.content.Intent().putExtra("INTENT_JOB_COUNT_KEY", String.valueOf(count))
				.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A task was made, completed or changed: both lists load again.
		if (resultCode == 6 || resultCode == 5 || resultCode == 51 || resultCode == 4) {
			for (int i = 0; i < 2; i++) {
				SmartCoverBaseFragment fragment = pagerAdapter.getFragment(i);
				if (fragment instanceof GroupTaskFragment) {
					((GroupTaskFragment) fragment).loadTasks();
				} else if (fragment instanceof TaskListFragment) {
					((TaskListFragment) fragment).loadTasks(true);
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
		if (fragment != null) {
			fragment.setupData(this, filter, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		return position == 0 ? new GroupTaskFragment() : new TaskListFragment();
	}
}
