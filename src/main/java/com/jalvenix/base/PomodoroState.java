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

	/** The pomodoro guide (TomatoGuideActivity) was seen. */
	public static void markGuideSeen() {
		put("TOMATO_GUIDE_SEEN_KEY", "1");
	}

	/** A pomodoro runs now: the signed-in profile carries its task. */
	public static boolean isActive() {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		return user != null && user.getTomato_task() != null;
	}

	public static boolean isActive(Context context) {
		return isActive();
	}

	/** The tip before a pomodoro starts, until the user turns it off. */
	public static boolean shouldShowStartTip() {
		return !get("TOMATO_START_TIP_OFF_KEY").equals("1");
	}

	public static void disableStartTip() {
		put("TOMATO_START_TIP_OFF_KEY", "1");
	}

	/** The home screen's guide shows until it was seen once. */
	public static boolean isShowHomeGuide(Context context) {
		return !get("HOME_GUIDE_SEEN_KEY").equals("1");
	}

	public static void setShowHomeGuide(Context context, boolean show) {
		put("HOME_GUIDE_SEEN_KEY", show ? "" : "1");
	}
}
