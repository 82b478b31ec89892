/*
 * Lets a newly registered user whose email is not yet verified resend the verification email, log
 * in once it is verified, or log out. Account, password, nickname and avatar arrive as intent
 * extras and are read before initViews, which displays them and wires the three buttons. Each tap
 * starts a new AsyncTask on BaseRequestTask.EXECUTOR that calls ApiClient off the main thread,
 * shows a progress dialog meanwhile and reports the outcome on the main thread. A verified login
 * saves the account and profile and moves on to company selection, and finishing this screen
 * notifies ActivityNavigator.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;

public class EmailUnverifyActivity extends GroupsBaseActivity {
    
    private String inviteHint;
    private String nickname;
    private String account;
    private String password;
    private String avatarUrl;
    
    private CircleAvatar avatar;
    private TextView accountText;
    private TextView welcomeTitle;
    private Button verifyButton;
    private TextView logoutButton;
    private TextView sendEmailButton;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Extras are read before initViews, which displays the account, nickname and avatar; an
        // absent extra leaves its field null.
        final Intent intent = getIntent();
        nickname = intent.getStringExtra("REGISTER_PERSON_NICKNAME");
        account = intent.getStringExtra("REGISTER_PHONE_IDENTIFY");
        password = intent.getStringExtra("REGISTER_PERSON_PASSWORD");
        inviteHint = intent.getStringExtra("INTENT_INVITE_HINT_KEY");
        avatarUrl = intent.getStringExtra("REGISTER_PERSON_AVATAR");
        
        setContentView(R.layout.activity_email_unverify);
        initViews();
    }
    
    private void initViews() {
        avatar = (CircleAvatar) findViewById(R.id.avatar);
        ImageLoader.getInstance().displayImage(avatarUrl, avatar, ImageOptions.getAvatarOptions(), defaultOptions);
        
        accountText = (TextView) findViewById(R.id.account);
        accountText.setText(account);
        
        welcomeTitle = (TextView) findViewById(R.id.groups_email_unverify_welcome_title);
        welcomeTitle.setText("欢迎您，" + nickname);
        
        verifyButton = (Button) findViewById(R.id.groups_email_unverify_btn);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each tap builds a new task, since an AsyncTask instance can be executed only
                // once.
                new VerifyEmailTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
            }
        });
        
        logoutButton = (TextView) findViewById(R.id.groups_email_unverify_logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Logout is handed to ActivityNavigator before this screen closes.
                ActivityNavigator.logout(EmailUnverifyActivity.this);
                finish();
            }
        });
        
        sendEmailButton = (TextView) findViewById(R.id.groups_email_unverify_send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new SendVerifyEmailTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
            }
        });
    }

    @Override
    public void onStatusChanged(boolean hasInternet) {

    }
    
    private class SendVerifyEmailTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Written on the background thread and read in onPostExecute, where a parameter also named
         * result shadows it, hence this.result.
         */
        private BaseContent result;
        private ProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            // A new task has no dialog yet, so one dialog is created and shown for each run.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(EmailUnverifyActivity.this, "提交中...");
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ApiClient.sendVerifyEmail(account);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            
            // Success is reported only when checkResult accepts the response; any other outcome
            // asks the user to retry.
            if (UiUtils.checkResult(this.result, EmailUnverifyActivity.this, false)) {
                UiUtils.showToast("发送验证邮件成功", 10);
            } else {
                UiUtils.showToast("发送验证邮件失败,请重试", 10);
            }
            
            super.onPostExecute(result);
        }
    }
    
    private class VerifyEmailTask extends AsyncTask<Void, Void, Void> {
        
        private RegisterUserInfo result;
        private ProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(EmailUnverifyActivity.this, "提交中...");
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Logs in with the registration credentials; the response's is_verify flag tells
            // whether the email has been confirmed since.
            result = ApiClient.verifyEmailLogin(account, password);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            
            if (UiUtils.checkResult(this.result, EmailUnverifyActivity.this, false)) {
                
                // 邮箱仍未验证
                if ("0".equals(this.result.getIs_verify())) {
                    // Returning here skips all saving and leaves the user on this screen to verify
                    // and try again.
                    UiUtils.showToast("邮箱验证不通过", 10);
                    return;
                }
                
                AppConfigs.saveAccount(account);
                // The company list is taken out before it is set to null on the profile, so the
                // saved profile carries no company data while enterCompany still receives the
                // list.
                ArrayList<OrganizationInfoContent> company = this.result.getData().getCompany();
                this.result.getData().setCompany(null);
                // The account from the intent is stored on the profile before the profile is
                // saved.
                this.result.getData().setAccount(account);
                UserProfile userProfile = this.result.getData();
                UserSession.saveProfile(userProfile, false);
                ActivityNavigator.enterCompany(EmailUnverifyActivity.this, company, true, false);
                // Closes this screen after a delay through the application rather than at once.
                IKanApplication.finishActivityDelayed(EmailUnverifyActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void finish() {
        // ActivityNavigator is notified on each finish, including the logout path, before the
        // normal finish runs.
        ActivityNavigator.onActivityFinish(this);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back finishes this screen directly and returns true, so the default back handling never
        // runs; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityNavigator.onActivityFinish(this);
            finish();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

}
