/*
 * Makes a task due today, one due later and one completed through the server, signs in through the
 * launcher and then opens TaskActivity directly. It waits until each of the three tab counters
 * reads 1, then taps the later tab and the today tab and checks the first task row each one shows.
 * The server, users and task helpers come from TaskTestBase, and the polling comes from
 * StartFlowTest.waitFor.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the task home (TaskActivity): the tab counters and the lists of the today and later tabs. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends TaskTestBase {
	@Test
	public void tabsCountAndListTheTasks() throws Exception {
		task("今天的", today("23:59:00"), "");
		task("以后的", "2030-01-01 10:00:00", "");
		String done = task("做完的", "", "").getId();
		// Status "5-complete" marks the third task as done, so it leaves the open lists but still
		// counts in its own counter.
		ApiClient.updateJobStatus(me.getId(), me.getToken(), done, me.getId(), "", "5-complete", "", "");
		ApiClient.createCompany(me.getId(), me.getToken(), "A");
		// The activity returned by the launcher sign-in is finished at once; only the signed-in
		// state it leaves behind is needed here.
		com.jalvenix.activity.home.HomeTestBase.signInFromTheLauncher("13900000001", "secret1").finish();
		TaskActivity home = Robolectric.buildActivity(TaskActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("INTENT_TYPE_KEY", 1)).setup().visible().get();
		// Each counter is read from either of two text views, so a match in either one is enough;
		// all three must read "1" before the tabs are tapped.
		waitFor(() -> shows(home, R.id.flipper_text_1, R.id.flipper_text_2, "1") && shows(home, R.id.flipper_text_3, R.id.flipper_text_4, "1")
				&& shows(home, R.id.flipper_text_5, R.id.flipper_text_6, "1"));
		PhoneScreen.tap(home.findViewById(R.id.click_root_2));
		waitFor(() -> "以后的".equals(first((ListView) home.findViewById(R.id.task_list))));
		PhoneScreen.tap(home.findViewById(R.id.click_root_1));
		waitFor(() -> "今天的".equals(first((ListView) home.findViewById(R.id.task_list))));
	}

	/**
	 * True when either of the two text views reads exactly count.
	 */
	private static boolean shows(TaskActivity home, int a, int b, String count) {
		return count.equals(((TextView) home.findViewById(a)).getText().toString())
				|| count.equals(((TextView) home.findViewById(b)).getText().toString());
	}

	/**
	 * Skips rows that are not tasks and returns the first task's content. It returns null when the
	 * adapter is missing or has no task row, so a waitFor around it keeps polling.
	 */
	private static String first(ListView list) {
		ListAdapter rows = list.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof JobItemContent) {
				return ((JobItemContent) rows.getItem(i)).getContent();
			}
		}
		return null;
	}
}
