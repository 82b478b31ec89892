/*
 * Takes a company name, sends it to the server on a background task and, on success, opens the
 * company setup screen and closes itself. The click handler trims and checks the name, then starts
 * a CreateCompanyTask only when none is running. The task shows a progress dialog and calls
 * ApiClient.createCompany with the current user's id and token. Back on the main thread it clears
 * createTask before judging the result, so a failed attempt can be retried.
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
import com.jalvenix.content.OrganizationResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Creates a company with the signed-in user as its manager (openCreateCompany), then shows the
 * user's companies again, the new one among them.
 */
public class CreateCompanyActivity extends GroupsBaseActivity {
	private EditText nameEdit;
	/**
	 * Non-null only while a request is in flight; the click handler uses it to ignore repeated
	 * taps, and onPostExecute sets it back to null.
	 */
	private CreateCompanyTask createTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_company);
		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_create_company));
		nameEdit = (EditText) findViewById(R.id.create_company_name);
		Button createButton = (Button) findViewById(R.id.create_company_go);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means a name made only of spaces counts as empty and is refused with a
				// toast before any request is made.
				String name = nameEdit.getText().toString().trim();
				if (name.equals("")) {
					UiUtils.showToast("请输入组织名称", 10);
					return;
				}
				if (createTask == null) {
					UiUtils.hideSoftInput(CreateCompanyActivity.this, nameEdit);
					createTask = new CreateCompanyTask(name);
					createTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
	}

	private class CreateCompanyTask extends AsyncTask<Void, Void, Void> {
		private final String name;
		private OrganizationResultContent result;

		CreateCompanyTask(String name) {
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("提交中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.createCompany(currentUser.getId(), currentUser.getToken(), name);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			// Cleared before the result check, so both the success and the failure branch leave
			// the screen ready for another tap.
			createTask = null;
			if (UiUtils.checkResult(result, CreateCompanyActivity.this, false)) {
				ActivityNavigator.openCompanySetup(CreateCompanyActivity.this, null, true, false);
				finish();
			} else {
				UiUtils.showToast("创建组织失败，请重试", 10);
			}
		}
	}
}
