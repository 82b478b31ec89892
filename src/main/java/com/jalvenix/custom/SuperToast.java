package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A toast drawn over the activity's content, with a view of the subclass's own (createView). It
 * stays for its duration, then tells its timeout listener and goes away; the timer can be
 * paused and resumed while the user works with the toast.
 */
public abstract class SuperToast {
	public interface OnTimeoutListener {
		void onTimeout(View view);
	}

	/** The toasts now on screen. */
	private static final List<SuperToast> showing = new ArrayList<SuperToast>();

	protected Context context;
	protected int type;
	private int duration = 2000;
	private View view;
	private OnTimeoutListener timeoutListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long remaining;
	private long startedAt;
	private boolean paused = false;

	private final Runnable timeout = new Runnable() {
		public void run() {
			if (timeoutListener != null) {
				timeoutListener.onTimeout(view);
			}
			dismiss();
		}
	};

	public SuperToast(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	/** The toast's view, made when it is first shown. */
	protected abstract View createView(LayoutInflater inflater);

	/** Called when the toast went away. */
	public void onDismiss() {
	}

	/** How long the toast stays, in milliseconds. */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void setOnTimeoutListener(OnTimeoutListener listener) {
		this.timeoutListener = listener;
	}

	public View getView() {
		return view;
	}

	public boolean isShowing() {
		return showing.contains(this);
	}

	public void show() {
		if (isShowing() || !(context instanceof Activity)) {
			return;
		}
		ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		if (view == null) {
			view = createView(LayoutInflater.from(context));
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		content.addView(view, params);
		showing.add(this);
		remaining = duration;
		paused = false;
		startTimer();
	}

	private void startTimer() {
		startedAt = SystemClock.uptimeMillis();
		handler.postDelayed(timeout, remaining);
	}

	/** Stops the timer; the time left is kept. */
	public void pauseTimer() {
		if (!paused && isShowing()) {
			handler.removeCallbacks(timeout);
			remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - startedAt));
			paused = true;
		}
	}

	/** Runs the timer again for the time that was left. */
	public void resumeTimer() {
		if (paused && isShowing()) {
			paused = false;
			startTimer();
		}
	}

	public void dismiss() {
		handler.removeCallbacks(timeout);
		if (!showing.remove(this)) {
			return;
		}
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		onDismiss();
	}

	/** Takes every toast off the screen (on logout and exit). */
	public static void clearAll() {
		for (SuperToast toast : new ArrayList<SuperToast>(showing)) {
			toast.dismiss();
		}
	}
}
