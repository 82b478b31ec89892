package com.jalvenix.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * States kept across launches in the app's preferences, by key: the relogin notice's flags
 * (RELOGIN_NEED_KEY "1" while the user was signed in elsewhere and has not reconnected yet,
 * RELOGIN_DEVICE_KEY, RELOGIN_LASTTIME_KEY) among them. A key never set reads "".
 */
public class PomodoroState {
	private static final String PREFS = "pomodoro_state";

	private static SharedPreferences prefs() {
		Context context = ContextHolder.getInstance().getContext();
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		SharedPreferences prefs = prefs();
		return prefs == null ? "" : prefs.getString(key, "");
	}

	public static String getValue(String key) {
		return get(key);
	}

	public static void put(String key, String value) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putString(key, value).commit();
		}
	}
}
