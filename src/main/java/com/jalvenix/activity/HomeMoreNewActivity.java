package com.jalvenix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActionLauncher;
import com.jalvenix.base.AvatarOptions;
import com.jalvenix.base.AppUtils;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoadManager;
import com.gardatra.groups.BackHandler;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class HomeMoreNewActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftButton; // 左侧按钮,当前是隐藏状态(设置成一样的titlebar格式)
	private LinearLayout titleRightButton; // 右侧跳转用户信息按钮
	private static ImageView titleRightTip;

	private RelativeLayout userInfoView;
	private LinearLayout fileRoot;
	private LinearLayout logRoot;
	private LinearLayout executionRoot;
	private LinearLayout calendarRoot;
	private LinearLayout announcementRoot;
	private LinearLayout checkinRoot;
	private LinearLayout helpRoot;
	private LinearLayout serviceRoot;
	private LinearLayout hotlineRoot;

	private CircleAvatar userAvatar;
	private TextView userName;
	private TextView userId;

	public static final String EMPTY_STRING = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_more_new);

		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh(boolean needReopen) {
		refreshUserInfo();
	}

	@Override
	public void onEvent(Object object) {

	}

	private void initViews() {
		userInfoView = (RelativeLayout) findViewById(R.id.user_info_view);
		LinearLayout.LayoutParams lps = (android.widget.LinearLayout.LayoutParams) userInfoView
				.getLayoutParams();
		lps.height = AppUtils.dipToPx(this, 50);
		userInfoView.setLayoutParams(lps);
		
		userInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openUserInfo(HomeMoreNewActivity.this);
			}
		});

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openUserInfo(HomeMoreNewActivity.this);
			}
		});

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setVisibility(View.GONE);

		int interval = (int)(AppUtils.getScreenWidth(this, 200) / 5);
		
		fileRoot = (LinearLayout) findViewById(R.id.more_file_root);
		fileRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openFiles(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(fileRoot, interval);

		logRoot = (LinearLayout) findViewById(R.id.more_log_root);
		logRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openLog(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(logRoot, interval);

		executionRoot = (LinearLayout) findViewById(R.id.more_execution_root);
		executionRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openExecution(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(executionRoot, interval);

		calendarRoot = (LinearLayout) findViewById(R.id.more_calendar_root);
		calendarRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openCalendar(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(calendarRoot, interval);

		announcementRoot = (LinearLayout) findViewById(R.id.more_announcement_root);
		announcementRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openAnnouncement(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(announcementRoot, interval);

		checkinRoot = (LinearLayout) findViewById(R.id.more_checkin_root);
		checkinRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openCheckin(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(checkinRoot, interval);

		helpRoot = (LinearLayout) findViewById(R.id.more_help_root);
		helpRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionLauncher.openHelp(HomeMoreNewActivity.this, false);
			}
		});

		serviceRoot = (LinearLayout) findViewById(R.id.more_service_root);
		serviceRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!currentUser.getId().equals(EMPTY_STRING)) {
					ActionLauncher.openChat(HomeMoreNewActivity.this, EMPTY_STRING, EMPTY_STRING,
							EMPTY_STRING, null);
				}
			}
		});

		hotlineRoot = (LinearLayout) findViewById(R.id.more_400_root);
		hotlineRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(EMPTY_STRING, Uri
						.parse(EMPTY_STRING));
				startActivity(mIntent);
			}
		});
		
		titleRightTip = (ImageView)findViewById(R.id.groups_titlebar_right_tip);
		
		userAvatar = (CircleAvatar)findViewById(R.id.more_user_avatar);
		userName = (TextView)findViewById(R.id.more_user_name);
		userId = (TextView)findViewById(R.id.more_user_id);
	}

	private void setLeftMargin(View view, int interval) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = interval;
		view.setLayoutParams(params);
	}
	
	public void refreshUserInfo() {
		ImageLoadManager.getInstance().displayImage(currentUser.getAvatar(), userAvatar, AvatarOptions.getDisplayOptions(), 
				imageLoadingListener);
		userName.setText(currentUser.getNickname());
		userId.setText(currentUser.getTuishiben_id());

		updateTipVisibility(DataService.getInstance().getUnreadCount());
	}
	
	public static void updateTipVisibility(int count) {
		if (titleRightTip != null) {
			titleRightTip.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			BackHandler.handleBack(getParent());
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
