/*
 * Places a month fragment above a day-list fragment and keeps the two in step. Picking a day in
 * the month scrolls the list to that day, and scrolling the list to another day moves the month.
 * Both fragments first get the tasks cached in DataService, then loadJobs asks the server and
 * gives both the fresh list. After a task is created for the chosen day, that day's entries are
 * dropped and the list is loaded again.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.CalendarTaskFragment;
import com.jalvenix.activity.fragment.MonthCalendarFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobListLoader;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.service.DataService;

import android.view.View;

import hirondelle.date4j.DateTime;

import java.util.Calendar;

/**
 * The user's calendar (ActivityNavigator.openCalendar): a month of days with tasks marked, and
 * under it the tasks of the chosen day, where a task for that day can be created.
 */
public class MyCalendarActivity extends GroupsBaseActivity {
	private MonthCalendarFragment calendarFragment;
	private CalendarTaskFragment calendarTaskFragment;
	private TextView titleText;
	private JobListLoader jobsLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		titleText = new TextView(this);
		titleText.setGravity(Gravity.CENTER);
		titleText.setPadding(0, 20, 0, 20);
		root.addView(titleText);
		FrameLayout month = new FrameLayout(this);
		// The frames reuse existing view ids so the fragment transaction below can place the
		// fragments into them by id.
		month.setId(R.id.home_task_calendar);
		root.addView(month);
		FrameLayout day = new FrameLayout(this);
		day.setId(R.id.home_calendar_task);
		// Weight 1 with zero height makes the day list take all the height the month grid leaves.
		root.addView(day, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		calendarFragment = new MonthCalendarFragment();
		calendarFragment.setCalendarActivity(this);
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so January (0) is passed as 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);
		calendarFragment.setArguments(args);
		calendarTaskFragment = new CalendarTaskFragment();
		calendarTaskFragment.setHostActivity(this);
		calendarFragment.setCalendarListener(new CalendarListener() {
			@Override
			public void onSelectDate(DateTime date, View view) {
				calendarTaskFragment.scrollToDate(date);
			}
		});
		calendarTaskFragment.setCalendarListener(new CalendarListener() {
			@Override
			public void onSelectDate(DateTime date, View view) {
			}

			@Override
			public void onDateChanged(DateTime date) {
				calendarFragment.moveToDate(date);
			}
		});
		// Filled from the cache before the fragments are committed, so they show tasks at once;
		// loadJobs then replaces them with the server's list.
		setJobs(DataService.getInstance().getJobList());
		getSupportFragmentManager().beginTransaction().replace(R.id.home_task_calendar, calendarFragment)
				.replace(R.id.home_calendar_task, calendarTaskFragment).commit();
		loadJobs();
	}

	/** The month the calendar shows, in the title. */
	public void setMonthTitle(int year, int month) {
		titleText.setText(year + "年" + month + "月");
	}

	private void setJobs(java.util.ArrayList<JobListContent.JobItemContent> jobs) {
		calendarFragment.setJobs(jobs);
		calendarTaskFragment.setJobs(jobs);
	}

	/** The user's open tasks from the server, marked on the days and listed by day. */
	private void loadJobs() {
		// One loader is made on first use and kept. A call made while it is still loading is
		// skipped, so loads never overlap.
		if (jobsLoader == null) {
			jobsLoader = new JobListLoader(new JobListLoader.Callback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(JobListContent jobList, boolean fromNet) {
					if (UiUtils.checkResult(jobList, MyCalendarActivity.this, false) && jobList.getData() != null) {
						// The fresh list goes into DataService as well as both fragments, so other
						// screens reading the cache see it too.
						DataService.getInstance().setJobs(jobList.getData());
						setJobs(jobList.getData());
					}
				}
			});
		}
		if (!jobsLoader.isLoading()) {
			jobsLoader.load(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A task made for the chosen day (the create screen answers 6) shows in the lists.
		if (requestCode == ActivityNavigator.REQUEST_CREATE_TASK && resultCode == 6) {
			// The chosen day's old entries are removed first, so the reloaded list does not show
			// them twice.
			calendarTaskFragment.removeSelectedDayTasks();
			loadJobs();
		}
	}
}
