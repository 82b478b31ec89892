/*
 * Builds the user's own tab, which shows profile, company and theme details and sends each
 * settings row to its screen through ActivityNavigator. refreshUserInfo fills the views from
 * GroupsBaseActivity.currentUser, UserSession and DataService. It runs whenever the tab's
 * visibility changes or a system group message arrives. Logout is confirmed in a dialog that
 * starts a background LogoutTask, sends a LogoutRequest while a session exists, then clears the
 * session and opens the login screen. The screen runs inside a SmartCoverTabActivity parent, which
 * updateMessageTip uses to mirror the company message marker on the tab bar.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.LoadingHelper;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.LogoutRequest;
import com.jalvenix.service.DataService;
import com.jalvenix.net.ApiClient;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Serves as the click listener for the about, new-function and remind rows; the other rows get
 * their own anonymous listeners.
 */
public class HomeMoreActivity extends GroupsBaseActivity implements OnClickListener{
	
	public static String TAG = "HomeMoreActivity";
	
	private TextView currentThemeName;
	private LinearLayout newMessageTip;

	private RelativeLayout exitRoot;
	private RelativeLayout settingRoot;
	private RelativeLayout aboutRoot;
	private RelativeLayout newFunctionRoot;
	private RelativeLayout remindRoot;
	private RelativeLayout customizeRoot;
	private RelativeLayout useHabitRoot;
	private RelativeLayout safetyPrivacyRoot;
	private RelativeLayout companyAdminRoot;
	private RelativeLayout currentThemeRoot;
	private RelativeLayout recommendRoot;
	private RelativeLayout switchCompanyRoot;
	private CircleAvatar userAvatar;
	private TextView companyName;
	private TextView userName;
	private TextView userId;
	private TextView companyId;
	private ImageView switchDivider;

	private TextView titleName;
	private RelativeLayout rightButton;
	
	/**
	 * Non-null while a background logout call runs; confirmLogout starts no second one until
	 * LogoutTask.onPostExecute resets it.
	 */
	private LogoutTask logoutTask = null;
	
	/**
	 * Refreshing on each visibility change keeps the header in step with the current user and
	 * company whenever the tab is shown again.
	 */
	@Override
	public void onVisibilityChanged(boolean visible){
		refreshUserInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_more);
		initViews();
	}
	
	/**
	 * Shows the local tip and the tab-bar marker together when count is above zero, and hides both
	 * for zero or below. getParent must return a SmartCoverTabActivity, or the cast throws
	 * ClassCastException.
	 */
	public void updateMessageTip(int count){
		if(count > 0){
			newMessageTip.setVisibility(View.VISIBLE);
			 ((SmartCoverTabActivity)getParent()).setCompanyTipVisible(true);
		}else{
			newMessageTip.setVisibility(View.INVISIBLE);
			 ((SmartCoverTabActivity)getParent()).setCompanyTipVisible(false);
		}
	}

	public void initViews(){

		exitRoot = (RelativeLayout) findViewById(R.id.setting_exit_root);
		exitRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});

		rightButton = (RelativeLayout)findViewById(R.id.right_btn);
		// The title bar's right button has no role on this screen.
		rightButton.setVisibility(View.GONE);
		titleName = (TextView)findViewById(R.id.title_name);
		titleName.setText("我");
		
		settingRoot = (RelativeLayout)findViewById(R.id.more_setting_root);
		settingRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSettings(HomeMoreActivity.this);
			}
		});

		
		currentThemeName = (TextView)findViewById(R.id.setting_current_theme_name);
		currentThemeRoot = (RelativeLayout) findViewById(R.id.setting_current_theme_root);
		
		companyAdminRoot = (RelativeLayout)findViewById(R.id.more_company_admin_setting_root);
		companyAdminRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCompanyAdmin(HomeMoreActivity.this);
			}
		});
		
		switchCompanyRoot = (RelativeLayout)findViewById(R.id.more_switch_company_root);
		switchCompanyRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSwitchCompany(HomeMoreActivity.this, null, false, false);
			}
		});
		companyName = (TextView)findViewById(R.id.more_company_name);
		
		recommendRoot = (RelativeLayout)findViewById(R.id.more_recommend_root);
		recommendRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty link opens the built-in recommend screen; any other value opens the
				// link screen.
				if(GroupsBaseActivity.currentUser.getTuiguang_link().equals("")){
					ActivityNavigator.openRecommend(HomeMoreActivity.this);
				}else{
					ActivityNavigator.openRecommendLink(HomeMoreActivity.this);
				}
			}
		});
		
		newMessageTip = (LinearLayout) findViewById(R.id.more_company_new_message_tip);
		newMessageTip.setVisibility(View.INVISIBLE);
		
		userAvatar = (CircleAvatar) findViewById(R.id.more_user_avatar);
		userName = (TextView)findViewById(R.id.more_user_name);
		companyId = (TextView)findViewById(R.id.more_company_id);
		userId = (TextView)findViewById(R.id.more_user_id);
		switchDivider = (ImageView)findViewById(R.id.more_switch_divider);
				
		aboutRoot = (RelativeLayout)findViewById(R.id.setting_about_root);
		
		aboutRoot.setOnClickListener(this);

		newFunctionRoot = (RelativeLayout)findViewById(R.id.setting_new_function_root);
		newFunctionRoot.setVisibility(View.GONE);
		
		newFunctionRoot.setOnClickListener(this);

		remindRoot = (RelativeLayout)findViewById(R.id.setting_remind_root);
		remindRoot.setOnClickListener(this);

		customizeRoot = (RelativeLayout)findViewById(R.id.setting_customize_root);
		customizeRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCustomize(HomeMoreActivity.this);
			}
		});

		useHabitRoot = (RelativeLayout)findViewById(R.id.setting_use_habit_root);
		useHabitRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openUseHabit(HomeMoreActivity.this);
			}
		});

		safetyPrivacyRoot = (RelativeLayout)findViewById(R.id.setting_safty_privacy_root);
		safetyPrivacyRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSafetyPrivacy(HomeMoreActivity.this);
			}
		});
	}
	

	/**
	 * Builds the confirm dialog; all the work happens in the confirm handler, and the order of its
	 * steps matters.
	 */
	private void confirmLogout() {
		AlertDialog.Builder dialog = DialogUtils2.createTitledBuilder(this, "确定退出登录?");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Starts the background logout only if none is running. LogoutTask captures
				// currentUser when it is constructed, so it must be created before
				// setUserProfile(null) below.
				if(logoutTask == null){
					logoutTask = new LogoutTask();
					logoutTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
				
				// The LogoutRequest reads the user's id, token and session key, so it has to be
				// built before the session is cleared a few lines down.
				if(UserSession.isLoggedIn()){
					LoadingHelper.hide();
					LogoutRequest logoutReq = new LogoutRequest(currentUser.getId() , currentUser.getToken(), UserSession.getSessionKey());
					logoutReq.execute();
				}
				
				// Clearing the profile and session, opening login and finishing all happen without
				// waiting for either network call.
				UserSession.setUserProfile(null, false);
				UserSession.clearSession(HomeMoreActivity.this);
				ActivityNavigator.openLogin(HomeMoreActivity.this);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Fills the header from currentUser; without company info, the company name and id are blanked
	 * rather than left showing old values.
	 */
	public void refreshUserInfo(){
		
		if(GroupsBaseActivity.currentUser.getCom_info() != null){
			companyId.setText("组织ID: " + GroupsBaseActivity.currentUser.getCom_info().getShow_id());
			companyName.setText(GroupsBaseActivity.currentUser.getCom_info().getCompany_name());
		}else{
			companyName.setText("");
			companyId.setText("");
		}
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), userAvatar, ImageOptions.getAvatarOptions(), GroupsBaseActivity.defaultAvatar);
		userName.setText(currentUser.getNickname());
		userId.setText("推事本ID: " + GroupsBaseActivity.currentUser.getTuishiben_id());
		
		// The divider's left margin tracks the admin row: 0 when the row is hidden, and 10dp
		// (converted by UiUtils.dipToPx) when an organization manager sees it.
		LayoutParams params = (LayoutParams) switchDivider.getLayoutParams();
		if(!GroupsBaseActivity.currentUser.isOrganizationManager()){
			companyAdminRoot.setVisibility(View.GONE);
			params.leftMargin = 0;
		}else{
			companyAdminRoot.setVisibility(View.VISIBLE);
			params.leftMargin = UiUtils.dipToPx(10.0F);
		}
		switchDivider.setLayoutParams(params);

		// The current-theme row gets the background resource of the theme whose name UserSession
		// holds.
		AppConstants.ThemeStyle currentStyle = AppConstants.getThemeStyle(UserSession.getThemeName());
		currentThemeRoot.setBackgroundResource(currentStyle.backgroundRes);
		
		// Runs last, so the tip and the parent's tab marker match DataService's current company
		// message count.
		updateMessageTip(DataService.getInstance().getCompanyMessageCount());
	}

	/**
	 * Routes clicks by view id: the about, profile and remind cases open screens, and the other
	 * cases do nothing.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.setting_sound_root: {

			break;
		}
		case R.id.setting_profile_root: {
			ActivityNavigator.openProfile(HomeMoreActivity.this, false);
			break;
		}
		case R.id.setting_about_root: {

			ActivityNavigator.openAbout(HomeMoreActivity.this);

			break;
		}
		case R.id.setting_clear_root: {

			break;
		}
		case R.id.setting_new_function_root: {

			break;
		}
		case R.id.setting_notify_sound_root: {

			break;
		}
		case R.id.setting_lock_app_root: {
		
			break;
		}
		case R.id.setting_remind_root: {
			
			ActivityNavigator.openRemind(HomeMoreActivity.this);
			break;
		}
		}
	}

	@Override
	public boolean onChatMessage(final Object message) {
		if (message instanceof GroupChatContent) {
			GroupChatContent companyMessage = (GroupChatContent) message;
			if (companyMessage != null) {
				if (companyMessage.getType().equals("system") ) {
					refreshUserInfo();
				}
			}
		}
		return super.onChatMessage(message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		newMessageTip = null;
	}
	
	/**
	 * Back is consumed here and handed to AppExit.logoutWithoutService instead of closing just
	 * this tab; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AppExit.logoutWithoutService(this);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fetches the user's analysis on a background thread behind a progress dialog that cannot be
	 * cancelled, then opens the analysis screen with it and stores it in DataService.
	 */
	private class AnalysisLoadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private UserAnalysisContent analysis = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createProgressDialog(HomeMoreActivity.this, "请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no current user, no request is made and analysis stays null.
			if (GroupsBaseActivity.currentUser != null) {
				analysis = ApiClient.getUserAnalysis(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken());
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			super.onPostExecute(dummy);
			// The dialog is dismissed first, so it closes whether or not the result can be used.
			progressDialog.dismiss();
			// A good result with non-null data is required; otherwise a failure toast is shown and
			// nothing is opened or saved.
			if(UiUtils.isResultOk(analysis, HomeMoreActivity.this, false) && analysis.getData() != null){
				UserAnalysisContent.UserAnalysis analysisData = analysis.getData();
				ActivityNavigator.openAnalysis(HomeMoreActivity.this, analysisData);
				DataService.getInstance().saveAnalysis(analysisData);
			}else{
				UiUtils.showToast("获取数据失败", 10);
			}
		}
	}
	
	/**
	 * Sends the server-side logout for the user captured at construction, off the main thread, and
	 * then frees the logoutTask slot.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {
		/** The user signing out, taken before the confirm handler clears the session. */
		private final com.jalvenix.content.UserProfile user = HomeMoreActivity.this.currentUser;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient.logoutSession(user.getId(), user.getToken());
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			// Resetting the field lets a later confirmation start a new logout task.
			HomeMoreActivity.this.logoutTask = null;
			super.onPostExecute(dummy);
		}
	}
}
