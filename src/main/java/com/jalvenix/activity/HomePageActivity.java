package com.jalvenix.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.StatusBarUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ActivityLifecycleHelper;
import com.jalvenix.service.DataService;
import com.jalvenix.service.ChatService;
import com.jalvenix.widget.WidgetBaseProvider;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.InitActivity;
import com.gardatra.groups.R;

/**
 * 主页 TabActivity
 */
public class HomePageActivity extends TabActivity{
	private TabHost tabHost;
	private RelativeLayout createJobRoot;
	private LinearLayout createJobButton;
	public static final String ACTION_NOTIFY_HOME = "action.notify.home";

	// icon
	private ImageView[] tabIcons;
	// text
	private TextView[] tabTexts;
	/**
	 * Static so the static setters can reach them. They stay null until initTabs runs, and the
	 * setters do nothing to views while null.
	 */
	private static TextView newMessageNumText;
	private static LinearLayout newMessageTip;
	private static ImageView meNewTip;
	private static ImageView moreNewTip;

	private final static int TAB_COUNT = 4;

	private int[] normalIcons = { R.drawable.home_task_icon,
			R.drawable.home_message_icon, R.drawable.home_company_icon,
			R.drawable.home_more_icon };

	private int[] highlightIcons = { R.drawable.home_task_highlight_icon,
			R.drawable.home_message_highlight_icon,
			R.drawable.home_company_highlight_icon,
			R.drawable.home_more_highlight_icon };

	private ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this, null);
	
	public HomePageActivity() {
		super();
		tabIcons = new ImageView[TAB_COUNT];
		tabTexts = new TextView[TAB_COUNT];

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a signed-in user, the screen closes before any layout is built.
		if(UserSession.getCurrentUser() == null){
			finish();
		} else {
			if (PomodoroState.isActive(this)){
				ActivityNavigator.finishActive(this);
			}
			setContentView(R.layout.activity_home_page);
			initLayout();
			initTabs();
			lifecycleHelper.onCreate(savedInstanceState);
			
			// Resumes a relogin left pending, using the stored device and last time.
			if (PomodoroState.getValue("RELOGIN_NEED_KEY").equals("1")){//如果之前有重连中的状态存在，要继续重连
				String device = PomodoroState.getValue("RELOGIN_DEVICE_KEY");
				String lasttime = PomodoroState.getValue("RELOGIN_LASTTIME_KEY");
				ActivityNavigator.startRelogin(this, device, lasttime);
			}
			String action = getIntent().getAction();
			if(action != null && action.equals(ACTION_NOTIFY_HOME) ){ //从通知栏进入
				selectTab("GroupListActivity");
				ChatService smManager = ChatService.getInstance();
				smManager.refresh();
			}
			
			StatusBarUtils.apply(this, null);
		}
	}

	public void initLayout() {

		tabHost = getTabHost();

		createJobRoot = (RelativeLayout) findViewById(R.id.create_job_root);
		RelativeLayout.LayoutParams rllps = (RelativeLayout.LayoutParams) createJobRoot.getLayoutParams();
		int defaultCreateJobRootWidth = UiUtils.getScreenWidth((Context) this, 0) / 5;
		int defaultCreateJobButtonwidth = UiUtils.dipToPx(50.0F);
		int screenOffset = 20;

		rllps.width = defaultCreateJobRootWidth;
		createJobRoot.setOnClickListener(new UiUtils.CreateJobClickListener());
		createJobRoot.setLayoutParams(rllps);
		createJobButton = (LinearLayout) findViewById(R.id.btn_create_job);
		createJobButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UiUtils.checkCanCreate((Activity) HomePageActivity.this, (String)null))
					ActivityNavigator.startCreateJob(HomePageActivity.this, "", "", true);
			}
		});
		
		// If the 50dp button plus a 20px margin does not fit in a fifth of the screen, the button
		// is shrunk to the slot width minus 20 with a 50:36 aspect. Example: a 320px screen gives
		// a 64px slot; 50dp at density 1.5 is 75px, 95 > 64, so the button becomes 44 x 31. The
		// slot itself keeps its 64px.
		if (defaultCreateJobButtonwidth + screenOffset > defaultCreateJobRootWidth) {
			defaultCreateJobRootWidth -= screenOffset;
			RelativeLayout.LayoutParams buttonLps = (RelativeLayout.LayoutParams) createJobButton.getLayoutParams();
			buttonLps.width = defaultCreateJobRootWidth;
			buttonLps.height = (defaultCreateJobRootWidth) * 36 / 50;
			createJobButton.setLayoutParams(buttonLps);
			
		}
				

	}

	public void initTabs() {
		// 首页
		Intent taskIntent = new Intent(this, HomeProjectActivity.class);
		// Tab order is load-bearing: updateTabHighlight assumes the create tab sits at host
		// position 2. The index passed to createTabIndicator is the array slot, not the host
		// position.
		tabHost.addTab(tabHost
				.newTabSpec("HomeProjectActivity")
				.setIndicator(
						createTabIndicator("首页", normalIcons[0],
								0)).setContent(taskIntent));

		// 消息
		Intent messageIntent = new Intent(this, GroupListActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("GroupListActivity")
				.setIndicator(
						createTabIndicator("消息", normalIcons[1], 1))
				.setContent(messageIntent));
		
		// 创建
		Intent createJobIntent = new Intent("");
		// Placeholder tab that only reserves the middle slot. Its own button is hidden; the
		// visible create button is the one in the activity layout, wired in initLayout.
		tabHost.addTab(tabHost
				.newTabSpec("")
				.setIndicator(
						createJobTabView())
				.setContent(createJobIntent));

		// 通讯录
		Intent corpIntent = new Intent(this, OrganizationActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("OrganizationActivity")
				.setIndicator(
						createTabIndicator("通讯录", normalIcons[2],
								2)).setContent(corpIntent));

		// more
		Intent newMoreIntent = new Intent(this, HomeMoreNewActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("HomeMoreNewActivity")
				.setIndicator(
						createTabIndicator("更多", normalIcons[3],
								3)).setContent(newMoreIntent));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				updateTabHighlight(tabHost.getCurrentTab());
			}
		});

		// set default tab
		updateTabHighlight(0);
	}

	private View createJobTabView() {
		View createJobView = LayoutInflater.from(this).inflate(R.layout.homepage_tab_create_job, null);
		LinearLayout createJobButton = (LinearLayout) createJobView.findViewById(R.id.btn_create_job);
		createJobButton.setVisibility(View.INVISIBLE);
		return createJobView;
	}
	
	private View createTabIndicator(String title, int res, int index) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.homepage_tab_indicator, null);
		tabIcons[index] = (ImageView) view.findViewById(R.id.tab_icon);
		tabIcons[index].setImageResource(res);
		tabTexts[index] = (TextView) view.findViewById(R.id.tab_text);
		tabTexts[index].setText(title);

		// The static tip views are overwritten each time a tab indicator is inflated, so they
		// point at the newest instance. Slots 0 and 3 look up the same view id inside different
		// inflated views.
		if (index == 1) {
			newMessageNumText = (TextView) view
					.findViewById(R.id.tab_new_message_num);
			newMessageTip = (LinearLayout) view
					.findViewById(R.id.tab_new_message_tip);
		}
		if (index == 0) {
			meNewTip = (ImageView) view.findViewById(R.id.tab_me_new_tip);
			meNewTip.setImageResource(R.drawable.icon_new_tip_blue);
		}
		if (index == 3) {
			moreNewTip = (ImageView) view.findViewById(R.id.tab_me_new_tip);
			moreNewTip.setImageResource(R.drawable.icon_message_small);
		}

		return view;
	}
	
	public void selectTab(String id){
		tabHost.setCurrentTabByTag(id);
	}

	/**
	 * 更新选择tab
	 * 
	 * @param tabIndex
	 */
	private void updateTabHighlight(int tabIndex) {
		// 中间的创建tab没有高亮，其后的tab前移一个位置
		if (tabIndex != 2) {
			// Host positions run 0..4 with the create tab at 2, but the icon and text arrays hold
			// only the 4 real tabs, so positions after it shift down by one: position 4 ("更多")
			// lights array slot 3. Position 2 leaves the current highlight as it was.
			if (tabIndex > 2) {
				tabIndex--;
			}
			for (int i = 0; i < TAB_COUNT; ++i) {
				if (i == tabIndex) {
					tabIcons[i].setImageResource(highlightIcons[i]);
					tabTexts[i].setTextColor(Color.rgb(63, 169, 245));
				} else {
					tabIcons[i].setImageResource(normalIcons[i]);
					tabTexts[i].setTextColor(Color.rgb(153, 153, 153));
				}
			}
		}

	}

	/**
	 * 设定消息newtip数量
	 * 
	 * @param num
	 */
	public static void setNewMessageCount(int num) {
		if(newMessageTip!=null&&newMessageNumText!=null){
			if (num <= 0) {
				newMessageTip.setVisibility(View.INVISIBLE);
			} else {
				newMessageTip.setVisibility(View.VISIBLE);
				// Caps the badge text: 7 shows "7", 150 shows "99+". Zero or negative hides the
				// badge.
				if (num < 100) {
					newMessageNumText.setText("" + num);
				} else {
					newMessageNumText.setText("99+");
				}

			}
			// Widgets refresh only when the badge views exist.
			WidgetBaseProvider.updateWidgets();
		}
		
	}

	public static void setMeNewTipCount(int num) {
		if (meNewTip != null) {
			if (num > 0) {
				meNewTip.setVisibility(View.VISIBLE);
			} else {
				meNewTip.setVisibility(View.INVISIBLE);

			}
		}
		// Also refreshes the message badge and widgets, so a single call from onResume updates
		// both tabs' tips.
		HomeProjectActivity.setFeedNum(num);
		setNewMessageCount(DataService.getInstance().getNewMessageCount());
		WidgetBaseProvider.updateWidgets();

	}
	
	//更多小tip设定可见不可见的时候避免闪动，把初始的值保存起来，解决off－>on－>off闪动问题
	public static int lastMoreCount = -1;
	
	public static void resetMoreNewTip(){
		// Records the current count so a later setMoreNewCount with the same value keeps the tip
		// hidden.
		lastMoreCount = DataService.getInstance().getMoreTipCount();
		if (moreNewTip != null) {
			moreNewTip.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void setMoreNewCount(int num) {
		if (moreNewTip != null) {
			// Leaves visibility alone when the count equals the one saved by resetMoreNewTip. This
			// avoids an off-on-off flicker. The initial -1 means the first non-negative count
			// always applies.
			if(num!=lastMoreCount){
				if (num>0) {
						moreNewTip.setVisibility(View.VISIBLE);
				}else {
						moreNewTip.setVisibility(View.INVISIBLE);
				}
			}
			
		}
		HomeMoreNewActivity.updateTipVisibility(num);
	}

	@Override
	protected void onResume() {
		super.onResume();

		lifecycleHelper.onResume();
		setNewMessageCount(DataService.getInstance().getNewMessageCount());
		setMeNewTipCount(DataService.getInstance().getProjectTipCount());
		DataService.getInstance().clearTaskTip();
		setMoreNewCount(DataService.getInstance().getMoreTipCount());
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycleHelper.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if(action != null && action.equals(ACTION_NOTIFY_HOME) ){
			selectTab("GroupListActivity");
			setNewMessageCount(DataService.getInstance().getNewMessageCount());
		}
		System.out.println("HomePageActivity onNewIntent");
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Transitions are picked only for intents with an explicit component. This block is
		// repeated in startActivityForResult; keep the two in sync.
		if (intent.getComponent() != null) {
			if (intent.getComponent().getClassName()
					.equals(HistoryFeedActivity.class.getName())) {
				overridePendingTransition(R.anim.slide_bottom_in, R.anim.hold);
			} else if (intent.getComponent().getClassName()
					.equals(InitActivity.class.getName())) {
				overridePendingTransition(0, 0);
			} else {
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		if (intent.getComponent() != null) {
			if (intent.getComponent().getClassName()
					.equals(HistoryFeedActivity.class.getName())) {
				overridePendingTransition(R.anim.slide_bottom_in, R.anim.hold);
			} else if (intent.getComponent().getClassName()
					.equals(InitActivity.class.getName())) {
				overridePendingTransition(0, 0);
			} else {
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results arrive at this host activity; they are passed on only when the current tab's
		// activity is a GroupsBaseActivity.
		Activity currentActivity = this.getCurrentActivity();
		if (currentActivity != null
				&& currentActivity instanceof GroupsBaseActivity) {
			((GroupsBaseActivity) currentActivity).deliverActivityResult(
					requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
