package com.jalvenix.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The soft keyboard of the main host's cover screens (the Today tab, the apps cover): the cover
 * registers itself, and the host clears its input when the user leaves its tab.
 */
public class InputHelper {

	/** Told when a screen's input is to be shown. */
	public interface InputCallback {
		void onShowInput();
	}

	private static Activity coverActivity = null;

	/** Registers the cover screen whose input the host clears on a tab switch. */
	public static void init(Activity activity, InputCallback callback) {
		coverActivity = activity;
	}

	/** Hides the keyboard of activity's focused field (a page of it, fragment, asks). */
	public static void hideKeyboard(Activity activity, Fragment fragment, InputCallback callback) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			UiUtils.hideSoftInput(activity, focus);
		}
	}

	/** The Today tab was left: its keyboard goes. */
	public static void clearTodayState() {
		clearCoverInput();
	}

	/** The Apps tab was left: its keyboard goes. */
	public static void clearApplicationState() {
		clearCoverInput();
	}

	private static void clearCoverInput() {
		if (coverActivity != null && !coverActivity.isFinishing()) {
			hideKeyboard(coverActivity, null, null);
		}
	}
}
