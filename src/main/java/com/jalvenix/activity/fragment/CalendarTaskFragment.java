package com.jalvenix.activity.fragment;

import android.app.Activity;

import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.calendar.CalendarListener;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

/**
 * The task list of the day chosen in a month calendar, under the names its hosts use:
 * TaskCalendarFragment (the older body) does the work. sync reloads the chosen day from the
 * server and tells the SyncListener.
 */
public class CalendarTaskFragment extends TaskCalendarFragment {
	public interface SyncListener {
		void onSyncStart();

		void onSyncResult(boolean synced);
	}

	public void setSyncListener(final SyncListener listener) {
		setTaskCallback(new TaskCallback() {
			@Override
			public void onTasksLoaded(boolean success) {
				listener.onSyncResult(success);
			}

			@Override
			public void onLoadStarted() {
				listener.onSyncStart();
			}
		});
	}

	public void setHostActivity(Activity activity) {
		setActivity(activity);
	}

	public void setCalendarListener(CalendarListener listener) {
		setCaldroidListener(listener);
	}

	/** The open tasks; a day's list is taken from them (and, up to today, from the server). */
	public void setJobs(ArrayList<JobItemContent> jobs) {
		setAllTasks(jobs);
	}

	/** Shows the tasks of date. */
	public void scrollToDate(DateTime date) {
		setSelectedDate(date);
	}

	/** Loads the chosen day's tasks again from the server. */
	public void sync() {
		removeSelectedDayTasks();
		reloadTasks();
	}
}
