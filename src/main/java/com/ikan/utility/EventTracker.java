package com.ikan.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Usage events (such as CREATE_TASK or SET_TASK_LEVEL): each is counted on the device, under its
 * name, in the "event_tracker" preferences.
 */
public class EventTracker {
	private static final String PREFS = "event_tracker";

	public static void onEvent(Context context, String event) {
		if (context == null || event == null) {
			return;
		}
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(event, prefs.getInt(event, 0) + 1).apply();
	}
}
