package com.jalvenix.base;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps the app's live screens, so that a logout or exit can finish them all (finishAll). A host
 * screen also drives one instance through its own lifecycle, and its listener hears when the
 * host comes to the front or leaves it.
 */
public class ActivityLifecycleHelper {

	private static final ArrayList<Activity> activities = new ArrayList<Activity>();

	public interface Listener {
		void onForegroundChanged(Activity activity, boolean inFront);
	}

	private final Activity activity;
	private final Listener listener;

	public ActivityLifecycleHelper(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void onCreate(Bundle savedInstanceState) {
		register(activity);
	}

	public void onResume() {
		if (listener != null) {
			listener.onForegroundChanged(activity, true);
		}
	}

	public void onPause() {
		if (listener != null) {
			listener.onForegroundChanged(activity, false);
		}
	}

	public static void register(Activity activity) {
		synchronized (activities) {
			if (!activities.contains(activity)) {
				activities.add(activity);
			}
		}
	}

	public static void unregister(Activity activity) {
		synchronized (activities) {
			activities.remove(activity);
		}
	}

	/** Finishes every live screen. */
	public static void finishAll() {
		ArrayList<Activity> all;
		synchronized (activities) {
			all = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity a : all) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
	}
}
