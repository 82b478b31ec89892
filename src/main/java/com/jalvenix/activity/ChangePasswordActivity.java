/*
 * Changes the signed-in user's password. submit checks the trimmed inputs in order and shows only
 * the first problem: an empty old password, then an invalid new one, then a confirmation that does
 * not match. It then runs ChangeTask, which calls changePassword with the current credentials. On
 * success the new token and jwt are stored in the session. A failure shows a specific or a general
 * toast.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.ikan.utility.ValidateUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Safety and privacy (openSafetyPrivacy): changes the password; the session's new token and jwt
 * are kept.
 */
public class ChangePasswordActivity extends GroupsBaseActivity {
	/**
	 * The minimum length given to ValidateUtils.isValidPassword; the toast text states the 6
	 * separately.
	 */
	private final int minPasswordLength = 6;
	private EditText oldEdit;
	private EditText newEdit;
	private EditText confirmEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_settings_password));
		oldEdit = (EditText) findViewById(R.id.change_password_old);
		newEdit = (EditText) findViewById(R.id.change_password_new);
		confirmEdit = (EditText) findViewById(R.id.change_password_confirm);
		findViewById(R.id.change_password_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String oldPassword = oldEdit.getText().toString().trim();
		String password = newEdit.getText().toString().trim();
		if (oldPassword.equals("")) {
			UiUtils.showToast("请输入原密码", 10);
		} else if (!ValidateUtils.isValidPassword(password, minPasswordLength)) {
			UiUtils.showToast("请输入至少6位密码，密码只允许英文，数字，不能有空格。", 10);
		} else if (!password.equals(confirmEdit.getText().toString().trim())) {
			UiUtils.showToast("两次输入的密码不一致，请重新输入。", 10);
		} else {
			// A new task starts on each valid tap, on the shared request executor.
			new ChangeTask(oldPassword, password).executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	private class ChangeTask extends AsyncTask<Void, Void, Void> {
		private final String oldPassword;
		private final String newPassword;
		private UserLoginContent result;

		ChangeTask(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("提交中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.changePassword(currentUser.getId(), currentUser.getToken(), oldPassword, newPassword);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			if (UiUtils.checkResult(result, ChangePasswordActivity.this, false)) {
				// The returned token and jwt replace the old ones in currentUser and are saved, so
				// later requests use them; without data the old credentials stay.
				if (result.getData() != null) {
					currentUser.setToken(result.getData().getToken());
					currentUser.setJwt(result.getData().getJwt());
					UserSession.saveUser(currentUser, true);
				}
				UiUtils.showToast("修改密码成功", 10);
				finish();
			} else if (result != null && result.getErrorcode().equals("60003")) {
				UiUtils.showToast("原密码错误", 10);
			} else {
				UiUtils.showToast("修改密码失败", 10);
			}
		}
	}
}
