/*
 * Runs the account login screen. It reads an account and password, checks their form locally, and
 * then sends a background login request. The reply decides whether the user goes to verification,
 * first-time setup or the main page. Six social-login rows hand off to ThirdPartyLoginHelper,
 * whose completion callback opens either the register page or the main page. A forgot-password
 * dialog starts a separate background reset request. Replies that arrive outside the activity,
 * through handleResult and onActivityResult, are forwarded to the same helper.
 */
package com.jalvenix.activity;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ThirdPartyLoginHelper;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.net.ApiClient;
import com.ikan.utility.ValidateUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that a single onClick can route the register button, the
 * forgot-password row and all six social-login rows by view id.
 */
public class LoginActivity extends GroupsBaseActivity
		implements View.OnClickListener {
	
	private EditText accountEdit;
    private EditText passwordEdit;
    private Button registerButton;
	private LinearLayout forgetPasswordButton;
	
	private TextView policyText;
	
	private ThirdPartyLoginHelper thirdPartyLogin = null;
    private LinearLayout weixinLayout;
    private LinearLayout qqLayout;
    private LinearLayout sinaLayout;
    private LinearLayout tencentLayout;
    private LinearLayout baiduLayout;
    private LinearLayout googleLayout;

    private LinearLayout titleLeftButton;
	
	private TextView titleText;
	/**
	 * Set only by validateInput: each holds the trimmed input after it passes, or "" after it
	 * fails. onClick passes them to LoginTask, whose own fields of the same names shadow these two
	 * inside the task.
	 */
	private String account,password;
	
	private IWXAPI weixinApi;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        
        // Must run after initViews, because it writes into accountEdit and passwordEdit, which
        // initViews looks up.
        fillSavedAccount();
    }
    
    private void initViews() {
	    accountEdit = (EditText) findViewById(R.id.groups_register_edit);
	    passwordEdit = (EditText) findViewById(R.id.groups_register_password_edit);
	    forgetPasswordButton = (LinearLayout) findViewById(R.id.groups_forget_password_btn);
	    forgetPasswordButton.setOnClickListener(this);
	    
	    registerButton = (Button) findViewById(R.id.groups_register_go);
	    registerButton.setOnClickListener(this);
	    
	    policyText = (TextView) findViewById(R.id.groups_register_policy);
	    policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent =new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.company.example/policy"));
                    startActivity(intent);
            }
	    });
	    weixinLayout = (LinearLayout) findViewById(R.id.login_weixin);
	    weixinLayout.setOnClickListener(this);
	    
	    qqLayout = (LinearLayout) findViewById(R.id.login_qq);
	    qqLayout.setOnClickListener(this);
	    sinaLayout = (LinearLayout) findViewById(R.id.login_sina);
	    sinaLayout.setOnClickListener(this);
	    tencentLayout = (LinearLayout) findViewById(R.id.login_tencent);
	    tencentLayout.setOnClickListener(this);
	    baiduLayout = (LinearLayout) findViewById(R.id.login_baidu);
	    baiduLayout.setOnClickListener(this);
	    googleLayout = (LinearLayout) findViewById(R.id.login_google);
	    googleLayout.setOnClickListener(this);
	    // Splits 260dp into five gaps and places the icon at index i (qq = 1 through google = 5)
	    // at i × (40dp + gap). If 260dp is 520px and 40dp is 80px, the gap is 104px, so qq sits at
	    // 184, sina at 368 and google at 920. Weixin keeps the margin set in its layout.
	    int margin = UiUtils.dpToPx(this, 260)/5;
	    setLeftMargin(qqLayout, margin+UiUtils.dipToPx(40.0F));
	    setLeftMargin(sinaLayout, (UiUtils.dipToPx(40.0F)*2+margin*2));
	    setLeftMargin(tencentLayout, (UiUtils.dipToPx(40.0F)*3+margin*3));
	    setLeftMargin(baiduLayout, (UiUtils.dipToPx(40.0F)*4+margin*4));
	    setLeftMargin(googleLayout, (UiUtils.dipToPx(40.0F)*5+margin*5));
	    // The helper calls back once a social login finishes. If no current user was stored, the
	    // account still needs registering, so the register page opens. Otherwise the main page
	    // opens with the returned organization list.
	    thirdPartyLogin = new ThirdPartyLoginHelper(this, new ThirdPartyLoginHelper.OnLoginListener() {
	        @Override
	        public void onLoginCompleted(ArrayList<OrganizationInfoContent> list) {
	            if(UserSession.getCurrentUser() == null){
	                ActivityNavigator.openRegisterPage(LoginActivity.this, false, true);
	            }else{
	                ActivityNavigator.openMainPage(LoginActivity.this, list, true, false);
	            }
	        }
	    });
	    
	    titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
	    titleLeftButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	                finish();
	        }
	    });
	
	    titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
	    titleText.setText("登录");
    }
    
    private void fillSavedAccount() {
    	final String savedAccount = AppConfigs.getLastAccount();
    	// A stored account is put into the field with the cursor after its last character. With
    	// none stored, both fields lose focus instead.
    	if(!savedAccount.equals("")){
	    	accountEdit.setText(savedAccount);
	    	accountEdit.setSelection(savedAccount.length());
    	} else {
    		accountEdit.clearFocus();
    		passwordEdit.clearFocus();
    	}
    }
    
	// 设置图标的左边距
	private void setLeftMargin(View v, int iMargin) {
		// The cast requires the view's parent to be a RelativeLayout. Any other parent type throws
		// ClassCastException here.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		lp.leftMargin = iMargin;
		v.setLayoutParams(lp);
	}

    @Override
    public void onLoginStateChanged(boolean isLogin) {
    }
	
    @Override
    public void onClick(View view) {
            int id = view.getId();
            
        if(id == R.id.login_weixin){
            // Records this activity in a static field of the base class before the WeChat request
            // starts, so that code outside this activity can reach it.
            GroupsBaseActivity.currentWeixinActivity = this;
            //通过WXAPIFactory工厂，获取IWXAPI的实例
            weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            thirdPartyLogin.loginWithWeixin(weixinApi);
        }else if(id == R.id.login_qq){
            thirdPartyLogin.loginWithQQ();
        }else if(id == R.id.login_sina){
            thirdPartyLogin.loginWithSina();
        }else if(id == R.id.login_tencent){
            thirdPartyLogin.loginWithTencentWeibo();
        }else if(id == R.id.login_baidu){
            thirdPartyLogin.loginWithBaidu();
        }else if(id == R.id.login_google){
            thirdPartyLogin.loginWithGoogle();
        } else if (id == R.id.groups_register_go) {
            // Validation runs first and also fills the account and password fields that the new
            // task receives. When it fails, the keyboard stays open and no request is sent.
            if (validateInput()) {
                UiUtils.hideSoftInput(this, accountEdit);
                UiUtils.hideSoftInput(this, passwordEdit);

                // loginTask is cleared after each login, so this check stops a second tap
                // from starting another LoginTask while one runs.
                if(loginTask == null) {
                    loginTask = new LoginTask(account, password);
                    loginTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
                }
            }     
        } else if( id == R.id.groups_forget_password_btn ) {
            showForgotPasswordDialog();
        }
    }
    
    /**
     * The account is accepted if ValidateUtils treats its trimmed text as an email, a phone number
     * or an account id. The password is trimmed too, so input of only spaces trims to "" and is
     * rejected with a prompt. Each failure clears the matching field and returns false before any
     * later check.
     */
    private boolean validateInput() {
        String tempAccount = accountEdit.getText().toString().trim();
        if(ValidateUtils.isEmail(tempAccount)
                || ValidateUtils.isPhoneNumber(tempAccount)
                || ValidateUtils.isAccountId(tempAccount)) {
            account = tempAccount;
        } else {
            UiUtils.showMessage(this, tempAccount+"不是一个有效的示例ID,手机号码或者邮箱,请重新输入");
            account = "";
            return false;
        }
        
        String tempPassword  = passwordEdit.getText().toString().trim();
        if("".equals(tempPassword)) {
            UiUtils.showMessage(this, "请输入密码。");
            password = "";
            return false;
        }

        password = tempPassword;
        return true;
    }
    
    /**
     * Copies the credentials when it is built, so edits made while the request runs do not change
     * what is sent. userInfo is written on the worker thread and read in onPostExecute, and it may
     * be null.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        String account;
        String password;

        RegisterUserInfo userInfo;
        
        private ProgressDialog dialog;

        public LoginTask(String username, String password) {
            this.account = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            userInfo = ApiClient.login(account, password);

            return null;
        }
        
        @Override
        protected void onPreExecute() {
            if(dialog == null){
                dialog =  DialogUtils.createProgressDialog(LoginActivity.this,
                    "提交中...");
                // Because the dialog cannot be cancelled, back or an outside touch cannot close it
                // while the request runs. It is dismissed only in onPostExecute.
                dialog.setCancelable(false);
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            
            if (UiUtils.checkResult(userInfo, LoginActivity.this,
                    false)) {
            	// An is_verify value of "0" sends the user to the verification page. The account
            	// is passed twice, along with the password and the server's check hint. The avatar
            	// stays "" when the reply has no data.
            	if ("0".equals(userInfo.getIs_verify())) {
            		String avartar = "";
            		if(userInfo.getData()!=null)
            			avartar = userInfo.getData().getAvatar();
            		
                    ActivityNavigator.openVerifyPage(LoginActivity.this, LoginActivity.this.account
                            , LoginActivity.this.account, password, userInfo.getCheck_hint(), avartar );
            	} else {
                    // Saving the account here lets fillSavedAccount prefill it on the next launch.
                    // The company list is taken out of the profile and passed on separately. The
                    // profile is stored with its company set to null and its account set to the
                    // one typed.
                    AppConfigs.setLastAccount(account);
                    ArrayList<OrganizationInfoContent> companyLists = userInfo.getData().getCompany();
                    UserProfile profile = userInfo.getData();
                    profile.setCompany(null);
                    profile.setAccount(account);
                    UserSession.setCurrentUser(profile, false);

                    // New users go to setup and this activity stays on the back stack. Returning
                    // users go to the main page and this activity finishes.
                    if ( profile.getIs_new_user().equals("1") ) {
                        ActivityNavigator.openNewUserSetup(LoginActivity.this, password, companyLists);
                    } else {
                        ActivityNavigator.openMainPage(LoginActivity.this, companyLists, true, false);
                        finish();
                    }
            	}
            } else {
                // Starts as "" so that a null reply skips every listed code and falls through to
                // the generic retry message.
                String errorMessage = "";
                if (userInfo != null ) {
                    errorMessage = userInfo.getErrorcode();
                } 
                
                // Only the daily-limit code, the two not-found codes and the wrong-password code
                // get their own message. Any other code gets the generic one.
                if (errorMessage.equals("LOGIN_TOO_MUCH") ) {
                    UiUtils.showMessage(LoginActivity.this,
                            "今天登陆次数过多，请发邮件到support@company.example，我们将及时为你解决。");
                } else if (errorMessage.equals("60011") || errorMessage.equals("60002")) {
                    UiUtils.showMessage(LoginActivity.this,
                    "用户不存在，请重新输入");
                } else if (errorMessage.equals("60003")) {
                    UiUtils.showMessage(LoginActivity.this,
                    "密码错误，请重新输入");
                } else {
                    UiUtils.showMessage(LoginActivity.this, "验证失败，请重试。");
                }
            }
            
            loginTask = null;
            
            super.onPostExecute(result);
        }
    }

	@Override
	public void handleResult(int requestType, Object obj) {
		super.handleResult(requestType, obj);
		// For request type 7, obj must be a SendAuth.Resp or the cast throws. It is passed to the
		// helper with the fixed value 27. Every other request type gets only the base class's
		// handling.
		switch (requestType) {
		case 7:
			if (thirdPartyLogin != null) {
				thirdPartyLogin.handleWeixinResponse((SendAuth.Resp) obj,
						27);
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * Null means no login is running. onClick sets it when a task starts and onPostExecute sets it
     * back to null.
     */
    private LoginTask loginTask = null;
    
    private void showForgotPasswordDialog() {
    	// Builds a text-entry dialog prefilled with the trimmed login account, cursor at the end.
    	// The keyboard is shown only after the dialog is on screen.
    	View dialogContentView = DialogUtils2.inflateTextEntry(this);
    	
		final EditText dialogEdit = (EditText) dialogContentView.findViewById(R.id.dialog_edit);
    	String accountString = accountEdit.getText().toString().trim();
    	dialogEdit.setText(accountString);
    	dialogEdit.setSelection(accountString.length());
    	dialogEdit.setHint("请输入注册时的手机号码或邮箱");
    	
    	Builder builder = DialogUtils2.createTitledBuilder(this,"找回密码")
    			.setView(dialogContentView)
    	        .setPositiveButton("确定",
    	                new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface d,
    	                            int which) {
    	                        UiUtils.hideSoftInput(LoginActivity.this, dialogEdit);
    	                        String account = dialogEdit.getText().toString();
    	                        // Unlike login, this accepts only an email or a phone number, not
    	                        // an account id. Empty or other text shows a toast and returns
    	                        // without starting a request.
    	                        if( account.equals("")
    	                                || ( !ValidateUtils.isEmail(account) && !ValidateUtils.isPhoneNumber(account) ) ) {
    	                            UiUtils.showToast("请输入手机号码或邮箱", 10);
    	                            return;
    	                        }
    	                        new PasswordResetTask(account)
    	                            .executeOnExecutor(BaseRequestTask.EXECUTOR);
    	                    }
    	                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	                UiUtils.hideSoftInput(LoginActivity.this, dialogEdit);
    	            }
    	        });

    	builder.create().show();
    	
	     UiUtils.showSoftInput(this, dialogEdit);
    }
    
    /**
     * Sends a password-reset request for one account and reports the result. The progress dialog
     * is created in onPreExecute and dismissed in onPostExecute, which both run on the main
     * thread.
     */
    private class PasswordResetTask extends AsyncTask<Void, Void, Void>  {
		private BaseContent resultContent;
		private String account;
		private ProgressDialog progressDialog;

		public PasswordResetTask(String accountString) {
			account = accountString;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(LoginActivity.this,
					"提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			resultContent = ApiClient.findPassword(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (UiUtils.checkResult(resultContent, LoginActivity.this, false)) {
				// The account's form decides the success toast: an email gets the mailbox message,
				// and anything else gets the phone message.
				if (ValidateUtils.isEmail(account)) {
					UiUtils.showToast("你的密码已经发送到你的邮箱中,请注意查收", 10);
				} else {
                    UiUtils.showToast("你的密码已经发送到你的手机上,请注意查收", 10);
				}
			} else {
				// Only codes 300002 and 60002 produce a message in this method. A null result or
				// any other code adds nothing here beyond what checkResult itself shows.
				if (resultContent != null) {
					if ( resultContent.getErrorcode().equals("300002") ) {
	                    UiUtils.showMessage(LoginActivity.this,
	                            "你尝试找回的次数太多,请发邮件到support@company.example,我们将及时为你解决。(同一个终端,限制每天最多3次)");
					} else if ( resultContent.getErrorcode().equals("60002") ) {
	                    UiUtils.showMessage(LoginActivity.this,
	                            "你输入的账号未注册");
					}
				} 
			}

			super.onPostExecute(result);
		}
	}    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results from other activities reach the helper's auth handler only after a social login
    	// has set it. While the handler is null, the result is ignored here.
    	if (thirdPartyLogin.authCallbackHandler != null) {
	    	thirdPartyLogin.authCallbackHandler.onActivityResult(requestCode, resultCode, data);
    	}
    }
}
