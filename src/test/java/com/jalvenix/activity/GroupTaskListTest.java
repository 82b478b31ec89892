package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.next;
import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A group's task list, and creating a task in that group. */
@RunWith(RobolectricTestRunner.class)
public class GroupTaskListTest extends TaskTestBase {
	@Test
	public void groupListShowsItsTasksAndCreatesInTheGroup() throws Exception {
		task("周报", "2030-01-02 18:00:00", "g1");
		task("别组的任务", "2030-01-02 18:00:00", "g2");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupTaskListActivity.class)
				.putExtra("INTENT_TASK_FILTER_KEY", "g1");
		GroupTaskListActivity screen = Robolectric.buildActivity(GroupTaskListActivity.class, intent).setup().visible().get();
		ListView list = (ListView) screen.findViewById(R.id.task_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("周报", ((com.jalvenix.content.JobListContent.JobItemContent) list.getAdapter().getItem(1)).getContent());
		screen.findViewById(R.id.group_task_create).performClick();
		Intent create = next(screen);
		assertEquals("com.jalvenix.activity.CreateTaskActvityNew", create.getComponent().getClassName());
		assertEquals("g1", create.getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
