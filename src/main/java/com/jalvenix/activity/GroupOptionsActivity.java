/*
 * Every change runs through OptionTask. It shows a progress dialog, calls the server in the
 * background with the signed-in user's id, token and targetGroupId, then checks the answer on the
 * UI thread. The local copy is touched only after a successful answer: a rename or new picture is
 * written into the cached group and the whole organization is saved, while dissolving removes the
 * group and closes the screen. The other options just open other screens with targetGroupId, and
 * onResume reads the name again afterwards.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.List;

/**
 * A department's options (openGroupOptions): rename it, change its picture, move it under another
 * department (ChooseOrganizationActivity mode 1) and dissolve it; as SettingGroupsActivity.showMoreMenu,
 * it also opens the members with the manager actions and the creation of a sub-department. Each
 * change is sent to the server and then kept in the local organization.
 */
public class GroupOptionsActivity extends GroupsBaseActivity {
	/**
	 * The department every request, lookup and opened screen works on, read from
	 * INTENT_GROUP_ID_KEY.
	 */
	private String targetGroupId = "";
	private TextView nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_options);
		targetGroupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		findViewById(R.id.group_options_rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		findViewById(R.id.group_options_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startPhotoPicker(GroupOptionsActivity.this, true);
			}
		});
		findViewById(R.id.group_options_parent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupSelector(GroupOptionsActivity.this, 1, targetGroupId, null);
			}
		});
		findViewById(R.id.group_options_members).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupMembers(GroupOptionsActivity.this, targetGroupId, true);
			}
		});
		findViewById(R.id.group_options_sub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCreateSubGroup(GroupOptionsActivity.this, targetGroupId);
			}
		});
		findViewById(R.id.group_options_quit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupOptionsActivity.this).setMessage("确定解散该部门？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dissolving runs only after the dialog's confirm button; cancel
								// does nothing.
								new OptionTask(OptionTask.QUIT, null).executeOnExecutor(BaseRequestTask.EXECUTOR);
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a name changed on another screen shows here; an unknown group
		// shows "".
		GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(targetGroupId);
		nameText.setText(group == null ? "" : group.getGroup_name());
	}

	private void showRenameDialog() {
		final EditText input = new EditText(this);
		input.setText(nameText.getText());
		new AlertDialog.Builder(this).setTitle("部门名称").setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A blank or all-space name is refused with a toast and no request is
						// sent.
						String name = input.getText().toString().trim();
						if (name.equals("")) {
							UiUtils.showToast("请输入部门名称", 10);
							return;
						}
						new OptionTask(OptionTask.RENAME, name).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An upload starts only for a successful result to request 11 that carries a key_photos
		// list, and only the first path is used; an empty or missing list is ignored.
		if (requestCode == 11 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
			if (photos != null && !photos.isEmpty()) {
				new OptionTask(OptionTask.AVATAR, photos.get(0)).executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
	}

	/**
	 * One instance per action: action picks the request, and value holds the new name, the photo
	 * path, or null for dissolving. result and picUrl are written in doInBackground and read in
	 * onPostExecute.
	 */
	private class OptionTask extends AsyncTask<Void, Void, Void> {
		static final int RENAME = 1;
		static final int AVATAR = 2;
		static final int QUIT = 3;
		private final int action;
		private final String value;
		private BaseContent result;
		private String picUrl;

		OptionTask(int action, String value) {
			this.action = action;
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("提交中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (action == RENAME) {
				result = ApiClient.renameGroup(currentUser.getId(), currentUser.getToken(), targetGroupId, value);
			} else if (action == AVATAR) {
				// Two steps: if the upload fails or returns no data, result stays the upload's
				// answer and the picture request is never sent, so onPostExecute judges the
				// upload.
				UploadFileResultContent upload = ApiClient.uploadFile("", value, null);
				result = upload;
				if (upload != null && upload.isSuccess() && upload.getData() != null) {
					picUrl = upload.getData().getUrl();
					result = ApiClient.setGroupAvatar(currentUser.getId(), currentUser.getToken(), targetGroupId, picUrl);
				}
			} else {
				result = ApiClient.quitGroup(currentUser.getId(), currentUser.getToken(), targetGroupId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			// On a failed answer nothing local changes and the screen stays open.
			if (!UiUtils.checkResult(result, GroupOptionsActivity.this, true)) {
				return;
			}
			GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(targetGroupId);
			if (action == QUIT) {
				// Dissolving is handled before the null check, so the group is removed and the
				// screen closed even when no local copy was found.
				DataService.getInstance().removeGroup(targetGroupId, true);
				finish();
				return;
			}
			if (group != null) {
				if (action == RENAME) {
					group.setGroup_name(value);
				} else {
					group.setGroup_pic(picUrl);
				}
				// The change is made on the cached group object and then the whole organization is
				// saved; without a cached group nothing is saved, even though the server accepted
				// the change.
				DataService.getInstance().saveOrganization(DataService.getInstance().getOrganization());
			}
			nameText.setText(group == null ? "" : group.getGroup_name());
			UiUtils.showToast("修改成功", 10);
		}
	}
}
