package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;

/**
 * Trying the app without an account (openTrial): the server makes a test user in a demo company,
 * who is signed in and taken into that company's main host, where the demo mode offers to register
 * (RegisterFromTestAccountActivity).
 */
public class TrialActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TrialTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	private class TrialTask extends AsyncTask<Void, Void, Void> {
		private RegisterUserInfo result;

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("请稍候...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.startTrial();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			if (UiUtils.checkResult(result, TrialActivity.this, false) && result.getData() != null
					&& result.getData().getCompany() != null && !result.getData().getCompany().isEmpty()) {
				UserProfile profile = result.getData();
				profile.setCom_info(profile.getCompany().get(0));
				profile.setCompany(null);
				UserSession.setCurrentUser(profile, true);
				com.gardatra.groups.IKanApplication.onLoginSuccess(TrialActivity.this);
				ActivityNavigator.openMain(TrialActivity.this);
			} else {
				UiUtils.showToast("进入体验失败，请重试", 10);
			}
			finish();
		}
	}
}
