/*
 * TaskCalendarFragment is hosted in a plain FragmentActivity and given the server's job list, and
 * one day is selected. The test checks that the day's list shows the task due that day, and that
 * the create button starts an activity with an 08:00 to 09:00 slot on the selected day.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.TaskCalendarFragment;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import hirondelle.date4j.DateTime;

/** The tasks of a chosen day, and creating one for that day. */
@RunWith(RobolectricTestRunner.class)
public class TaskCalendarTest extends TaskTestBase {
	@Test
	public void dayListsItsTasksAndCreatesForThatDay() throws Exception {
		task("年初会议", "2030-01-02 10:00:00", "");
		task("别的日子", "2030-01-05 10:00:00", "");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
		TaskCalendarFragment calendar = new TaskCalendarFragment();
		calendar.setActivity(host);
		// commitNow attaches the fragment at once, so getView returns its view on the following
		// lines.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commitNow();
		// The fragment receives the first page of up to 100 jobs, read straight from the server.
		calendar.setAllTasks(ApiClient.getJobList(me.getId(), me.getToken(), 100, 1, false, false).getData());
		calendar.setSelectedDate(new DateTime("2030-01-02"));
		ListView list = (ListView) calendar.getView().findViewById(R.id.page_day_task_list);
		// Only one task falls on 2 January, yet the list has two rows; the task is read from
		// position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("年初会议", ((JobItemContent) list.getAdapter().getItem(1)).getContent());
		calendar.getView().findViewById(R.id.home_task_my_task_root).performClick();
		Intent create = Shadows.shadowOf(host).getNextStartedActivity();
		// The create screen gets the selected date with a default start of 08:00 and an end one
		// hour later.
		assertEquals("2030-01-02 08:00", create.getStringExtra("INTENT_JOB_START_TIME_KEY"));
		assertEquals("2030-01-02 09:00", create.getStringExtra("INTENT_JOB_END_TIME_KEY"));
	}
}
