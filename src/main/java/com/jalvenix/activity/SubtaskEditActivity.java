/*
 * Builds its form in code rather than from a layout and fills it from the given subtask. Either
 * button validates the inputs and sends back that same subtask object with its content and due
 * time replaced.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;

/**
 * Writes one subtask of a task being created (INTENT_JOB_JSON_KEY): its content and due time.
 * Answers RESULT_OK with the subtask, and INTENT_CONTINUE_CREATE_SUBTASK_KEY when the user wants
 * to write the next one. An empty content is refused.
 */
public class SubtaskEditActivity extends GroupsBaseActivity {
	private JobDetailContent subtask;
	private EditText contentEdit;
	private EditText endEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra, a blank subtask is used, so the form opens empty.
		subtask = (JobDetailContent) getIntent().getSerializableExtra("INTENT_JOB_JSON_KEY");
		if (subtask == null) {
			subtask = new JobDetailContent();
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes pixels, while setTextSize below takes sp.
		root.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setText("子任务");
		title.setTextSize(18);
		root.addView(title);
		contentEdit = new EditText(this);
		contentEdit.setHint("子任务内容");
		contentEdit.setText(subtask.getContent());
		root.addView(contentEdit);
		endEdit = new EditText(this);
		endEdit.setHint("截止时间 yyyy-MM-dd HH:mm:ss");
		endEdit.setText(subtask.getEnd_date());
		root.addView(endEdit);
		root.addView(button("保存", false));
		root.addView(button("保存并继续", true));
		setContentView(root);
	}

	/**
	 * The two buttons differ only in the flag handed to save, which is returned as
	 * INTENT_CONTINUE_CREATE_SUBTASK_KEY.
	 */
	private Button button(String text, final boolean next) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(next);
			}
		});
		return button;
	}

	private void save(boolean next) {
		String content = contentEdit.getText().toString().trim();
		String end = endEdit.getText().toString().trim();
		if (content.equals("")) {
			UiUtils.showToast("任务内容不能为空", 10);
			return;
		}
		// The due time is optional: empty text passes, and any other text must be accepted by
		// JobTimeSettingActivity.parse.
		if (!end.equals("") && JobTimeSettingActivity.parse(end) == null) {
			UiUtils.showToast("时间格式应为 yyyy-MM-dd HH:mm:ss", 10);
			return;
		}
		// Writes into the object read from the intent, so its other fields go back unchanged.
		subtask.setContent(content);
		subtask.setEnd_date(end);
		Intent data = new Intent();
		// The cast makes putExtra take its Serializable overload.
		data.putExtra("INTENT_JOB_JSON_KEY", (java.io.Serializable) subtask);
		data.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", next);
		setResult(RESULT_OK, data);
		finish();
	}
}
