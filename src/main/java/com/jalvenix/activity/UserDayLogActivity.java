/*
 * Shows another user's day records in a ViewPager whose pages come from the fragment classes
 * listed in tabClasses, with a tab bar and a sliding indicator kept in step with the current page.
 * onCreate looks up the user from the intent id and leaves at once if none is found; otherwise
 * initViews wires the tabs, sizes the indicator, attaches DayLogPagerAdapter and, after the pager
 * lays out, opens the log page at the date passed in. The adapter builds each fragment by
 * reflection, remembers it by position, and on each page change moves the indicator and refreshes
 * or loads that page. addScore gathers score items to hand back as the activity result.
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
import com.jalvenix.activity.fragment.LogFragment;
import com.jalvenix.activity.fragment.StateFragment;
import com.jalvenix.activity.fragment.TeamFragment;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ScoreListContent;
import com.jalvenix.content.ScoreListContent.ScoreItem;
import com.jalvenix.service.DataService;
import com.gardatra.groups.BaseFragmentPagerAdapter;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class UserDayLogActivity extends GroupsBaseActivity {

	private LinearLayout backButton;
	private LinearLayout stateTab;
	private LinearLayout logTab;
	private LinearLayout teamTab;
	private LinearLayout tabRoot;
	private LinearLayout tabIndicator;
	private TextView logTabText;

	private ViewPager dayPager;

	// data
	private String anotherUserId;
	/**
	 * Never null after onCreate passes its check; initViews and every fragment depend on it.
	 */
	private GroupUser anotherUser;

	// PagerAdapter
	private DayLogPagerAdapter pagerAdapter = null;

	// 顶部Tab
	private ArrayList<Object> tabClasses = new ArrayList<Object>();

	/**
	 * -1 means no tab selected yet; animateIndicator treats it as a signal to size the indicator
	 * first.
	 */
	private int currentTab = -1;

	// extra data
	private boolean jumpToLog = true;
	private DateTime selectedDate = null;

	/**
	 * Created on the first addScore call and kept across calls so the result holds every day
	 * scored.
	 */
	private ArrayList<ScoreItem> scoreItems = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_day_log);

		anotherUserId = getIntent().getStringExtra(
				"INTENT_ANOTHER_USER_ID_KEY");

		anotherUser = DataService.getInstance().getUserById(anotherUserId);

		jumpToLog = getIntent().getBooleanExtra("INTENT_JUMP_LOG_KEY",
				false);
		selectedDate = (DateTime) getIntent().getSerializableExtra(
				"INTENT_DATETIME_KEY");

		// Without a matching user the activity toasts and finishes without building any views.
		if (anotherUser == null) {
			UiUtils.showToast("用户不存在", 10);
			finish();
		} else {
			initViews();

			// 默认回调
			setResult(RESULT_CANCELED);
		}
	}

	public void initViews() {
		View divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		if (divider != null) {
			divider.setVisibility(View.INVISIBLE);
		}

		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UserDayLogActivity.this.finish();
			}
		});

		stateTab = (LinearLayout) findViewById(R.id.user_log_state_tab_btn);
		stateTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// indexOf returns -1 for a class not listed in tabClasses.
				setTab(tabClasses.indexOf(StateFragment.class));
			}
		});

		logTab = (LinearLayout) findViewById(R.id.user_log_log_tab_btn);
		logTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTab(tabClasses.indexOf(LogFragment.class));
			}
		});
		teamTab = (LinearLayout) findViewById(R.id.user_log_team_tab_btn);
		teamTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTab(tabClasses.indexOf(TeamFragment.class));
			}
		});

		RelativeLayout topRoot = (RelativeLayout) findViewById(R.id.user_log_top_root);
		topRoot.setVisibility(View.GONE);

		tabRoot = (LinearLayout) findViewById(R.id.user_log_tab_root);
		tabIndicator = (LinearLayout) findViewById(R.id.user_log_tab_indicate);
		logTabText = (TextView) findViewById(R.id.user_log_log_tab_text);

		TextView title = (TextView) findViewById(R.id.groups_titlebar_left_text);
		title.setText(anotherUser.getNickname());

		// The position of a class in tabClasses is both its pager page and its tab index; only
		// LogFragment is listed here.
		tabClasses.add(LogFragment.class);

		updateIndicatorWidth();
		// With currentTab still -1, this sizes the indicator and places it without a prior tab.
		selectTab(tabClasses.indexOf(StateFragment.class));

		// ViewPager
		dayPager = (ViewPager) findViewById(R.id.user_day_log_page);
		// The adapter is also the page listener, so page changes drive tab selection and
		// refreshes.
		pagerAdapter = new DayLogPagerAdapter(getSupportFragmentManager(),
				System.currentTimeMillis());
		dayPager.setOnPageChangeListener(pagerAdapter);
		dayPager.setAdapter(pagerAdapter);
		// Deferred until the pager has laid out, so the log fragment exists in fragmentMap before
		// showDate looks it up.
		dayPager.post(new Runnable() {
			@Override
			public void run() {
				showDate(selectedDate);
				// ViewPager does not report the first page as selected, so it is called by hand to
				// select the tab and load page 0.
				pagerAdapter.onPageSelected(0);
			}
		});
	}

	@Override
	public void onRefreshRequested(boolean force) {
	}

	@Override
	public void onObjectResult(Object result) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful request-42 result, every created state or log fragment reloads; other
		// results go to the current page only.
		if (requestCode == 42
				&& resultCode == RESULT_OK) {
			final int size = pagerAdapter.getCount();
			for (int i = 0; i < size; i++) {
				BaseDayFragment fragment = pagerAdapter.getFragmentAt(i);
				if (fragment instanceof StateFragment) {
					((StateFragment) fragment).reloadData();
				} else if (fragment instanceof LogFragment) {
					((LogFragment) fragment).reloadData();
				}
			}
			return;
		}

		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 选中顶部Tab
	 * 
	 * @param tab
	 */
	private void selectTab(int tab) {
		// The indicator is moved from the old tab before currentTab is updated, since the
		// animation needs both indexes.
		animateIndicator(currentTab, tab);
		currentTab = tab;
	}

	public void showDate(DateTime date) {
		// Sets the date on the log fragment before switching to it, so the page shows that day
		// when it appears.
		int tabIndex = tabClasses.indexOf(LogFragment.class);
		((LogFragment) pagerAdapter.getFragmentAt(tabIndex)).setDate(date);
		setTab(tabIndex);
	}

	/**
	 * 设定选择的Tab
	 * 
	 * @param tab
	 */
	public void setTab(int tab) {
		// currentTab follows the pager through onPageSelected, so the pager moves only when the
		// target differs from the shown page.
		if (tab != currentTab) {
			dayPager.setCurrentItem(tab, true);
		}
	}

	private void updateIndicatorWidth() {
		// Each tab gets an equal share of the screen width; with 3 tabs on a 1080 px screen the
		// indicator is 360 px wide.
		float percent = 1.0f / tabClasses.size();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
		params.width = (int) (percent * UiUtils.getScreenWidth(this, 0));
		params.leftMargin = 0;
		tabIndicator.setLayoutParams(params);
	}

	private void animateIndicator(int from, int to) {
		// From -1 the width is set first and the move is animated as if from tab 0.
		if (from == -1) {
			updateIndicatorWidth();
			animateIndicator(0, to);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
			int width = params.width;
			params.width = width;
			// The margin puts the indicator under the target tab at once; the animation below only
			// makes it appear to slide there.
			params.leftMargin = width * to;
			tabIndicator.setLayoutParams(params);

			// Starting offset is the distance back to the old tab; for width 360 moving from 0 to
			// 2, the margin is 720 and the animation starts at -720, sliding in from tab 0.
			TranslateAnimation animation = new TranslateAnimation(
					-(width * (to - from)), 0, 0, 0);
			animation.setDuration(300);
			tabIndicator.startAnimation(animation);
		}
	}

	/**
	 * 添加分数和评价
	 * 
	 * @param score
	 */
	public void addScore(ScoreItem score) {
		// A new score replaces any earlier one for the same day, matched by getDayis, and goes to
		// the end of the list.
		if (scoreItems == null) {
			scoreItems = new ArrayList<ScoreListContent.ScoreItem>();
		}
		for (ScoreItem scoreItem : scoreItems) {
			if (scoreItem.getDayis().equals(score.getDayis())) {
				// Breaking right after the removal avoids the ConcurrentModificationException that
				// continuing the for-each loop would raise.
				scoreItems.remove(scoreItem);
				break;
			}
		}
		scoreItems.add(score);

		// The whole list and the user id are returned on every call, so the caller receives every
		// score given in this session.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY",
				scoreItems);
		intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", anotherUserId);
		setResult(RESULT_OK, intent);
	}

	public class DayLogPagerAdapter extends BaseFragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		/**
		 * Keyed by page position; getFragmentAt and getCurrentFragment return null for a page not
		 * yet created.
		 */
		private HashMap<Integer, BaseDayFragment> fragmentMap = new HashMap<Integer, BaseDayFragment>();

		public DayLogPagerAdapter(FragmentManager fm, long lastRefreshTime) {
			super(fm, lastRefreshTime);
			fragmentMap.clear();
		}

		@Override
		public int getCount() {
			return tabClasses.size();
		}

		@Override
		public Fragment createFragment(int position) {
			BaseDayFragment fragment = null;
			try {
				// Each listed class needs a public no-argument constructor and must extend
				// BaseDayFragment.
				Class<?> clazz = (Class<?>) tabClasses.get(position);
				fragment = (BaseDayFragment) clazz.getConstructor()
						.newInstance();
				// Each page gets the activity, the viewed user and its own position before it is
				// stored.
				fragment.init(UserDayLogActivity.this, anotherUser, position);
				fragmentMap.put(position, fragment);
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
			// Any reflection failure is printed and null is returned, and nothing is stored for
			// that position.
			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// currentPageIndex must be updated first, since getCurrentFragment reads it.
			currentPageIndex = position;
			selectTab(position);
			updatePageState();

			BaseDayFragment fragment = getCurrentFragment();
			// A page that already exists gets a non-forced refresh; otherwise its data is loaded
			// by position.
			if (fragment != null) {
				fragment.refresh(false);
			} else {
				loadPageData(currentPageIndex);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		public BaseDayFragment getFragmentAt(int index) {
			return fragmentMap.get(index);
		}

		public BaseDayFragment getCurrentFragment() {
			return fragmentMap.get(currentPageIndex);
		}
	}
}
