package com.jalvenix.custom.calendar;

import android.view.View;

import hirondelle.date4j.DateTime;

/**
 * What a month calendar tells its host: a day was tapped (onSelectDate), or the shown day moved
 * (onDateChanged, by paging or by a scroll).
 */
public abstract class CalendarListener {
	public abstract void onSelectDate(DateTime date, View view);

	public void onDateChanged(DateTime date) {
	}
}
