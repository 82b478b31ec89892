/*
 * Builds the "more" home screen: a user summary header, a set of feature entries that each open a
 * screen through ActivityNavigator, and a title-bar dot for unread messages. initViews wires every
 * click and stores the views that refreshUserInfo later fills from currentUser and DataService, so
 * it must run before onRefresh. titleRightTip is static so other code can call updateTipVisibility
 * without an instance; that call does nothing until the view has been found. The back key does not
 * simply close this screen; it hands the parent activity to AppExit.
 */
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

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.AppExit;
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
		// The cast requires user_info_view to sit directly in a LinearLayout. Its height is fixed
		// at 50 dp, converted to pixels for this display.
		LinearLayout.LayoutParams lps = (android.widget.LinearLayout.LayoutParams) userInfoView
				.getLayoutParams();
		lps.height = UiUtils.dipToPx(this, 50);
		userInfoView.setLayoutParams(lps);
		
		// The header and the title-bar right button both open the user info screen.
		userInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openUserInfo(HomeMoreNewActivity.this);
			}
		});

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openUserInfo(HomeMoreNewActivity.this);
			}
		});

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setVisibility(View.GONE);

		// Takes one fifth of the width UiUtils reports when given 200, and uses it as the left
		// margin of the six entries from files through check-in. Help, service and hotline keep
		// their layout margins.
		int interval = UiUtils.getScreenWidth(this, 200) / 5;
		
		fileRoot = (LinearLayout) findViewById(R.id.more_file_root);
		fileRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openFiles(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(fileRoot, interval);

		logRoot = (LinearLayout) findViewById(R.id.more_log_root);
		logRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openLog(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(logRoot, interval);

		executionRoot = (LinearLayout) findViewById(R.id.more_execution_root);
		executionRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openExecution(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(executionRoot, interval);

		calendarRoot = (LinearLayout) findViewById(R.id.more_calendar_root);
		calendarRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openCalendar(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(calendarRoot, interval);

		announcementRoot = (LinearLayout) findViewById(R.id.more_announcement_root);
		announcementRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openAnnouncement(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(announcementRoot, interval);

		checkinRoot = (LinearLayout) findViewById(R.id.more_checkin_root);
		checkinRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openCheckin(HomeMoreNewActivity.this);
			}
		});
		setLeftMargin(checkinRoot, interval);

		helpRoot = (LinearLayout) findViewById(R.id.more_help_root);
		helpRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The help screen is opened with false as its flag.
				ActivityNavigator.openHelp(HomeMoreNewActivity.this, false);
			}
		});

		serviceRoot = (LinearLayout) findViewById(R.id.more_service_root);
		serviceRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap does nothing unless the current user has an id. The chat then opens with
				// empty strings for three arguments and null for the last.
				if (!currentUser.getId().equals(EMPTY_STRING)) {
					ActivityNavigator.openChat(HomeMoreNewActivity.this, EMPTY_STRING, EMPTY_STRING,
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

	/**
	 * Requires the view's parent to be a RelativeLayout; only the left margin changes.
	 */
	private void setLeftMargin(View view, int interval) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = interval;
		view.setLayoutParams(params);
	}
	
	/**
	 * Called from onRefresh. It hands the avatar URL to ImageLoader with the shared display
	 * options and imageLoadingListener, then sets the name, the id and the unread-count dot.
	 */
	public void refreshUserInfo() {
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), userAvatar, ImageOptions.getDisplayOptions(), 
				imageLoadingListener);
		userName.setText(currentUser.getNickname());
		userId.setText(currentUser.getTuishiben_id());

		updateTipVisibility(DataService.getInstance().getUnreadCount());
	}
	
	/**
	 * Any positive count shows the dot; zero or a negative count hides it with INVISIBLE, which
	 * keeps its space in the title bar. The null check covers calls made before initViews has
	 * found the view.
	 */
	public static void updateTipVisibility(int count) {
		if (titleRightTip != null) {
			titleRightTip.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back returns true, so the key is consumed and the default back handling does not run.
		// getParent() supplies the activity this one is embedded in, or null when it is not
		// embedded. Every other key goes to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AppExit.logoutWithoutService(getParent());
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
