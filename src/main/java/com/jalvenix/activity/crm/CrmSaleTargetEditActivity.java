/*
 * Edits a sale target in a title-bar form. onCreate fills the fields from the target passed in, or
 * from a new one. save checks the input and sends a clone through SaleTargetSaveTask, and the
 * server's copy of the target goes back as the result. save never changes the held target, so a
 * failed save leaves it as it was and a retry starts from the same values.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetDetailContent;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SaleTargetSaveTask;

import java.util.ArrayList;

/**
 * Creates or edits a sale target (INTENT_CRM_SALE_TARGET_CONTENT_KEY: null for a new one, a copy
 * without id to create from it): title, target sum and dates; its owner is the user when it names
 * none. The saved target goes back as the result.
 */
public class CrmSaleTargetEditActivity extends GroupsBaseActivity {

	private SaleTargetContent target;
	private EditText titleEdit;
	private EditText sumEdit;
	private EditText startEdit;
	private EditText endEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sale_target_edit);
		// A missing extra means a new target.
		target = (SaleTargetContent) getIntent().getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
		if (target == null) {
			target = new SaleTargetContent();
		}
		// The current user becomes the sole owner when there is no owner list, or when owners and
		// groups are both empty. A target with groups but no owners keeps none.
		if (target.getOwner_uids() == null || (target.getOwner_uids().isEmpty()
				&& (target.getGroup_ids() == null || target.getGroup_ids().isEmpty()))) {
			ArrayList<String> owners = new ArrayList<String>();
			owners.add(currentUser.getId());
			target.setOwner_uids(owners);
		}
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(target.getId().equals("") ? "新建目标" : "编辑目标");
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("保存");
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
		titleEdit = (EditText) findViewById(R.id.target_title_edit);
		sumEdit = (EditText) findViewById(R.id.target_sum_edit);
		startEdit = (EditText) findViewById(R.id.target_start_edit);
		endEdit = (EditText) findViewById(R.id.target_end_edit);
		titleEdit.setText(target.getTitle());
		sumEdit.setText(target.getSum_target());
		startEdit.setText(target.getDate_start());
		endEdit.setText(target.getDate_end());
		((TextView) findViewById(R.id.target_owner_text)).setText(UiUtils.getUserNames(target.getOwner_uids()));
	}

	private void save() {
		String title = titleEdit.getText().toString().trim();
		String sum = sumEdit.getText().toString().trim();
		String start = startEdit.getText().toString().trim();
		String end = endEdit.getText().toString().trim();
		if (title.equals("")) {
			UiUtils.showToast("请输入目标名称", 10);
			return;
		}
		// The -1 fallback makes non-numbers fail along with zero and negatives. Example: "abc"
		// gives -1 and "0" gives 0, so both are rejected; "1500" passes.
		if (UiUtils.parseDouble(sum, -1) <= 0) {
			UiUtils.showToast("请输入目标金额", 10);
			return;
		}
		// Both dates must be four-two-two digits joined by dashes. In that form, text order equals
		// date order, so compareTo rejects a start after the end. Equal dates pass, which allows a
		// one-day target.
		if (!start.matches("\\d{4}-\\d{2}-\\d{2}") || !end.matches("\\d{4}-\\d{2}-\\d{2}") || start.compareTo(end) > 0) {
			UiUtils.showToast("请输入起止日期", 10);
			return;
		}
		// Edits go into a clone, so the held target only changes through the server's reply.
		// Comments are set to null on the copy before it is sent.
		SaleTargetContent saved = (SaleTargetContent) target.clone();
		saved.setComments(null);
		saved.setTitle(title);
		saved.setSum_target(sum);
		saved.setDate_start(start);
		saved.setDate_end(end);
		SaleTargetSaveTask task = new SaleTargetSaveTask(saved.getId(), saved);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (UiUtils.checkResult(result, CrmSaleTargetEditActivity.this, true)) {
					Intent data = new Intent();
					// The result carries the target as the server returned it, not the local copy.
					data.putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", ((SaleTargetDetailContent) result).getData());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		task.execute();
	}
}
