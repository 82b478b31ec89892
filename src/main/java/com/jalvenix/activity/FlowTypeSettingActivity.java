/*
 * Edits the ordered approver list that new applications of one flow type start with. LoadTask
 * fills approvers from the server, picks from the user picker replace it in onActivityResult,
 * clear empties it, and refresh renders it after each change. The title button saves the list
 * through SaveTask, or for type "7" saves a template through saveCustom, sending the name, remark,
 * added text fields and approvers. All of these read and change the shared approvers list, whose
 * order is the approval order.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FlowSettingContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.ShenpiCustomSaveTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The approvers, in order, that new applications of one type (extra INTENT_FLOW_TYPE_KEY) start
 * with: loaded from the server, picked anew (the approver picker, result 52), cleared, and saved.
 * The custom type (7) saves a template instead: its name, remark, text fields and approvers.
 */
public class FlowTypeSettingActivity extends GroupsBaseActivity {

	private String flowType = "";
	/**
	 * User ids in approval order; refresh, SaveTask and saveCustom all read this list.
	 */
	private final ArrayList<String> approvers = new ArrayList<String>();
	/**
	 * Text fields added for a type "7" template, in the order they were added; addField derives
	 * each key from this list's size.
	 */
	private final ArrayList<ShenpiCustomItemContent> fields = new ArrayList<ShenpiCustomItemContent>();
	private TextView approverText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_type_setting);
		flowType = getIntent().getStringExtra("INTENT_FLOW_TYPE_KEY");
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(UiUtils.getFlowTypeName(flowType));
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type "7" saves a template instead of an approver list, so SaveTask is skipped.
				if ("7".equals(flowType)) {
					saveCustom();
					return;
				}
				// Runs on BaseRequestTask.EXECUTOR rather than the default AsyncTask executor.
				new SaveTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		});
		approverText = (TextView) findViewById(R.id.flow_setting_approver_text);
		findViewById(R.id.flow_setting_approver_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Parcelable> selected = new ArrayList<Parcelable>();
				// The picker receives the current approvers as user objects. Ids that DataService
				// cannot resolve are left out of that preselection.
				for (String userId : approvers) {
					GroupUser user = DataService.getInstance().getGroupUser(userId);
					if (user != null) {
						selected.add(user);
					}
				}
				ActivityNavigator.selectUsers(FlowTypeSettingActivity.this, 13, "", selected);
			}
		});
		findViewById(R.id.flow_setting_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				approvers.clear();
				refresh();
			}
		});
		// Only type "7" shows the name, remark and field editors; for other types they keep their
		// layout visibility and are never read.
		if ("7".equals(flowType)) {
			findViewById(R.id.flow_setting_name_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.flow_setting_remark_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.flow_setting_fields_root).setVisibility(View.VISIBLE);
			findViewById(R.id.flow_setting_field_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addField();
				}
			});
		}
		// Loading starts after every view is wired, so a quick result finds approverText set.
		new LoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	/** A custom application type (7): a template with its name, remark and approvers (ShenpiCustomSaveTask). */
	private void saveCustom() {
		ShenpiCustomSaveTask task = new ShenpiCustomSaveTask(
				((EditText) findViewById(R.id.flow_setting_name_edit)).getText().toString(),
				((EditText) findViewById(R.id.flow_setting_remark_edit)).getText().toString(),
				fields, new ArrayList<String>(approvers), new ArrayList<String>());
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				if (UiUtils.checkResult(result, FlowTypeSettingActivity.this, true)) {
					UiUtils.showToast("已保存", 10);
					// The apply chooser offers the company's templates from the app configuration.
					DataService.getInstance().fetchConfig(null).start();
					finish();
				}
			}
		});
		task.execute();
	}

	/** A text field of the template, named as typed. */
	private void addField() {
		EditText nameEdit = (EditText) findViewById(R.id.flow_setting_field_edit);
		String name = nameEdit.getText().toString().trim();
		if (name.equals("")) {
			UiUtils.showToast("请输入字段名称", 10);
			return;
		}
		ShenpiCustomItemContent field = new ShenpiCustomItemContent();
		// Keys follow the count of fields already added, so the third field becomes "item_3".
		field.setKey("item_" + (fields.size() + 1));
		field.setName(name);
		field.setValue(new ShenpiCustomValueContent());
		// Every added field gets value type "1".
		field.getValue().setType("1");
		fields.add(field);
		TextView row = new TextView(this);
		row.setText(name);
		((android.widget.LinearLayout) findViewById(R.id.flow_setting_fields)).addView(row);
		// Clearing the input lets the next field name be typed at once.
		nameEdit.setText("");
	}

	@Override
	public void onStateChanged(boolean newState) {
	}

	private void refresh() {
		StringBuilder text = new StringBuilder();
		for (String userId : approvers) {
			GroupUser user = DataService.getInstance().getGroupUser(userId);
			if (text.length() > 0) {
				text.append(" → ");
			}
			// Names are joined with arrows in approval order, and an id that cannot be resolved is
			// shown as is. For example, u1 (nickname A) followed by an unknown u2 reads "A → u2".
			text.append(user == null ? userId : user.getNickname());
		}
		approverText.setText(text.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 36 && resultCode == 52 && data != null) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
			// A new pick replaces the whole list, keeping the order the picker returned.
			approvers.clear();
			for (GroupUser user : users) {
				approvers.add(user.getUser_id());
			}
			refresh();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, FlowSettingContent> {
		@Override
		protected FlowSettingContent doInBackground(Void... params) {
			return ApiClient.getFlowSetting(currentUser.getId(), currentUser.getToken(), flowType, "");
		}

		@Override
		protected void onPostExecute(FlowSettingContent result) {
			// The server's list replaces any local list only on a successful response that carries
			// data.
			if (UiUtils.checkResult(result, FlowTypeSettingActivity.this, true) && result.getData() != null) {
				approvers.clear();
				approvers.addAll(result.getData().getApprovers());
				refresh();
			}
		}
	}

	private class SaveTask extends AsyncTask<Void, Void, BaseContent> {
		@Override
		protected BaseContent doInBackground(Void... params) {
			// The approvers go to the server as a JSON array of ids, for example ["u1","u2"].
			return ApiClient.saveFlowSetting(currentUser.getId(), currentUser.getToken(), flowType, JSON.toJSONString(approvers));
		}

		@Override
		protected void onPostExecute(BaseContent result) {
			if (UiUtils.checkResult(result, FlowTypeSettingActivity.this, true)) {
				UiUtils.showToast("已保存", 10);
				finish();
			}
		}
	}
}
