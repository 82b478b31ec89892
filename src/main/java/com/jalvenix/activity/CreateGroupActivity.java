/*
 * Creates a department under the current company, or a child under an existing department, from a
 * typed name. onCreate resolves the parent id, where a missing extra becomes "" for the company
 * itself, and titles the screen. It shows the parent's name, looked up in DataService, and the
 * button starts a CreateTask unless one is already running. The task calls ApiClient.createGroup
 * on a background thread and, when that succeeds, reloads the organization there too, so callers
 * read the new department once this screen finishes.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Creates a department (openCreateGroup / toCreateGroupActivity) or a sub-department
 * (openCreateSubGroup): INTENT_GROUP_ID_KEY is the parent, "" for the company itself. The
 * organization is loaded again once it is made.
 */
public class CreateGroupActivity extends GroupsBaseActivity {
	private EditText nameEdit;
	/**
	 * "" stands for the company root; onCreate also maps a missing extra to "", so the later
	 * equals calls never see null.
	 */
	private String parentId = "";
	private CreateTask createTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		parentId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		if (parentId == null) {
			parentId = "";
		}
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(parentId.equals("") ? "新建部门" : "新建子部门");
		GroupInfoContent.GroupInfo parent = parentId.equals("") ? DataService.getInstance().getOrganization()
				: DataService.getInstance().getGroupInfo(parentId);
		((TextView) findViewById(R.id.create_group_parent)).setText(parent == null ? "" : "上级部门：" + parent.getGroup_name());
		nameEdit = (EditText) findViewById(R.id.create_group_name);
		((Button) findViewById(R.id.create_group_go)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				if (name.equals("")) {
					UiUtils.showToast("请输入部门名称", 10);
					return;
				}
				if (createTask == null) {
					createTask = new CreateTask(name);
					createTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
	}

	private class CreateTask extends AsyncTask<Void, Void, Void> {
		private final String name;
		private GroupInfoContent result;

		CreateTask(String name) {
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("提交中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.createGroup(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(),
					parentId, name);
			if (result != null && result.isSuccess()) {
				// Reloaded here on the worker thread, before onPostExecute finishes the screen, so
				// the organization data is already refreshed when the previous screen shows it.
				DataService.getInstance().reloadOrganization();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			createTask = null;
			// On failure no toast is shown here and the screen stays open with createTask cleared,
			// so the user can tap again.
			if (UiUtils.checkResult(result, CreateGroupActivity.this, true)) {
				UiUtils.showToast("创建成功", 10);
				finish();
			}
		}
	}
}
