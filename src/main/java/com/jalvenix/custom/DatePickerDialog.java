package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

/**
 * A day picker shown as a small dialog: a date picker opened on the selected day, and a button that
 * hands the picked day to the listener and closes. A bound before today is the earliest day offered;
 * a bound from today on is the latest. Days after today are never offered.
 */
public class DatePickerDialog extends Dialog {

	public interface DateSelectListener {
		void onDateSelected(DateTime date);
	}

	private final DatePicker picker;
	private int gravity = Gravity.TOP;

	/** flag: the callers' mode switch; this plain dialog behaves the same either way. */
	public DatePickerDialog(Activity activity, DateTime bound, DateTime selected, boolean flag,
			final DateSelectListener listener) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		picker = new DatePicker(activity);
		DateTime today = DateTime.today(TimeZone.getDefault());
		long todayMillis = today.getMilliseconds(TimeZone.getDefault());
		picker.setMaxDate(todayMillis);
		if (bound != null) {
			long boundMillis = bound.getStartOfDay().getMilliseconds(TimeZone.getDefault());
			if (boundMillis < todayMillis) {
				picker.setMinDate(boundMillis);
			} else {
				picker.setMaxDate(Math.min(todayMillis, boundMillis));
			}
		}
		DateTime shown = selected == null ? today : selected;
		picker.updateDate(shown.getYear(), shown.getMonth() - 1, shown.getDay());
		root.addView(picker);
		Button ok = new Button(activity);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTime date = DateTime.forDateOnly(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
				dismiss();
				if (listener != null) {
					listener.onDateSelected(date);
				}
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	/** Bound given as "YYYY-MM-DD..." text. */
	public DatePickerDialog(Activity activity, String bound, DateTime selected, boolean flag,
			DateSelectListener listener) {
		this(activity, bound == null || bound.length() < 10 ? null : new DateTime(bound.substring(0, 10)), selected,
				flag, listener);
	}

	/** Opened with the dialog's width in pixels and no bound beyond today. */
	public DatePickerDialog(Activity activity, int width, DateTime selected, boolean flag,
			DateSelectListener listener) {
		this(activity, (DateTime) null, selected, flag, listener);
		Window window = getWindow();
		if (window != null && width > 0) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = width;
			window.setAttributes(params);
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
		Window window = getWindow();
		if (window != null) {
			window.setGravity(gravity);
		}
	}

	/** Moves the dialog down from the top of the screen by offset pixels. */
	public void setOffset(int offset) {
		Window window = getWindow();
		if (window != null) {
			window.setGravity(gravity);
			WindowManager.LayoutParams params = window.getAttributes();
			params.y = offset;
			window.setAttributes(params);
		}
	}

	public void setTopOffset(int offset) {
		setOffset(offset);
	}

	/** The day picked so far. */
	public DateTime getSelectedDate() {
		return DateTime.forDateOnly(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}
}
