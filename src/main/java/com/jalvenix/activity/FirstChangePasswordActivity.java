/*
 * Runs the first-login screen, where the user sets a new password, skips that step or switches to
 * another account. onCreate reads the old password and an organization list from the intent, marks
 * the current user as no longer new and persists the session. The submit button validates the two
 * fields, then runs ChangePasswordTask on BaseRequestTask.EXECUTOR. On success the task stores the
 * returned token and jwt, opens organization choice with the intent's list and finishes. Skip
 * opens the same organization choice without a server call, and switching account clears the
 * session and returns to login.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.ikan.utility.ValidateUtils;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FirstChangePasswordActivity extends GroupsBaseActivity{
    private EditText newPasswordEdit,confirmPasswordEdit;
    private Button nextButton;
    private TextView changeAccountText,skipText;
	/**
	 * Replaced in onCreate by the intent extra, which is null when the extra is absent; the value
	 * is sent unchanged as the old password in ChangePasswordTask.
	 */
	private String oldPassword = "";
	private final int minPasswordLength = 6;
	/**
	 * Taken from the intent and passed as is to openChooseOrganization by both the skip path and
	 * the success path.
	 */
	private ArrayList<OrganizationInfoContent> organizationList = null;

    @Override
    public void onStateChanged(boolean newState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_change_password);
		oldPassword = getIntent().getStringExtra("INTENT_OLD_PASSWORD_KEY");
        organizationList = getIntent().getParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY");
        initViews();
        
        // Runs on every creation before any input, so the new-user flag is saved as cleared even
        // if the user then leaves by back key or account switch.
        currentUser.setIs_new_user("0");
        UserSession.persist(FirstChangePasswordActivity.this);

    }


    public void initViews()
    {
        nextButton = (Button) findViewById(R.id.go_next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // Both fields are trimmed, so surrounding spaces neither count toward the length
                // check nor cause a mismatch.
                String password = newPasswordEdit.getText().toString().trim();
                String confirmPassword = confirmPasswordEdit.getText().toString().trim();
                
                // Checks run in order: empty, then ValidateUtils with minPasswordLength 6, then
                // confirmation match. The first failure shows a toast and stops the submit.
                if("".equals(password))
                {
                	UiUtils.showToast("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801", 10);
                	return;
                }
				
				if (!ValidateUtils.isValidPassword(password, minPasswordLength)) {
					UiUtils.showToast("\u8bf7\u8f93\u5165\u81f3\u5c116\u4f4d\u5bc6\u7801\uff0c\u5bc6\u7801\u53ea\u5141\u8bb8\u82f1\u6587\uff0c\u6570\u5b57\uff0c\u4e0d\u80fd\u6709\u7a7a\u683c\u3002", 10);
					return;
				}

				if (!password.equals(confirmPassword)) {
					UiUtils.showToast("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", 10);
					return;
				}

				UiUtils.hideSoftInput(
						FirstChangePasswordActivity.this,
						newPasswordEdit);
				
				// The old password is the one captured from the intent at creation; the task is
				// started on the shared request executor with no arguments.
				new ChangePasswordTask(oldPassword, password)
				.executeOnExecutor(BaseRequestTask.EXECUTOR,
						new Void[0]);
            }
        });
        changeAccountText = (TextView) findViewById(R.id.change_account);
        changeAccountText.setText(Html.fromHtml("<u>切换登录账号</u>"));
        changeAccountText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears and persists the session before opening login, then finishes so this
				// screen does not stay behind the login screen.
				UserSession.setUser((UserProfile)null,false);
				UserSession.persist(FirstChangePasswordActivity.this);
				ActivityNavigator.openLogin((Context) FirstChangePasswordActivity.this);
				FirstChangePasswordActivity.this.finish();
			}
		});
        // The edit fields are looked up after the submit listener is set; this works because the
        // listener reads them only when clicked, after initViews has returned.
        newPasswordEdit = (EditText) findViewById(R.id.editText1);
        confirmPasswordEdit = (EditText) findViewById(R.id.editText2);
        skipText = (TextView) findViewById(R.id.pass);
        skipText.setText(Html.fromHtml("<u>跳过此步骤</u>"));
        skipText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseOrganization();
				FirstChangePasswordActivity.this.finish();
			}
		});
    }


    
    @Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back is always reported as handled and logs out through AppExit instead of returning to
        // the previous screen; other keys go to the default handling.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            AppExit.logoutWithoutService(FirstChangePasswordActivity.this);
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    public void chooseOrganization() {
        ActivityNavigator.openChooseOrganization(this,organizationList,true,true);
	}
    
    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground calls ApiClient with the
     * current user's id and token, and onPostExecute dismisses the dialog and acts on the stored
     * response.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, Void>
	{
		private String oldPassword,newPassword;
		private UserLoginContent response;
		private ProgressDialog progressDialog;
		
		public ChangePasswordTask(String oldPassword,String newPassword)
		{
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			response = ApiClient.changePassword(currentUser.getId(), currentUser.getToken(),oldPassword, newPassword);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)
			{
				progressDialog.dismiss();				
			}

				if (UiUtils.checkResponse(response, FirstChangePasswordActivity.this, false)) {
					// When the response carries no data the old token and jwt are kept, but the
					// success path still continues.
					if(response.getData() != null)
					{
						currentUser.setToken(response.getData().getToken());
						currentUser.setJwt(response.getData().getJwt());
						UserSession.saveUser(currentUser, FirstChangePasswordActivity.this);
					}
					UiUtils.showToast("\u4fee\u6539\u5bc6\u7801\u6210\u529f", 10);
                    // Order: open organization choice, report login success, then finish this
                    // screen.
                    chooseOrganization();
                    IKanApplication.onLoginSuccess(FirstChangePasswordActivity.this);
                    FirstChangePasswordActivity.this.finish();
				} else {
					UiUtils.showToast("\u4fee\u6539\u5bc6\u7801\u5931\u8d25", 10);
				}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			if(progressDialog == null)
			{
				progressDialog = DialogUtils.createProgressDialog(FirstChangePasswordActivity.this, "\u63d0\u4ea4\u4e2d...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();			
			
		}
		
	}
}
