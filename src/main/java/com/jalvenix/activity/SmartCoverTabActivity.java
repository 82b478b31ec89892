package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvenix.activity.fragment.ChatDialogFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.InputHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingHelper;
import com.jalvenix.request.LogoutRequest;
import com.jalvenix.service.DataService;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

/**
 * Hosts the five main tabs. Tab indexes 0 to 4 follow the order in addTabs, and selectTab and the
 * INTENT_CHOSE_TAB_KEY extra use the same order, so reordering tabs means changing all three.
 */
public class SmartCoverTabActivity extends TabActivity
{
	/**
	 * Points at the most recently created instance and is assigned in onCreate.
	 */
	public static SmartCoverTabActivity instance = null;

	public static final String ACTION_NOTIFY_CHATLIST = "action.notify.smartcovertab.chatlist";

	private TabHost tabHost;

	private Intent todayIntent;
	private Intent groupListIntent;
	private Intent appIntent;
	private Intent organizationIntent;
	private Intent moreIntent;

	private RelativeLayout todayBtn;
	private RelativeLayout msgBtn;
	private RelativeLayout applicationBtn;
	private RelativeLayout tongshiBtn;
	private RelativeLayout mineBtn;
	private ImageView applicationImg;
	private ImageView todayImg;
	private TextView todayText;

	private TextView todayDate;
	private ImageView msgIcon;
	private TextView msgText;
	private TextView applicationText;
	private ImageView tongshiIcon;
	private TextView tongshiText;
	private ImageView mineIcon;
	private TextView mineText;
	/**
	 * Static so the static getters and hide/show helpers can reach it. It stays null until
	 * initViews has run, so calling those helpers earlier throws a NullPointerException.
	 */
	private static LinearLayout tabRoot;
	private ImageView companyNewMessageTip;
	private ImageView applicationTip;

	private RelativeLayout addNewMessageTip;
	private TextView msgNum;

	private ChatDialogFragment dialogFragment;

	private SmartCoverActivity smartCoverActivity = null;

	private int chosenTab = 0;

	private boolean todaySelected = false;
	private boolean applicationSelected = false;

	/**
	 * Returns 0 until the tab bar has been laid out at least once.
	 */
	public static int getTabRootHeight(){
		return tabRoot.getHeight();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartcover_today_base);
		instance = this;

		// Index of the tab to open first. 0 opens the today tab, 1 the message tab, and so on in
		// addTabs order.
		chosenTab = getIntent().getIntExtra("INTENT_CHOSE_TAB_KEY", 0);

		todayIntent = new Intent(this, SmartCoverActivity.class);

		groupListIntent = new Intent();
		groupListIntent.setClass(this, GroupListActivity.class);
		// Search extras are passed on only when the activity opens directly on the message tab.
		if (chosenTab == 1)
		{
			String searchKind = getIntent().getStringExtra("INTENT_SEARCH_KIND");
			String searchKey = getIntent().getStringExtra("INTENT_SEARCH_KEY");
			groupListIntent.putExtra("INTENT_SEARCH_KEY", searchKey);
			groupListIntent.putExtra("INTENT_SEARCH_KIND", searchKind);
		}

		groupListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		groupListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		groupListIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		groupListIntent.putExtra("INTENT_GROUP_LIST_NEED_NEW_BUTTON", false);

		appIntent = new Intent(this, SmartAppNewActivity.class);

		organizationIntent = new Intent(this, OrganizationActivity.class);

		moreIntent = new Intent(this, HomeMoreActivity.class);

		// Order matters. Views must exist before selectTab recolours them. Tabs must be added
		// before setCurrentTab can pick one.
		initViews();
		addTabs();
		initCurrentTab();

		todayBtn = (RelativeLayout)findViewById(R.id.smart_cover_today_btn);
		todayBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(0);
				getTabHost().setCurrentTabByTag(AppConstants.TODAY_TAB_KEY);
				// If the activity started on another tab, the today tab's activity is cached on
				// its first selection so activity results can be forwarded to it.
				if (smartCoverActivity == null){
					smartCoverActivity = (SmartCoverActivity)getCurrentActivity();
				}
			}
		});

		msgBtn = (RelativeLayout)findViewById(R.id.msg_btn);
		msgBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(1);
				getTabHost().setCurrentTabByTag(AppConstants.MSG_TAB_KEY);
			}
		});

		applicationBtn = (RelativeLayout)findViewById(R.id.smart_cover_application_btn);
		applicationBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(2);
				getTabHost().setCurrentTabByTag(AppConstants.APP_TAB_KEY);
			}
		});

		tongshiBtn = (RelativeLayout)findViewById(R.id.tongshi_btn);
		tongshiBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(3);
				getTabHost().setCurrentTabByTag(AppConstants.TONGSHI_TAB_KEY);
			}
		});

		mineBtn = (RelativeLayout)findViewById(R.id.mine_btn);
		mineBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(4);
				getTabHost().setCurrentTabByTag(AppConstants.MINE_TAB_KEY);
			}
		});

		addNewMessageTip = (RelativeLayout)findViewById(R.id.add_new_message_tip);
		msgNum = (TextView)findViewById(R.id.msg_num);

		// Test accounts run in presentation mode
		if (UserSession.isTestAccount())
		{
			LoadingHelper.setPresentationEnabled(true);
			LoadingHelper.setPresentationListener(new LoadingHelper.OnPresentationListener()
			{
				
				@Override
				public void onExitRequested()
				{
					showExitDemoDialog();
				}
				
				@Override
				public void onRegisterRequested()
				{
					// Keeps a second register screen from being pushed when one is already in
					// front.
					if (!(GroupsBaseActivity.currentActivity instanceof RegisterFromTestAccountActivity))
					{
						ActivityNavigator.toRegisterFromTestAccount(GroupsBaseActivity.currentActivity);
					}
				}
			});
		}

		
	} 

	private void showExitDemoDialog()
	{
		AlertDialog aleDialog = DialogUtils2.createTitledBuilder(GroupsBaseActivity.currentActivity, "确定退出演示系统?").setPositiveButton("确定", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UserProfile user = UserSession.getCurrentUser();
				// Confirming with no signed-in user does nothing. Otherwise, the id and token are
				// read for the logout request before the session is cleared.
				if (user != null)
				{
					LoadingHelper.stopPresentation();
					new LogoutRequest(user.getId(), user.getToken(), UserSession.getDeviceId()).send();

					UserSession.setCurrentUser(null, false);
					UserSession.clearLoginInfo(GroupsBaseActivity.currentActivity);

					ActivityNavigator.toLogin((Context) GroupsBaseActivity.currentActivity);
				}
			}
		}).setNegativeButton("取消", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).create();
		aleDialog.show();
	}

	private void initViews()
	{
		todayImg = (ImageView)findViewById(R.id.smart_cover_today_img);
		msgIcon = (ImageView)findViewById(R.id.msg_icon);
		applicationImg = (ImageView)findViewById(R.id.smart_cover_application_img);
		tongshiIcon = (ImageView)findViewById(R.id.smart_cover_tongshi_icon);
		mineIcon = (ImageView)findViewById(R.id.smart_cover_mine_icon);

		todayText = (TextView)findViewById(R.id.smart_cover_today_text);
		todayDate = (TextView)findViewById(R.id.smart_cover_today_date);
		Typeface tf = Typeface.createFromAsset(getAssets(), "date1.otf");
		todayDate.setTypeface(tf);

		msgText = (TextView)findViewById(R.id.msg_text);
		applicationText = (TextView)findViewById(R.id.smart_cover_application_text);
		tongshiText = (TextView)findViewById(R.id.tongshi_text);
		mineText = (TextView)findViewById(R.id.mine_text);

		tabRoot = (LinearLayout)findViewById(R.id.tab_root);

		companyNewMessageTip = (ImageView)findViewById(R.id.company_new_message_tip);
		applicationTip = (ImageView)findViewById(R.id.smart_cover_application_tip);
	}

	public void setCompanyTipVisible(boolean isVisible)
	{
		companyNewMessageTip.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the day of the month, for example "7" on the 7th, in the device's default time zone.
	 * It runs on every resume, so the label stays current across midnight.
	 */
	private void updateDate()
	{
		DateTime now = DateTime.now(TimeZone.getDefault());
		todayDate.setText(now.getDay() + "");
		todayText.setText(UiUtils.getDayLabel(0));
	}

	private void initCurrentTab()
	{
		// Out-of-range indexes leave the TabHost's current tab unchanged, and selectTab's default
		// branch then leaves every icon in its normal state.
		getTabHost().setCurrentTab(chosenTab);
		selectTab(chosenTab);
		if (chosenTab == 0){
			smartCoverActivity = (SmartCoverActivity)getCurrentActivity();
		}
	}

	private void addTabs()
	{
		tabHost = getTabHost();
		tabHost.addTab(createTabSpec(AppConstants.TODAY_TAB_KEY, "", todayIntent));
		tabHost.addTab(createTabSpec(AppConstants.MSG_TAB_KEY, "", groupListIntent));
		tabHost.addTab(createTabSpec(AppConstants.APP_TAB_KEY, "", appIntent));
		tabHost.addTab(createTabSpec(AppConstants.TONGSHI_TAB_KEY, "", organizationIntent));
		tabHost.addTab(createTabSpec(AppConstants.MINE_TAB_KEY, "", moreIntent));

	}

	private TabHost.TabSpec createTabSpec(String tag, String label, Intent intent)
	{
		return tabHost.newTabSpec(tag).setIndicator(label).setContent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		refreshState();
	}

	private void refreshState()
	{
		updateUnreadCount();
		updateDate();
		updateCompanyTip();
		updateApplicationTip();
	}

	/**
	 * INVISIBLE keeps the badge's space in the layout, so the tab does not shift when the badge
	 * toggles.
	 */
	private void updateCompanyTip(){
		int count = DataService.getInstance().getCompanyNewMessageCount();
		if (count > 0){
			setCompanyTipVisible(true);
		}else{
			setCompanyTipVisible(false);
		}
	}

	private void updateApplicationTip(){

		if (AppConfigs.hasNewApplication(UserSession.getCurrentUser())){
			applicationTip.setVisibility(View.INVISIBLE);
		}else{
			applicationTip.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Shows at most two digits. A count of 150 displays "99", and zero or negative hides the
	 * badge.
	 */
	public void updateUnreadCount()
	{
		int count = DataService.getInstance().getUnreadMessageCount();
		if (count > 0)
		{
			addNewMessageTip.setVisibility(View.VISIBLE);
			if (count > 99)
			{
				msgNum.setText("99");
			}
			else
			{
				msgNum.setText(count + "");
			}

		}
		else
		{
			addNewMessageTip.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resets every tab to its normal look, then highlights one tab. The today and application
	 * flags are never cleared here, so once either tab has been chosen, its clear call runs on
	 * every later switch.
	 */
	private void selectTab(int tab)
	{
		resetTabIcons();
		if (todaySelected){
			InputHelper.clearTodayState();
		}
		if (applicationSelected){
			InputHelper.clearApplicationState();
		}
		switch (tab)
		{
			case 0:
				todaySelected = true;
				todayImg.setImageResource(R.drawable.ic_today_press);
				todayDate.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				todayText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				break;
			case 1:
				msgIcon.setImageResource(R.drawable.smart_chat_btn_p);
				msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				break;
			case 2:
				applicationSelected = true;
				applicationImg.setImageResource(R.drawable.ic_apply_press);
				applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				break;
			case 3:
				tongshiIcon.setImageResource(R.drawable.smart_mate_btn_p);
				tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				break;
			case 4:
				mineIcon.setImageResource(R.drawable.smart_me_btn_p);
				mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
				break;
			default:
				break;
		}
	}

	private void resetTabIcons()
	{
		todayImg.setImageResource(R.drawable.ic_today_nol);
		msgIcon.setImageResource(R.drawable.smart_chat_btn_n);
		applicationImg.setImageResource(R.drawable.ic_apply_nol);
		tongshiIcon.setImageResource(R.drawable.smart_mate_btn_n);
		mineIcon.setImageResource(R.drawable.smart_me_btn_n);

		todayDate.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
		todayText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
		msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
		applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
		tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
		mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
	}

	/**
	 * Each call adds a new fragment and keeps only the newest reference. hideChatFragment removes
	 * only that newest one.
	 */
	public void showChatFragment()
	{

		hideTabRoot();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		dialogFragment = new ChatDialogFragment();
		dialogFragment.setActivity(this);
		fragmentTransaction.add(R.id.dialog_root, dialogFragment);
		fragmentTransaction.commit();
	}

	public void hideChatFragment()
	{
		// Repeated calls do nothing, and the tab bar reappears only when a fragment was actually
		// removed.
		if (dialogFragment != null)
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.remove(dialogFragment);
			fragmentTransaction.commit();

			dialogFragment = null;

			showTabRoot();
		}
	}

	public static void hideTabRoot()
	{
		tabRoot.setVisibility(View.GONE);
	}

	public static void showTabRoot()
	{
		tabRoot.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on only to the cached today-tab activity. While it is unresolved,
		// they go no further than the superclass.
		if(smartCoverActivity!=null)
		{
			smartCoverActivity.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never returns to a previous screen from here. It always exits through AppExit and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppExit.logoutWithoutService(this);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	@Override
	public void finish()
	{
		super.finish();

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	public static interface PresentationListener
	{
		public void onPresentationStart();

		public void onPresentationEnd();
	}

}
