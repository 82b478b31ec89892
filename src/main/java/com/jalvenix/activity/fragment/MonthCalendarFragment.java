/*
 * Draws a month grid in code: a header with previous and next buttons around a title, then a
 * 7-column GridView fed by DayAdapter, which works out its cells from the year and month fields
 * each time it draws. The public setters and the adapter share year, month, selectedDate, taskDays
 * and the two colour maps. Each setter stores its value and redraws only once the adapter exists,
 * so setters may be called before the view is built. showMonth updates the title, reports the
 * month to MyCalendarActivity and redraws the grid.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.MyCalendarActivity;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.calendar.CalendarListener;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * A month of days (weeks start on Sunday) above a task list: the arguments "month" (1-12) and
 * "year" pick the first month shown, "enableSwipe" lets the user page between months. A day with
 * tasks (by their sort time) is marked with a dot; tapping a day selects it and tells the
 * CalendarListener. Days can get their own background and text colours.
 */
public class MonthCalendarFragment extends Fragment {
	private MyCalendarActivity calendarActivity;
	private CalendarListener calendarListener;
	private int year;
	private int month;
	private boolean enableSwipe = true;
	/**
	 * Starts on today, so today is highlighted until the user taps another day.
	 */
	private DateTime selectedDate = DateTime.today(TimeZone.getDefault());
	/**
	 * Holds the first 10 characters of each task's sort time, so a dot appears only when those
	 * characters match a cell's "YYYY-MM-DD" key exactly.
	 */
	private final HashSet<String> taskDays = new HashSet<String>();
	/**
	 * Both maps hold colour resource ids keyed by the same "YYYY-MM-DD" strings the cells use.
	 */
	private final HashMap<String, Integer> backgrounds = new HashMap<String, Integer>();
	private final HashMap<String, Integer> textColors = new HashMap<String, Integer>();
	private TextView monthTitle;
	private DayAdapter adapter;

	public void setCalendarActivity(MyCalendarActivity calendarActivity) {
		this.calendarActivity = calendarActivity;
	}

	public void setCalendarListener(CalendarListener calendarListener) {
		this.calendarListener = calendarListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		Bundle args = getArguments();
		// A year of 0 means no month is set yet, so a month chosen by moveToDate, or kept across a
		// recreated view, is not overwritten by the arguments.
		if (year == 0) {
			year = args != null ? args.getInt("year", now.get(Calendar.YEAR)) : now.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so 1 is added to match the 1-12 range used here.
			month = args != null ? args.getInt("month", now.get(Calendar.MONTH) + 1) : now.get(Calendar.MONTH) + 1;
		}
		// This is read before the header buttons are built, because each button fixes its
		// visibility from this value when it is created; missing arguments mean swiping is on.
		enableSwipe = args == null || args.getBoolean("enableSwipe", true);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = new LinearLayout(getActivity());
		header.setGravity(Gravity.CENTER);
		TextView prev = headerButton("<", -1);
		monthTitle = new TextView(getActivity());
		monthTitle.setGravity(Gravity.CENTER);
		header.addView(prev);
		// A weight of 1 with zero width lets the title fill all the space between the two buttons.
		header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		header.addView(headerButton(">", 1));
		root.addView(header);

		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		adapter = new DayAdapter();
		grid.setAdapter(adapter);
		root.addView(grid);
		showMonth();
		return root;
	}

	/**
	 * step is -1 or +1, and the month wraps across years: December plus 1 becomes January of the
	 * next year, and January minus 1 becomes December of the previous year.
	 */
	private TextView headerButton(String text, final int step) {
		TextView button = new TextView(getActivity());
		button.setText(text);
		button.setPadding(30, 10, 30, 10);
		button.setVisibility(enableSwipe ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month += step;
				if (month > 12) {
					month = 1;
					year++;
				} else if (month < 1) {
					month = 12;
					year--;
				}
				showMonth();
			}
		});
		return button;
	}

	private void showMonth() {
		// Before onCreateView there is no title or adapter, so only the stored year and month
		// change; they are shown once the view is built.
		if (monthTitle == null) {
			return;
		}
		// Pads single-digit months, so month 3 shows as "-03".
		monthTitle.setText(year + "-" + (month < 10 ? "0" : "") + month);
		if (calendarActivity != null) {
			calendarActivity.setMonthTitle(year, month);
		}
		adapter.notifyDataSetChanged();
	}

	/** Shows date's month with date selected (the task list moved there). */
	public void moveToDate(DateTime date) {
		// Keeps only the date part of the given DateTime; the cell days the adapter compares it
		// with carry no time either.
		selectedDate = DateTime.forDateOnly(date.getYear(), date.getMonth(), date.getDay());
		year = date.getYear();
		month = date.getMonth();
		showMonth();
	}

	public DateTime getSelectedDate() {
		return selectedDate;
	}

	/** Marks the days that have tasks. */
	public void setJobs(ArrayList<JobItemContent> jobs) {
		taskDays.clear();
		if (jobs != null) {
			for (JobItemContent job : jobs) {
				// A null time, or one shorter than 10 characters, is skipped, so that task marks
				// no day.
				String time = job.getSortTime(false);
				if (time != null && time.length() >= 10) {
					taskDays.add(time.substring(0, 10));
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setBackgroundResourceForDate(int colorRes, Date date) {
		backgrounds.put(key(date), colorRes);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setTextColorForDate(int colorRes, Date date) {
		textColors.put(key(date), colorRes);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Formats the instant in the device's default time zone, so a Date near midnight falls on the
	 * local day the grid shows.
	 */
	private static String key(Date date) {
		return DateTime.forInstant(date.getTime(), TimeZone.getDefault()).format("YYYY-MM-DD");
	}

	/** The days shown: from the Sunday on or before the 1st, whole weeks to the month's end. */
	private class DayAdapter extends BaseAdapter {
		private DateTime firstCell() {
			DateTime first = DateTime.forDateOnly(year, month, 1);
			// date4j counts weekdays from 1 for Sunday, so stepping back weekday minus 1 days
			// reaches the Sunday; a 1st on a Wednesday (4) goes back 3 days.
			return first.minusDays(first.getWeekDay() - 1);
		}

		@Override
		public int getCount() {
			DateTime first = DateTime.forDateOnly(year, month, 1);
			// Leading days from the previous month plus the month's own days.
			int cells = first.getWeekDay() - 1 + first.getNumDaysInMonth();
			// Rounds up to whole weeks: a 31-day month starting on a Wednesday gives 3 + 31 = 34
			// cells, and (34 + 6) / 7 * 7 = 35.
			return (cells + 6) / 7 * 7;
		}

		@Override
		public DateTime getItem(int position) {
			// Positions past the month's end roll into the next month, which fills out the last
			// week.
			return firstCell().plusDays(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getActivity());
			final DateTime day = getItem(position);
			String dayKey = day.format("YYYY-MM-DD");
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, 12, 0, 12);
			// Out-of-task days get a blank second line, so every cell has two lines and all rows
			// have the same height.
			cell.setText(day.getDay() + (taskDays.contains(dayKey) ? "\n•" : "\n "));
			cell.setTag(dayKey);
			boolean inMonth = day.getMonth() == month;
			Integer text = textColors.get(dayKey);
			// A custom text colour wins over the default, which is dark for this month's days and
			// light grey for neighbouring months.
			cell.setTextColor(text != null ? getResources().getColor(text) : inMonth ? Color.rgb(51, 51, 51) : Color.rgb(187, 187, 187));
			Integer background = backgrounds.get(dayKey);
			// Selection wins over a custom background, and its white text replaces whatever colour
			// was set above.
			if (day.isSameDayAs(selectedDate)) {
				cell.setBackgroundColor(Color.rgb(63, 169, 245));
				cell.setTextColor(Color.WHITE);
			} else if (background != null) {
				cell.setBackgroundResource(background);
			} else {
				cell.setBackgroundColor(Color.TRANSPARENT);
			}
			// Today is bold whether or not it is selected.
			cell.setTypeface(null, day.isSameDayAs(DateTime.today(TimeZone.getDefault())) ? Typeface.BOLD : Typeface.NORMAL);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedDate = day;
					// Tapping a greyed day from a neighbouring month moves the grid to that month
					// through moveToDate; otherwise only the highlight is redrawn.
					if (day.getMonth() != month) {
						moveToDate(day);
					} else {
						notifyDataSetChanged();
					}
					// The listener is told only after the grid has moved or been redrawn.
					if (calendarListener != null) {
						calendarListener.onSelectDate(day, v);
					}
				}
			});
			return cell;
		}
	}
}
