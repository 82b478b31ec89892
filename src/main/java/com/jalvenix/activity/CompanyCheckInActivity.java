/*
 * Keeps the day being shown in static fields and draws a date line above a one-page pager that
 * holds the check-in page. The pager creates that page itself and hands it back through the tab
 * callback, so the fragment stays null until then. The arrows move selectedDate one day at a time
 * and never past today. Each new day reaches the page only once both the page and a company rule
 * exist. onResume picks up a rule changed while the screen was away, and a photo check-in result
 * is passed on to the page.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalvenix.activity.fragment.CheckInFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The user's own attendance page: the day shown (today, or an earlier day picked with the arrows)
 * and the check-in page (CheckInFragment) for it; the company board and, for managers, the rules.
 * today/currentDate are the day the screen opened; selectedDate the day shown.
 */
public class CompanyCheckInActivity extends GroupsBaseActivity {

	/**
	 * Public and static, so these are readable without this screen's instance; onCreate resets all
	 * three on each open, because the value set at class load stays fixed for as long as the
	 * process lives.
	 */
	public static DateTime today = DateTime.today(TimeZone.getDefault());
	public static DateTime currentDate = today;
	public static DateTime selectedDate = today;

	private TextView dateText;
	private TextView countText;
	private View nextButton;
	private CheckInFragment fragment;
	/**
	 * The rule last given to the page; onResume compares against it by reference to notice a newly
	 * saved rule.
	 */
	private CheckinSettingContent shownSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_check_in);
		today = DateTime.today(TimeZone.getDefault());
		currentDate = today;
		selectedDate = today;
		shownSettings = settings();

		dateText = (TextView) findViewById(R.id.check_in_date_text);
		countText = (TextView) findViewById(R.id.check_in_count_text);
		nextButton = findViewById(R.id.check_in_next_day);
		findViewById(R.id.check_in_prev_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDate(selectedDate.minusDays(1));
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the limit that showTitle applies by disabling the button, so forward
				// moves stop at today.
				if (selectedDate.lt(today)) {
					showDate(selectedDate.plusDays(1));
				}
			}
		});
		findViewById(R.id.check_in_board_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCheckin(CompanyCheckInActivity.this);
			}
		});
		View rulesButton = findViewById(R.id.check_in_rules_btn);
		// Only organization managers see the rules button; for everyone else it takes no space.
		rulesButton.setVisibility(currentUser != null && currentUser.isOrganizationManager() ? View.VISIBLE : View.GONE);
		rulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.launchCheckinSetting(CompanyCheckInActivity.this);
			}
		});

		// Without a rule the page is still shown, but showDate will not pass it date changes.
		if (shownSettings == null) {
			UiUtils.showToast("还没有设置考勤规则", 10);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.check_in_pager);
		final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(CheckInFragment.class);
		adapter.setItems(pages);
		adapter.setTabCallback(new TabPagerAdapter.TabCallback() {
			@Override
			public void onTabSelected(int position) {
			}

			@Override
			public void onFragmentCreated(SmartCoverBaseFragment created, int position) {
				// The only place the screen learns of the page it hosts; every later use of
				// fragment checks for null because of this.
				fragment = (CheckInFragment) created;
				fragment.setupData(CompanyCheckInActivity.this, null, position, adapter);
			}

			@Override
			public SmartCoverBaseFragment createTabFragment(int position) {
				return null;
			}
		});
		pager.setAdapter(adapter);
		showTitle();
	}

	private static CheckinSettingContent settings() {
		if (currentUser == null || currentUser.getCom_info() == null) {
			return null;
		}
		return currentUser.getCom_info().getAtd_config();
	}

	private void showDate(DateTime date) {
		selectedDate = date;
		showTitle();
		// Before the page exists, or without a rule, only the title changes and the page keeps its
		// earlier day.
		if (fragment != null && shownSettings != null) {
			fragment.setSelectedDate(date);
		}
	}

	private void showTitle() {
		// The pattern gives a four-digit year, a two-digit month and a two-digit day joined by
		// dashes, followed by the weekday name that UiUtils gives for the day's number.
		dateText.setText(selectedDate.format("YYYY-MM-DD") + " " + UiUtils.getWeekDayText(selectedDate.getWeekDay()));
		// The forward arrow is enabled only for days before today.
		nextButton.setEnabled(selectedDate.lt(today));
	}

	/** Today's punches changed (a new punch): shows how many there are. */
	public void setCheckinList(CheckinListContent list) {
		// A null list or null data counts as zero punches.
		int count = list == null || list.getData() == null ? 0 : list.getData().size();
		countText.setText("今日打卡 " + count + " 次");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// a rule saved meanwhile (the rules screen) reaches the page
		CheckinSettingContent settings = settings();
		// The rule is re-read from the user's company info; a different object than the one last
		// shown is passed to the page, while a missing rule leaves the page as it is.
		if (fragment != null && settings != null && settings != shownSettings) {
			shownSettings = settings;
			fragment.setSettings(settings);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the photo check-in screen was opened by the page through this screen
		if (requestCode == 77 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
