/*
 * Checks the group task list screen in its two modes, chosen by the filter extra: a group id, or
 * "workplan_" followed by a plan id. The first test confirms that only the filtered group's tasks
 * appear and that the create button passes the group id on. The second builds a plan with 21 done
 * tasks, opens the done tab, loads more from the footer, and checks that the adapter ends up
 * holding every task exactly once. doneList finds the done page's ListView among the fragments,
 * and is polled because that page is created lazily.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.next;
import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.TaskListFragment;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A group's task list, and creating a task in that group; a plan's done tasks, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class GroupTaskListTest extends TaskTestBase {
	@Test
	public void groupListShowsItsTasksAndCreatesInTheGroup() throws Exception {
		// Two tasks in different groups; the filter below must drop the g2 task.
		task("周报", "2030-01-02 18:00:00", "g1");
		task("别组的任务", "2030-01-02 18:00:00", "g2");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupTaskListActivity.class)
				.putExtra("INTENT_TASK_FILTER_KEY", "g1");
		GroupTaskListActivity screen = Robolectric.buildActivity(GroupTaskListActivity.class, intent).setup().visible().get();
		ListView list = (ListView) screen.findViewById(R.id.task_list);
		// A count of two, with the task at position 1, means one non-task row ahead of it and the
		// g2 task left out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("周报", ((com.jalvenix.content.JobListContent.JobItemContent) list.getAdapter().getItem(1)).getContent());
		screen.findViewById(R.id.group_task_create).performClick();
		Intent create = next(screen);
		assertEquals("com.jalvenix.activity.CreateTaskActvityNew", create.getComponent().getClassName());
		// The create screen is told which group the new task belongs to.
		assertEquals("g1", create.getStringExtra("INTENT_GROUP_ID_KEY"));
	}

	@Test
	public void planDoneListLoadsEachTaskOnce() throws Exception {
		// Creates the plan through the API, with a monthly time setting and no second argument.
		String planId = ApiClient.saveWorkPlan("{\"plan_name\":\"Q plan\",\"time\":{\"type\":\"month\"}}", "").getData().getId();
		ArrayList<String> ids = new ArrayList<String>();
		// Each task is marked complete right after it is made, so all 21 belong to the done list.
		for (int i = 0; i < 21; i++) {
			ids.add(task("做完的" + i, "", "").getId());
			ApiClient.updateJobStatus(me.getId(), me.getToken(), ids.get(i), me.getId(), "", "5-complete", "", "");
		}
		// Adds every id to the plan in one call, sent as a JSON array.
		ApiClient.addWorkPlanTasks(planId, "", JSON.toJSONString(ids));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupTaskListActivity.class)
				.putExtra("INTENT_TASK_FILTER_KEY", "workplan_" + planId);
		GroupTaskListActivity screen = Robolectric.buildActivity(GroupTaskListActivity.class, intent).setup().visible().get();
		PhoneScreen.tap(screen.findViewById(R.id.group_task_tab_done));
		// The done page and its adapter appear only after the tab is opened and the first page
		// loads, so each step is null-checked.
		waitFor(() -> doneList(screen) != null && doneList(screen).getAdapter() != null && doneList(screen).getAdapter().getCount() > 1);
		ListView list = doneList(screen);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the adapter's last row; it is built once, so the waits below watch the
		// same view.
		View footer = rows.getView(rows.getCount() - 1, null, list);
		// The load-more text appears only after the first page has arrived and more rows remain.
		waitFor(() -> find(footer, "点击加载更多") != null);
		((View) find(footer, "点击加载更多").getParent()).performClick();
		// The footer shows a loading text while the next page is fetched; once that text is gone,
		// the load has finished.
		waitFor(() -> find(footer, "正在加载...") == null);
		// Exactly 21 means the second page added only the tasks that were missing, with none
		// dropped or repeated.
		assertEquals(21, ((JobListAdapter) rows.getWrappedAdapter()).getJobs().size());
	}

	/**
	 * Returns null until a TaskListFragment has a view, and otherwise the first such fragment's
	 * list.
	 */
	private static ListView doneList(GroupTaskListActivity screen) {
		for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
			if (page instanceof TaskListFragment && page.getView() != null) {
				return (ListView) page.getView().findViewById(R.id.task_list);
			}
		}
		return null;
	}
}
