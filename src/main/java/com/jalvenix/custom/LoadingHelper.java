package com.jalvenix.custom;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;

/**
 * The demo's overlay: while a test account tries the app (presentation mode, set by the main
 * host), a bar over the screen offers to leave the demo or to register; the listener does either.
 * "Loading" is set while the registration the bar started is under way, so the bar offers it once.
 */
public class LoadingHelper {

	public interface OnPresentationListener {
		void onExitRequested();

		void onRegisterRequested();
	}

	private static boolean presentationEnabled = false;
	private static boolean loading = false;
	private static OnPresentationListener presentationListener = null;
	private static View overlay = null;

	public static void setPresentationEnabled(boolean enabled) {
		presentationEnabled = enabled;
		if (!enabled) {
			hide();
		}
	}

	public static boolean isPresentationEnabled() {
		return presentationEnabled;
	}

	/** Sets who answers the bar, and shows the bar on the current screen. */
	public static void setPresentationListener(OnPresentationListener listener) {
		presentationListener = listener;
		show(GroupsBaseActivity.currentActivity);
	}

	/** Shows the bar on activity while the demo runs. */
	public static void show(Activity activity) {
		if (!presentationEnabled || activity == null) {
			return;
		}
		hide();
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(Color.argb(0xcc, 0x33, 0x33, 0x33));
		bar.addView(barButton(activity, "退出演示", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presentationListener != null) {
					presentationListener.onExitRequested();
				}
			}
		}));
		bar.addView(barButton(activity, "注册", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presentationListener != null && !loading) {
					loading = true;
					presentationListener.onRegisterRequested();
				}
			}
		}));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(bar, params);
		overlay = bar;
	}

	private static TextView barButton(Activity activity, String text, View.OnClickListener listener) {
		TextView button = new TextView(activity);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding, padding, padding);
		button.setOnClickListener(listener);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/** Takes the bar off the screen (the demo goes on). */
	public static void hide() {
		if (overlay != null && overlay.getParent() instanceof ViewGroup) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
		overlay = null;
	}

	public static void dismiss() {
		hide();
	}

	/** Ends the demo: no bar, no presentation. */
	public static void stopPresentation() {
		presentationEnabled = false;
		presentationListener = null;
		loading = false;
		hide();
	}

	/** The registration the bar started is over (the user left it). */
	public static void reset() {
		loading = false;
	}

	public static void reset(boolean isLoading) {
		loading = isLoading;
	}

	/** The demo user registered: the demo is over. */
	public static void complete() {
		stopPresentation();
	}
}
