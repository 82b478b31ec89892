/*
 * Lets the user pick how a task repeats and an optional last day, then answers the caller with
 * both. onCreate builds the whole screen in code, one radio button for each entry of CYCLES, and
 * marks the repeat passed in. confirm checks the date, and it either answers at once (no task id)
 * or first saves through CycleRequestTask and answers only when the server accepts.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.request.CycleRequestTask;
import com.jalvenix.request.RequestListener;

/**
 * A task's repeat: none, every day, every workday, every week, every month or every year, and the
 * day the repeat ends ("yyyy-MM-dd", empty for never). Answers RESULT_OK with
 * INTENT_JOB_CYCLE_TYPE_KEY and INTENT_JOB_CYCLE_END_KEY; for a saved task (INTENT_JOB_ID_KEY) the
 * repeat is saved first.
 */
public class CycleSettingActivity extends GroupsBaseActivity {
	/**
	 * CYCLES and CYCLE_TEXTS are parallel: index i holds a repeat's stored value and its label,
	 * and index 0 ("") means no repeat.
	 */
	static final String[] CYCLES = { "", "every_day", "every_workday", "every_week", "every_month", "every_year" };
	static final String[] CYCLE_TEXTS = { "不重复", "每天", "每个工作日", "每周", "每月", "每年" };

	private RadioGroup group;
	private EditText endEdit;
	private String jobId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		String cycle = getIntent().getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
		String cycleEnd = getIntent().getStringExtra("INTENT_JOB_CYCLE_END_KEY");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setText("重复");
		title.setTextSize(18);
		root.addView(title);
		group = new RadioGroup(this);
		for (int i = 0; i < CYCLES.length; i++) {
			RadioButton button = new RadioButton(this);
			// Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is checked,
			// so confirm can map id back to index as id - 1. For example, "every_week" sits at
			// index 3, gets id 4, and confirm reads CYCLES[4 - 1].
			button.setId(i + 1);
			button.setText(CYCLE_TEXTS[i]);
			group.addView(button);
			// A missing repeat is treated as "", so the "不重复" button is checked.
			if (CYCLES[i].equals(cycle == null ? "" : cycle)) {
				group.check(i + 1);
			}
		}
		root.addView(group);
		TextView endLabel = new TextView(this);
		endLabel.setText("重复截止日期");
		root.addView(endLabel);
		endEdit = new EditText(this);
		endEdit.setHint("yyyy-MM-dd");
		endEdit.setText(cycleEnd == null ? "" : cycleEnd);
		root.addView(endEdit);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	private void confirm() {
		int checked = group.getCheckedRadioButtonId();
		// With nothing checked (-1), the answer is "" (no repeat).
		final String cycle = checked > 0 ? CYCLES[checked - 1] : "";
		final String end = endEdit.getText().toString().trim();
		// Only the shape is checked: four digits, a dash, two digits, a dash, two digits. An empty
		// field is allowed and means the repeat never ends.
		if (!end.equals("") && !end.matches("\\d{4}-\\d{2}-\\d{2}")) {
			UiUtils.showToast("日期格式应为 yyyy-MM-dd", 10);
			return;
		}
		// A task that is not saved yet has nothing to update on the server, so the choice goes
		// straight back to the caller.
		if (jobId == null || jobId.equals("")) {
			finishWith(cycle, end);
			return;
		}
		CycleRequestTask task = new CycleRequestTask(jobId, cycle, end);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				// When the save fails, the screen stays open with the user's choice still in
				// place.
				if (UiUtils.checkResult(result, CycleSettingActivity.this, true)) {
					finishWith(cycle, end);
				}
			}
		});
		task.execute();
	}

	private void finishWith(String cycle, String end) {
		Intent data = new Intent();
		data.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycle);
		data.putExtra("INTENT_JOB_CYCLE_END_KEY", end);
		setResult(RESULT_OK, data);
		finish();
	}
}
