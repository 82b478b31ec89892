/*
 * Adds a member to the company by account, with an optional name, and to a department when one is
 * given. onCreate reads the target department id, turning null into "", and looks it up to title
 * the screen and to decide whether the pick button shows. The add button checks that the account
 * is not empty and then starts one AddTask at a time. AddTask calls addCompanyMember with the
 * current user's credentials and company id, and reloads the organization on success. It then
 * toasts either "invited" or "added" and closes the screen.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Adds a member (toAddMemberActivity, startInviteMember...): by account (phone, mail or account
 * id) to the company, and to the department INTENT_GROUP_ID_KEY when there is one; an account
 * nobody registered is invited. In a department, members of the company can also be picked
 * (ChooseOrganizationActivity mode 4).
 */
public class AddMemberActivity extends GroupsBaseActivity {
	private EditText accountEdit;
	private EditText nameEdit;
	/**
	 * "" means no department; it is never null after onCreate, so the equals calls on it need no
	 * null check.
	 */
	private String targetGroupId = "";
	private AddTask addTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		targetGroupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		if (targetGroupId == null) {
			targetGroupId = "";
		}
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// group is also null when DataService has no entry for the id; this both hides the pick
		// button and uses the plain title.
		GroupInfoContent.GroupInfo group = targetGroupId.equals("") ? null : DataService.getInstance().getGroupInfo(targetGroupId);
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(group == null ? "添加成员" : "添加成员到" + group.getGroup_name());
		accountEdit = (EditText) findViewById(R.id.add_member_account);
		nameEdit = (EditText) findViewById(R.id.add_member_name);
		((Button) findViewById(R.id.add_member_go)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = accountEdit.getText().toString().trim();
				if (account.equals("")) {
					UiUtils.showToast("请输入手机号或邮箱", 10);
					return;
				}
				// addTask doubles as a busy flag: taps while a request runs are ignored, and
				// onPostExecute clears it.
				if (addTask == null) {
					addTask = new AddTask(account, nameEdit.getText().toString().trim());
					addTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
		Button pickButton = (Button) findViewById(R.id.add_member_pick);
		pickButton.setVisibility(group == null ? View.GONE : View.VISIBLE);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupSelector(AddMemberActivity.this, 4, targetGroupId, null);
				// This screen finishes at once and leaves the adding to the selector.
				finish();
			}
		});
	}

	private class AddTask extends AsyncTask<Void, Void, Void> {
		private final String account;
		private final String name;
		private MemberInfoContent result;

		AddTask(String account, String name) {
			this.account = account;
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("提交中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.addCompanyMember(currentUser.getId(), currentUser.getToken(),
					currentUser.getCom_info().getId(), account, name, targetGroupId);
			// The organization is reloaded only on success, on the background thread, before the
			// result reaches the UI.
			if (result != null && result.isSuccess()) {
				DataService.getInstance().reloadOrganization();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			addTask = null;
			if (UiUtils.checkResult(result, AddMemberActivity.this, true)) {
				// No data, or an empty user_id, is read as an invitation to an unregistered
				// account; otherwise the member was added directly.
				boolean invited = result.getData() == null || result.getData().getUser_id().equals("");
				UiUtils.showToast(invited ? "已发送邀请" : "添加成功", 10);
				finish();
			}
		}
	}
}
