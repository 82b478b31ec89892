/*
 * Registers the signed-in user's current account with a typed name and password. The current
 * account is shown as a label, the name and the password (typed twice) are checked in order, and
 * then a background task calls ApiClient.register with a fixed avatar URL. On a good result the
 * task saves the account and the returned profile to the session, with its company data cleared,
 * and opens the home screen. Leaving through the title-bar button or the back key calls
 * LoadingHelper.reset(false), while an account-state change calls LoadingHelper.reset().
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingHelper;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.LogoutRequest;
import com.ikan.utility.ValidateUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class RegisterFromTestAccountActivity extends GroupsBaseActivity {

	private LinearLayout titleLeftLayout;
	private TextView titleText;
	private TextView accountText;
	private EditText nameInput,passwordInput,confirmInput;
	/**
	 * Passed to ValidateUtils.isValidPassword; the toast in submitRegistration also says "at least
	 * 6", so both must change together.
	 */
	private final int minPasswordLength = 6;
	private Button nextButton;
	@Override
	public void onAccountStateChanged(boolean isLogout) {
		LoadingHelper.reset();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_from_test_account);
		
		initViews();
	}

	private void initViews() {
		titleLeftLayout = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				LoadingHelper.reset(false);
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设定组织");
		
		accountText = (TextView)findViewById(R.id.account);
		// The account label is filled only when a current user exists; otherwise it keeps the
		// layout's text.
		if(currentUser != null) {
			accountText.setText(currentUser.getAccount());
		}
		
		nameInput = (EditText)findViewById(R.id.name);
		passwordInput = (EditText)findViewById(R.id.password_1);
		confirmInput = (EditText)findViewById(R.id.password_2);
		nextButton = (Button)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
	}

	private void submitRegistration() {
		// Every input is trimmed, so leading and trailing spaces never reach the checks or the
		// request.
		String password = passwordInput.getText().toString().trim();
		String confirm = confirmInput.getText().toString().trim();
		String name = nameInput.getText().toString().trim();
		String account = currentUser.getAccount();
		
		// Checks run in order and the first failure shows its toast and stops: empty name, empty
		// password, invalid password, then mismatch. Only a mismatch also clears the confirmation
		// field.
		if(name.equals("")) {
			UiUtils.showToast((Context) this, "请输入姓名");
		} else if("".equals(password)) {
			UiUtils.showToast((Context) this, "请输入密码");
		} else if(!ValidateUtils.isValidPassword(password, minPasswordLength)) {
			UiUtils.showToast((Context) this, "请输入至少6位密码，密码只允许英文，数字，不能有空格。");
		} else if(!password.equals(confirm)) {
			UiUtils.showToast((Context) this, "两次输入的密码不一致，请重新输入。");
			confirmInput.setText("");
		} else {
			// Runs on the shared BaseRequestTask.EXECUTOR rather than AsyncTask's default serial
			// executor.
			new TestAccountRegisterTask(account,name,password).executeOnExecutor(BaseRequestTask.EXECUTOR);			
		}
	}
	
	private void bindTestAccount() {
		LogoutRequest r = new LogoutRequest(currentUser.getId(), currentUser.getToken(), UserSession.getClientId());
		r.send();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			LoadingHelper.reset(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class TestAccountRegisterTask extends AsyncTask<Void, Void, Void> {
		
		private RegisterUserInfo result;
		private ProgressDialog progressDialog;
		private String account,name,password;
		/**
		 * Fixed avatar sent with every registration from this screen; it is the same URL as the
		 * seventh preset on the name-and-avatar screen.
		 */
		private String avatarUrl = "https://avatars.cdn.example/2014/06/39af656c.png";
		
		public TestAccountRegisterTask(String account,String name,String password) {
			this.account = account;
			this.name = name;
			this.password = password; 
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the main thread. The response is kept in the field because the Void passed
			// on to onPostExecute is always null.
			result = ApiClient.register(account, name, password, avatarUrl, "");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onRegisterResult(result);
		}

		@Override
		protected void onPreExecute() {
			// The null check means each task instance builds and shows at most one dialog, which
			// cannot be cancelled by the user.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createProgressDialog(RegisterFromTestAccountActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		protected void onRegisterResult(Void _v) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// The dialog is dismissed before the result is checked, so it closes on failure as
			// well; a failure only shows a toast and leaves the form as typed.
			if (UiUtils.checkResult(result, RegisterFromTestAccountActivity.this, false)) {
				LoadingHelper.complete();
				
				finish();
				AppConfigs.saveAccount(account);
				UserProfile profile = result.getData();
				// Before saving, the profile's company and login-company info are cleared, its
				// test-company flag is set to empty, and its account is overwritten with the
				// submitted account.
				profile.setCompany(null);
				profile.setAccount(account);
				profile.setLoginCom_info(null);
				profile.setIs_test_company("");
				UserSession.saveUser(profile, false);
				finish();
				ActivityNavigator.startHome(RegisterFromTestAccountActivity.this);
			} else {
				UiUtils.showToast((Context) RegisterFromTestAccountActivity.this, "提交失败，请重新提交。");
			}
			// onPostExecute delegates here, so the superclass call is made at the end of this
			// method instead.
			super.onPostExecute(_v);
		}
	}

}
