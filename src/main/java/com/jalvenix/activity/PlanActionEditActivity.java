/*
 * Reads the item from the intent into three inputs. On save it builds a new item from those inputs
 * and hands it back with the index it was given, so the caller can put it in place of the old one.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.WorkPlanContent;

/**
 * Edits one action item of a work plan (INTENT_WORK_PLAN_ACTION, at INTENT_WORK_PLAN_ACTION_INDEX):
 * its content, its status ("0" to "3", the colours of PlanDetailActivity.buildStatusText) and its
 * remark. Saving answers RESULT_OK with the item and its index; an empty content is refused.
 */
public class PlanActionEditActivity extends GroupsBaseActivity {
	/**
	 * The array position is the status number, both when a status is shown in onCreate and when it
	 * is read back in save.
	 */
	private static final int[] STATUS_IDS = { R.id.plan_action_status_0, R.id.plan_action_status_1,
			R.id.plan_action_status_2, R.id.plan_action_status_3 };

	private WorkPlanContent.PlanAction action;
	private int index;
	private EditText contentEdit;
	private EditText remarkEdit;
	private RadioGroup statusGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_action_edit);
		// A missing extra gives an empty item, so the screen opens blank instead of failing.
		action = (WorkPlanContent.PlanAction) getIntent().getSerializableExtra("INTENT_WORK_PLAN_ACTION");
		if (action == null) {
			action = new WorkPlanContent.PlanAction();
		}
		// Defaults to 0 when absent; it is not used here, only sent back so the caller knows which
		// item was edited.
		index = getIntent().getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
		contentEdit = (EditText) findViewById(R.id.plan_action_content_edit);
		remarkEdit = (EditText) findViewById(R.id.plan_action_remark_edit);
		statusGroup = (RadioGroup) findViewById(R.id.plan_action_status_group);
		contentEdit.setText(action.getContent());
		remarkEdit.setText(action.getRemark());
		// The status text becomes a number, with 0 as the fallback, and is clamped to 0..3 so the
		// array lookup stays in range: "5" checks the last button and "-2" the first.
		statusGroup.check(STATUS_IDS[Math.max(0, Math.min(3, UiUtils.parseInt(action.getStatus(), 0)))]);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String content = contentEdit.getText().toString().trim();
		if (content.equals("")) {
			UiUtils.showToast("请输入内容", 10);
			return;
		}
		// Only content, remark and status go into a fresh item; no other field of the original
		// item is carried over.
		WorkPlanContent.PlanAction edited = new WorkPlanContent.PlanAction();
		edited.setContent(content);
		edited.setRemark(remarkEdit.getText().toString().trim());
		// Maps the checked button back to its array position; if no button matches, setStatus is
		// never called on the new item.
		for (int i = 0; i < STATUS_IDS.length; i++) {
			if (statusGroup.getCheckedRadioButtonId() == STATUS_IDS[i]) {
				edited.setStatus(String.valueOf(i));
			}
		}
		setResult(RESULT_OK, new Intent().putExtra("INTENT_WORK_PLAN_ACTION", edited)
				.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", index));
		finish();
	}
}
