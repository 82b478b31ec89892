/*
 * Builds its form in code: two time fields, one check box per reminder choice, and, only when
 * changes are allowed, buttons for no deadline and for confirming. confirm checks the input in a
 * fixed order: first the format, then that the end is not before the start, then that reminders
 * have a deadline. It then either saves through DelayRequestTask or goes straight to finishWith,
 * which puts the result extras together. Without INTENT_CAN_CHANGE_KEY the screen has no confirm
 * button, so it only ends by going back.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.DelayRequestTask;
import com.jalvenix.base.UiUtils;
import com.jalvenix.request.BaseRequestTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A task's start and end times ("yyyy-MM-dd HH:mm:ss", empty for none) and its reminders
 * (minutes before the end). Answers 2 with INTENT_JOB_START_TIME_KEY, INTENT_JOB_END_TIME_KEY,
 * INTENT_JOB_LAST_TIME_KEY (minutes from start to end), INTENT_JOB_REMIND_KEY and
 * INTENT_JOB_ID_KEY; with INTENT_SAVE_KEY the task's times are saved first. Read-only without
 * INTENT_CAN_CHANGE_KEY.
 */
public class JobTimeSettingActivity extends GroupsBaseActivity {
	/**
	 * Kept in step with REMIND_TEXTS: index i pairs a minute count sent as a string with its
	 * label, e.g. index 4 is "60" with the one-hour label, and 1440 minutes is one day.
	 */
	static final String[] REMIND_MINUTES = { "0", "5", "15", "30", "60", "1440" };
	static final String[] REMIND_TEXTS = { "到期时", "提前5分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前1天" };

	private String jobId;
	private EditText startEdit;
	private EditText endEdit;
	/**
	 * One box per reminder choice, at the same index as REMIND_MINUTES.
	 */
	private final CheckBox[] remindBoxes = new CheckBox[REMIND_MINUTES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		jobId = valueOf(intent.getStringExtra("INTENT_JOB_ID_KEY"));
		boolean canChange = intent.getBooleanExtra("INTENT_CAN_CHANGE_KEY", false);
		ArrayList<String> notices = intent.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setText("时间与提醒");
		title.setTextSize(18);
		root.addView(title);
		startEdit = field(root, "开始时间", valueOf(intent.getStringExtra("INTENT_JOB_START_TIME_KEY")));
		endEdit = field(root, "截止时间", valueOf(intent.getStringExtra("INTENT_JOB_END_TIME_KEY")));
		for (int i = 0; i < REMIND_MINUTES.length; i++) {
			remindBoxes[i] = new CheckBox(this);
			remindBoxes[i].setText(REMIND_TEXTS[i]);
			// A box starts checked when the incoming list holds its exact minute string, e.g.
			// "15"; values that no box has are dropped on confirm.
			remindBoxes[i].setChecked(notices != null && notices.contains(REMIND_MINUTES[i]));
			remindBoxes[i].setEnabled(canChange);
			root.addView(remindBoxes[i]);
		}
		startEdit.setEnabled(canChange);
		endEdit.setEnabled(canChange);
		if (canChange) {
			Button noEnd = new Button(this);
			noEnd.setText("无期限");
			noEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears only the times. Reminders left checked are then rejected by confirm,
					// because a task without an end cannot have reminders.
					startEdit.setText("");
					endEdit.setText("");
				}
			});
			root.addView(noEnd);
			Button ok = new Button(this);
			ok.setText("确定");
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirm();
				}
			});
			root.addView(ok);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(root);
		setContentView(scroll);
	}

	private static String valueOf(String text) {
		return text == null ? "" : text;
	}

	private EditText field(LinearLayout root, String label, String value) {
		TextView text = new TextView(this);
		text.setText(label);
		root.addView(text);
		EditText edit = new EditText(this);
		edit.setHint("yyyy-MM-dd HH:mm:ss");
		edit.setText(value);
		root.addView(edit);
		return edit;
	}

	static Date parse(String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// Strict parsing rejects values such as a 13th month or a 61st minute instead of
			// rolling them over. Any unparsable text gives null, which confirm reports as a format
			// error.
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	private void confirm() {
		final String start = startEdit.getText().toString().trim();
		final String end = endEdit.getText().toString().trim();
		Date startDate = start.equals("") ? null : parse(start);
		Date endDate = end.equals("") ? null : parse(end);
		// An empty field means no time and is allowed; only non-empty text that fails to parse is
		// refused.
		if ((!start.equals("") && startDate == null) || (!end.equals("") && endDate == null)) {
			UiUtils.showToast("时间格式应为 yyyy-MM-dd HH:mm:ss", 10);
			return;
		}
		if (startDate != null && endDate != null && endDate.before(startDate)) {
			UiUtils.showToast("截止时间不能早于开始时间", 10);
			return;
		}
		final ArrayList<String> notices = new ArrayList<String>();
		for (int i = 0; i < REMIND_MINUTES.length; i++) {
			if (remindBoxes[i].isChecked()) {
				notices.add(REMIND_MINUTES[i]);
			}
		}
		if (!notices.isEmpty() && endDate == null) {
			UiUtils.showToast("无期限任务不能设置提醒", 10);
			return;
		}
		// Whole minutes from start to end, cut down rather than rounded: start 09:00:00 and end
		// 10:30:30 give 5,430,000 ms / 60000 = 90. The value is empty unless both times are set.
		final String duration = startDate != null && endDate != null ? String.valueOf((endDate.getTime() - startDate.getTime()) / 60000) : "";
		// Saving first happens only when asked and when a task id is known. If the request reports
		// an error, the screen stays open and nothing is answered.
		if (getIntent().getBooleanExtra("INTENT_SAVE_KEY", false) && !jobId.equals("")) {
			new DelayRequestTask(this, jobId, start, end, "0", notices, "", new DelayRequestTask.Callback() {
				@Override
				public void onResult(boolean error, String message, String startDate, String endDate, ArrayList<String> notice) {
					if (!error) {
						finishWith(start, end, duration, notices);
					}
				}
			}).executeOnExecutor(BaseRequestTask.EXECUTOR);
		} else {
			finishWith(start, end, duration, notices);
		}
	}

	/**
	 * The result always carries the id, both times (empty for none), the duration and the checked
	 * minute strings in table order, under result code 2.
	 */
	private void finishWith(String start, String end, String duration, ArrayList<String> notices) {
		Intent data = new Intent();
		data.putExtra("INTENT_JOB_ID_KEY", jobId);
		data.putExtra("INTENT_JOB_START_TIME_KEY", start);
		data.putExtra("INTENT_JOB_END_TIME_KEY", end);
		data.putExtra("INTENT_JOB_LAST_TIME_KEY", duration);
		data.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", notices);
		setResult(2, data);
		finish();
	}
}
