/*
 * Hosts a group's log pages in a ViewPager, with a title bar showing the group name, tab buttons
 * and a sliding indicator. onCreate reads the group id and a DateTime from the launching intent
 * and closes at once when DataService has no such group. Otherwise it builds the views and marks
 * the result as cancelled. pages holds fragment classes: LogPagerAdapter creates them by
 * reflection, caches each instance by index, and as the page listener keeps currentPageIndex, the
 * indicator and the fragment's data in step. Fragments report scores through saveScore, which
 * turns the scores gathered so far into this activity's result.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.BaseDayFragment;
import com.jalvenix.activity.fragment.GroupLogFragment;
import com.jalvenix.activity.fragment.UserLogFragment;
import com.jalvenix.activity.fragment.UserStatusFragment;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ScoreListContent;
import com.jalvenix.service.DataService;
import com.gardatra.groups.BaseFragmentPagerAdapter;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupLogActivity extends GroupsBaseActivity {
	private ViewPager pager;
	private LinearLayout tabIndicator;
	private LinearLayout logButton;
	private LinearLayout userStatusButton;
	private LinearLayout userLogButton;
	private LinearLayout titleBack;
	private TextView titleText;
	private LogPagerAdapter pagerAdapter = null;
	private ArrayList<Object> pages = new ArrayList<Object>();

	private String groupId = "";
	private GroupInfoContent.GroupInfo groupInfo = null;
	private int currentTab = -1;
	private DateTime dateTime = null;
	private HashMap<String, ScoreListContent.ScoreItem> scores = new HashMap<String, ScoreListContent.ScoreItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_log);

		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		groupInfo = DataService.getInstance().getGroupInfo(groupId);
		dateTime = (DateTime) getIntent().getSerializableExtra(
				"INTENT_DATETIME_KEY");
		// initViews reads the group name for the title, so a missing group shows a toast and
		// finishes before any view is set up.
		if (groupInfo == null) {
			UiUtils.showToast("该群组不存在", 10);
			finish();
			return;
		}

		refreshPageState();
		initViews();
		// Cancelled is the default result; only saveScore replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	public void initViews() {
		LinearLayout bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if (bottomDivider != null) {
			bottomDivider.setVisibility(View.INVISIBLE);
		}
		
		pager = (ViewPager) this.findViewById(R.id.log_page);

		// Only GroupLogFragment is added here, so the pager has one page and the indicator spans
		// the full width.
		pages.add(GroupLogFragment.class);
		RelativeLayout topRoot = (RelativeLayout)findViewById(R.id.log_top_root);
		topRoot.setVisibility(View.GONE);
		
		titleBack = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupLogActivity.this.finish();
			}
		});

		logButton = (LinearLayout) findViewById(R.id.groups_log_btn);
		// Each tab asks for the position of its fragment class within pages; selectTab moves the
		// pager only when that position differs from currentTab.
		logButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(pages.indexOf(GroupLogFragment.class));
			}
		});

		userStatusButton = (LinearLayout) findViewById(R.id.groups_user_status_btn);
		userStatusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(pages.indexOf(UserStatusFragment.class));
			}
		});

		userLogButton = (LinearLayout) findViewById(R.id.groups_user_log_btn);
		userLogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(pages.indexOf(UserLogFragment.class));
			}
		});

		tabIndicator = (LinearLayout) findViewById(R.id.groups_log_tab_indicate);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(groupInfo.getGroup_name());
		pagerAdapter = new LogPagerAdapter(getSupportFragmentManager(),
				System.currentTimeMillis());
		pager.setOnPageChangeListener(pagerAdapter);
		pager.setAdapter(pagerAdapter);
		// Posted so it runs after the pager is attached. A non-zero saved index jumps there
		// without animation and the listener fires. Page 0 is already current, so setCurrentItem
		// would not report it, and onPageSelected is called directly to load it.
		pager.post(new Runnable() {

			@Override
			public void run() {
				if (currentPageIndex != 0) {
					pager.setCurrentItem(currentPageIndex, false);
				} else {
					pagerAdapter.onPageSelected(0);
				}
			}
		});

		// currentTab is still -1 here, so animateIndicator sizes the indicator first. The
		// resetIndicatorWidth call that follows then leaves it one tab wide at the left edge.
		onTabChanged(currentPageIndex);
		resetIndicatorWidth();
	}

	@Override
	public void onEvent(Object object) {
		
	}
	
	private void onTabChanged(int tab) {
		animateIndicator(currentTab, tab);
		currentTab = tab;
	}

	/**
	 * resetIndicatorWidth	将Indicator宽度设为一个标签的宽度并靠左显示
	 */
	private void resetIndicatorWidth(){
		// Each tab gets an equal share: with a 1080-pixel screen and 3 pages, the indicator is 360
		// pixels wide.
		float tabSize = 1.0f / pages.size();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
		int width = (int) (tabSize * UiUtils.getScreenWidth(this, 0));
		params.width = width;
		params.leftMargin = 0;

		tabIndicator.setLayoutParams(params);
	}
	
	/**
	 * animateIndicator	将Indicator移动到目标界面并播放平移动画
	 * @param from	从界面
	 * @param to	移动到界面
	 */
	private void animateIndicator(int from, int to) {
		// -1 means no tab has been shown yet, so the width is set first and the move is treated as
		// starting from tab 0.
		if (from == -1) {
			resetIndicatorWidth();
			animateIndicator(0, to);
			
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
			int width = params.width;
			params.width = width;
			// The indicator is put at its final margin at once, and the animation starts it offset
			// back by the distance travelled. From tab 0 to 2 with width 360, leftMargin becomes
			// 720 and the slide starts at −720, so it appears to move from 0 to 720 over 300 ms.
			params.leftMargin = width * to;
			tabIndicator.setLayoutParams(params);
			TranslateAnimation localTranslateAnimation = new TranslateAnimation(
					-(to - from) * width, 0.0F, 0.0F, 0.0F);
			localTranslateAnimation.setDuration(300L);
			tabIndicator.startAnimation(localTranslateAnimation);
		}
	}
	
	public void selectTab(int index) {
		if (index != currentTab) {
			pager.setCurrentItem(index, true);
		}
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	/**
	 * Scores are keyed by their day string in date4j's YYYY-MM-DD pattern, so a second score for
	 * the same day replaces the first. Each call resets the result to every score saved so far, in
	 * HashMap order, plus the group id.
	 */
	public void saveScore(DateTime datetime, String score) {
		ScoreListContent.ScoreItem sc = new ScoreListContent.ScoreItem();
		sc.setDayis(datetime.format("YYYY-MM-DD"));
		sc.setScore(score);
		scores.put(sc.getDayis(), sc);

		ArrayList<ScoreListContent.ScoreItem> mList = new ArrayList<ScoreListContent.ScoreItem>(scores.values());

		Intent data = new Intent();

		data.putParcelableArrayListExtra(
				"INTENT_COMMENT_SCORE_KEY", mList);
		data.putExtra("INTENT_GROUP_ID_KEY", groupId);

		setResult(RESULT_OK, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the fragment on the current page receives the result. It is null if that page's
		// fragment was never created or failed to construct.
		Fragment frag = pagerAdapter.currentFragment();

		if (frag != null) {
			frag.onActivityResult(requestCode, resultCode, data);
		}
	}

	public class LogPagerAdapter extends BaseFragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		/**
		 * Holds the instances made by createFragment, keyed by page index; currentFragment reads
		 * from this map.
		 */
		private HashMap<Integer, BaseDayFragment> fragments = new HashMap<Integer, BaseDayFragment>();

		public LogPagerAdapter(FragmentManager fm, long identifier) {
			super(fm, identifier);

			fragments.clear();
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment createFragment(int index) {
			// Each entry of pages must be a BaseDayFragment subclass with a public no-argument
			// constructor. Any reflection failure is printed and null is returned. The instance is
			// cached only after init has given it this activity, the group id and the index.
			BaseDayFragment d = null;
			try {
				d = (BaseDayFragment) ((Class<?>) pages.get(index))
						.getConstructor().newInstance();
				d.init(GroupLogActivity.this, groupId, index);
				fragments.put(index, d);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return d;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// currentPageIndex is updated first so that refreshPageState and currentFragment see
			// the new page. A fragment that already exists then refreshes itself; otherwise
			// loadPageData is asked for the page.
			currentPageIndex = position;
			onTabChanged(position);
			refreshPageState();
			BaseDayFragment d = currentFragment();

			if (d != null) {
				d.refresh(false);
			} else {
				loadPageData(currentPageIndex);
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		public BaseDayFragment currentFragment() {
			return fragments.get(currentPageIndex);
		}

		/**
		 * Returns the class object stored in pages, not a fragment instance.
		 */
		public Object currentPage() {
			return pages.get(currentPageIndex);
		}
	}

	@Override
	public void onRefresh(boolean needReopen) {

	}

}
