package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** On the alternative task home (HomeTaskActivity): my, assigned and done tasks by the title's menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTaskTest extends TaskTestBase {
	@Test
	public void menuSwitchesBetweenMyAssignedAndDoneTasks() throws Exception {
		task("我的事", "2030-01-02 10:00:00", "");
		JobDetailContent assigned = new JobDetailContent();
		assigned.setContent("给别人的");
		assigned.getOwners().add(owner(other));
		// Made by the current user with the other user as owner, so it belongs under the assigned
		// list.
		make(me, assigned);
		String done = task("做完的", "", "").getId();
		// Completing this task moves it out of the open lists and into the completed list.
		ApiClient.updateJobStatus(me.getId(), me.getToken(), done, me.getId(), "", "5-complete", "", "");
		HomeTaskActivity home = Robolectric.buildActivity(HomeTaskActivity.class).setup().visible().get();
		// Waits until the main list holds two task rows, which also means the first load has
		// finished.
		waitFor(() -> count((ListView) home.findViewById(R.id.task_list)) == 2);

		choose(home, R.id.my_distribute_btn);
		assertEquals("你分配的任务", ((TextView) home.findViewById(R.id.groups_titlebar_middle_text)).getText().toString());
		ListView given = (ListView) home.findViewById(R.id.distribute_task_list);
		// Only the task given to the other user is listed as assigned.
		waitFor(() -> count(given) == 1);
		assertEquals("给别人的", first(given));

		choose(home, R.id.my_complete_btn);
		ListView completed = (ListView) home.findViewById(R.id.complete_task_list);
		waitFor(() -> count(completed) == 1);
		assertEquals("做完的", first(completed));
	}

	@Test
	public void moreDoneTasksAfterReopeningOneRepeatNone() throws Exception {
		// 21 completed tasks, one more than the first page shows below.
		for (int i = 1; i <= 21; i++) {
			String done = task("做完的" + i, "", "").getId();
			ApiClient.updateJobStatus(me.getId(), me.getToken(), done, me.getId(), "", "5-complete", "", "");
		}
		HomeTaskActivity home = Robolectric.buildActivity(HomeTaskActivity.class).setup().visible().get();
		choose(home, R.id.my_complete_btn);
		ListView completed = (ListView) home.findViewById(R.id.complete_task_list);
		// The first page of completed tasks shows 20.
		waitFor(() -> count(completed) == 20);

		// Tapping the done toggle on the first shown row reopens that task, so it leaves the
		// completed list.
		PhoneScreen.tap(PhoneScreen.shown(completed).findViewById(R.id.job_row_done));
		waitFor(() -> count(completed) == 19);
		// Scrolls by a full list height several times, so the footer is laid out on screen for the
		// tap below.
		for (int i = 0; i < 5; i++) {
			PhoneScreen.shown(completed).scrollListBy(completed.getHeight());
		}
		TextView more = (TextView) find(PhoneScreen.shown(completed), "点击加载更多");
		PhoneScreen.tap((View) more.getParent());
		// Polls until the footer text has left its loading state.
		waitFor(() -> !more.getText().toString().equals("正在加载..."));
		// 20 completed tasks remain after one was reopened; seeing exactly 20 shows the extra page
		// added only the one task that was missing and repeated none.
		assertEquals(20, count(completed));
	}

	/**
	 * Opens the title's popup menu, then clicks the chosen entry in the latest popup.
	 */
	private static void choose(HomeTaskActivity home, int button) {
		PhoneScreen.tap(home.findViewById(R.id.groups_titlebar_middle_btn));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/**
	 * Counts only JobItemContent rows, and 0 when the list has no adapter yet, so it is safe to
	 * poll before the first load.
	 */
	private static int count(ListView list) {
		int tasks = 0;
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			tasks += list.getAdapter().getItem(i) instanceof JobItemContent ? 1 : 0;
		}
		return tasks;
	}

	/**
	 * Content of the first task row, or null if the list holds none.
	 */
	private static String first(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof JobItemContent) {
				return ((JobItemContent) list.getAdapter().getItem(i)).getContent();
			}
		}
		return null;
	}
}
