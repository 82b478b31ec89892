/*
 * Builds a horizontal row of NumberPicker wheels in one LinearLayout, in the order they are
 * created. Each setup method sets wheel values and then picks the visible wheels through show(),
 * and the getters read the wheels back. Changing the year or month refits the day wheel to that
 * month's length. Hour and minute wheels are made lazily by setDateTime or setTime and appended
 * after the others. A date listener is stored in changedListener so that wheels created later
 * receive it too.
 */
package com.jalvenix.custom.DatePick;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.GregorianCalendar;

/**
 * The body of a date picking dialog (the caller puts getView() in its dialog): year, month and
 * day wheels, or the year alone (with the month), a quarter of a year, or a week of a month. The
 * months it takes are 0-11, those it answers (getMonth) 1-12.
 */
public class DatePickDialog {
	/**
	 * getQuarterText reads this by wheel value minus 1, so quarter 1 gives the first label.
	 */
	private static final String[] QUARTERS = { "第一季度", "第二季度", "第三季度", "第四季度" };
	private static final String[] WEEKS = { "第1周", "第2周", "第3周", "第4周", "第5周", "第6周" };

	private final LinearLayout view;
	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	/**
	 * Shared by the quarter and week modes; each setup resets its range to 4 or 6.
	 */
	private final NumberPicker partPicker;

	public DatePickDialog(Context context) {
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		yearPicker = wheel(context, 1900, 2100);
		monthPicker = wheel(context, 1, 12);
		dayPicker = wheel(context, 1, 31);
		partPicker = wheel(context, 1, 4);
		partPicker.setVisibility(View.GONE);
		// One listener serves both year and month; for example, picking February 2024 makes the
		// day wheel end at 29.
		NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
				fitDays();
			}
		};
		yearPicker.setOnValueChangedListener(fitDays);
		monthPicker.setOnValueChangedListener(fitDays);
	}

	private NumberPicker wheel(Context context, int min, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Keeps the picker's inner text field from taking focus, so the soft keyboard does not
		// open.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Width 0 with weight 1 gives every visible wheel an equal share of the row.
		view.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	/** The day wheel ends at the picked month's last day. */
	private void fitDays() {
		// GregorianCalendar months are 0-based, so the wheel's 2 becomes February; in 2023 that
		// gives 28. NumberPicker lowers a day above the new maximum down to it.
		int last = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue() - 1, 1)
				.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		dayPicker.setMaxValue(last);
	}

	public View getView() {
		return view;
	}

	/** Year, month (0-11) and day, all wheels shown. */
	public void setDate(int year, int month, int day) {
		setupDay(year, month, day);
	}

	public void setupDay(int year, int month, int day) {
		yearPicker.setValue(year);
		// The caller's month is 0-11, while the wheel shows 1-12.
		monthPicker.setValue(month + 1);
		// The range is fitted first, so the day is checked against this month's length and not the
		// previous one.
		fitDays();
		dayPicker.setValue(day);
		show(true, true, false);
	}

	/** The year alone, or with its month (withMonth). */
	public void setupYear(int year, boolean withMonth) {
		yearPicker.setValue(year);
		// Hidden wheels still answer getMonth and getDay, here with 1 and 1.
		monthPicker.setValue(1);
		dayPicker.setValue(1);
		show(withMonth, false, false);
	}

	public void setupQuarter(int year) {
		yearPicker.setValue(year);
		// Clearing the old labels first lets the range change without the other mode's label array
		// still attached; the same step is in setupWeek.
		partPicker.setDisplayedValues(null);
		partPicker.setMaxValue(QUARTERS.length);
		partPicker.setDisplayedValues(QUARTERS);
		// Each setup starts on the first quarter or week.
		partPicker.setValue(1);
		show(false, false, true);
	}

	/** A week (1-6) of the month (0-11). */
	public void setupWeek(int year, int month) {
		yearPicker.setValue(year);
		monthPicker.setValue(month + 1);
		partPicker.setDisplayedValues(null);
		partPicker.setMaxValue(WEEKS.length);
		partPicker.setDisplayedValues(WEEKS);
		partPicker.setValue(1);
		show(true, false, true);
	}

	/**
	 * The year wheel is shown in every mode; setTime hides it afterwards.
	 */
	private void show(boolean month, boolean day, boolean part) {
		yearPicker.setVisibility(View.VISIBLE);
		monthPicker.setVisibility(month ? View.VISIBLE : View.GONE);
		dayPicker.setVisibility(day ? View.VISIBLE : View.GONE);
		partPicker.setVisibility(part ? View.VISIBLE : View.GONE);
	}

	public int getYear() {
		return yearPicker.getValue();
	}

	/** 1-12. */
	public int getMonth() {
		return monthPicker.getValue();
	}

	public int getDay() {
		return dayPicker.getValue();
	}

	public int getWeek() {
		return partPicker.getValue();
	}

	public String getWeekText() {
		// Wheel values 1-6 map to indexes 0-5.
		return WEEKS[partPicker.getValue() - 1];
	}

	public int getQuarter() {
		return partPicker.getValue();
	}

	public String getQuarterText() {
		return QUARTERS[partPicker.getValue() - 1];
	}

	/** Told of every turn of a wheel: the picked date (month 1-12) and time. */
	public interface DateChangeListener {
		void onDateChanged(int year, int month, int day, int hour, int minute);
	}

	/**
	 * Null until a time mode is set up; until then getHour and getMinute return 0 and getTitle
	 * leaves out the time.
	 */
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	/**
	 * Remembered so that time wheels created later get the same listener.
	 */
	private NumberPicker.OnValueChangeListener changedListener;

	public View getContentView() {
		return view;
	}

	/** Year, month (0-11), day, and the hour and minute wheels too. */
	public void setDateTime(int year, int month, int day, int hour, int minute) {
		setupDay(year, month, day);
		// Created once and reused by later calls. Added after the part wheel, they sit at the end
		// of the row.
		if (hourPicker == null) {
			hourPicker = wheel(view.getContext(), 0, 23);
			minutePicker = wheel(view.getContext(), 0, 59);
			// If no date listener has been set yet, this is null and the time wheels start without
			// one.
			hourPicker.setOnValueChangedListener(changedListener);
			minutePicker.setOnValueChangedListener(changedListener);
		}
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
	}

	public int getHour() {
		return hourPicker == null ? 0 : hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker == null ? 0 : minutePicker.getValue();
	}

	/** The hour (0-23) and minute wheels alone: the dialog as a time picker. */
	public void setTime(int hour, int minute) {
		if (hourPicker == null) {
			hourPicker = wheel(view.getContext(), 0, 23);
			minutePicker = wheel(view.getContext(), 0, 59);
			hourPicker.setOnValueChangedListener(changedListener);
			minutePicker.setOnValueChangedListener(changedListener);
		}
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		show(false, false, false);
		// show() always makes the year visible, so it is hidden here, leaving only the hour and
		// minute.
		yearPicker.setVisibility(View.GONE);
	}

	/** The picked date as a dialog title, e.g. 2026-12-20 (with the time when the time wheels show). */
	public String getTitle() {
		// getMonth is already 1-12, so a month wheel on 12 prints as 12; the year is padded to
		// four digits.
		String title = String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
		if (hourPicker != null) {
			title += String.format(" %02d:%02d", getHour(), getMinute());
		}
		return title;
	}

	public String getTitleText() {
		return getTitle();
	}

	public void setOnDateChangeListener(final DateChangeListener listener) {
		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
				// Setting this listener replaces the fitDays listener on year and month, so
				// fitDays is called here to keep the day range right.
				fitDays();
				listener.onDateChanged(getYear(), getMonth(), getDay(), getHour(), getMinute());
			}
		};
		changedListener = changed;
		// Time wheels that are still null are skipped; they receive changedListener when they are
		// created.
		for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker, hourPicker, minutePicker}) {
			if (picker != null) {
				picker.setOnValueChangedListener(changed);
			}
		}
	}

	public void setOnDateChangedListener(DateChangeListener listener) {
		setOnDateChangeListener(listener);
	}

	public void initDate(int year, int month, int day) {
		setDate(year, month, day);
	}

	public void initDateTime(int year, int month, int day, int hour, int minute) {
		setDateTime(year, month, day, hour, minute);
	}

	public String getDateTitle() {
		return getTitle();
	}

	public String getDateTimeTitle() {
		return getTitle();
	}
}
