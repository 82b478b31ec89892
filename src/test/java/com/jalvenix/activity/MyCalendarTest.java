/*
 * Starts from the More screen's calendar entry, opens the month calendar, and taps the day of a
 * task created three days ahead. The test first waits for that day's cell to show its mark, which
 * appears once the tasks have arrived, and then checks that the day list shows the task. If the
 * day falls in next month, it moves forward one month first. The run uses a taller screen setting.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.content.JobListContent.JobItemContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

/** From the older More tab: its calendar entry opens the month, a day's tap lists that day's tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MyCalendarTest extends TaskTestBase {
	@Test
	public void moreTabOpensTheCalendarOfTheDays() throws Exception {
		DateTime today = DateTime.today(TimeZone.getDefault());
		// A date three days ahead, formatted by date4j into the same text the calendar uses as its
		// cell tag.
		String day = today.plusDays(3).format("YYYY-MM-DD");
		task("三天后的会", day + " 10:00:00", "");
		HomeMoreNewActivity more = Robolectric.setupActivity(HomeMoreNewActivity.class);
		more.findViewById(R.id.more_calendar_root).performClick();
		Intent open = Shadows.shadowOf(more).getNextStartedActivity();
		MyCalendarActivity calendar = Robolectric.buildActivity(MyCalendarActivity.class, open).setup().visible().get();
		View root = calendar.findViewById(R.id.home_task_calendar);
		// Three days ahead can fall in next month, so the calendar is moved forward once.
		if (!day.startsWith(today.format("YYYY-MM"))) {
			find(root, ">").performClick();
		}
		// the day is marked once the user's tasks came from the server
		waitFor(() -> find(root, Integer.parseInt(day.substring(8)) + "\n•") != null);
		// Each day cell is tagged with its date string, which is how the tapped cell is found.
		root.findViewWithTag(day).performClick();
		ListView list = (ListView) calendar.findViewById(R.id.page_day_task_list);
		// Two rows, with the task at position 1, means one row ahead of the task.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("三天后的会", ((JobItemContent) PhoneScreen.shown(list).getAdapter().getItem(1)).getContent());
	}
}
