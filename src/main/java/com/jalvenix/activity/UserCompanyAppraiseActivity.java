/*
 * Looks up the member, shows the avatar and name, and puts two fixed appraisal fragments in a
 * pager with a row of dots and an "n/2" counter. Each fragment is initialised with the member and
 * its position before the adapter exists. On each page change, showPage moves the dot and counter.
 * When that fragment is already resumed, it also reports the page shown and calls onVisible.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenix.activity.fragment.AbstractAppraiseFragment;
import com.jalvenix.activity.fragment.UserAppraiseCompleteFragment;
import com.jalvenix.activity.fragment.UserAppraiseScoreFragment;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * A member's appraisal over all their tasks in the company (INTENT_ANOTHER_USER_ID_KEY): completed
 * count and execution index, two pages of one pager (GroupOneUserAppraiseActivity's layout).
 */
public class UserCompanyAppraiseActivity extends GroupsBaseActivity {

	/**
	 * The layout has three dots but there are only two pages; the third dot is hidden in onCreate,
	 * and showPage touches only as many dots as there are pages.
	 */
	private static final int[] POINT_IDS = { R.id.user_guide_point_1, R.id.user_guide_point_2, R.id.user_guide_point_3 };

	private ViewPager viewPager;
	private TextView progressText;
	private GroupUser user;
	/**
	 * Created with the activity and returned as they are by the adapter, so the pager shows these
	 * exact instances.
	 */
	private final AbstractAppraiseFragment[] pages = new AbstractAppraiseFragment[] { new UserAppraiseCompleteFragment(),
			new UserAppraiseScoreFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_user_appraise);
		user = DataService.getInstance().getGroupUser(getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY"));
		// An unknown member id shows a toast and closes the screen; the return keeps the rest of
		// onCreate from reading a null user.
		if (user == null) {
			UiUtils.showToast("该成员不存在", 10);
			finish();
			return;
		}
		ImageLoader.getInstance().displayImage(user.getAvatar(), (CircleAvatar) findViewById(R.id.user_avatar),
				ImageOptions.getUserAvatarOptions(), imageLoadingListener);
		((TextView) findViewById(R.id.user_name)).setText(user.getNickname() + "的贡献");
		findViewById(R.id.appraise_finish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(POINT_IDS[2]).setVisibility(View.GONE);
		progressText = (TextView) findViewById(R.id.point_progress);
		viewPager = (ViewPager) findViewById(R.id.appraise_page);
		for (int i = 0; i < pages.length; i++) {
			// init runs before setAdapter, so each fragment has the member and its index before
			// the pager adds it.
			pages[i].init(this, user, i);
		}
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// Sets the dots and counter for page 0 at start, since no page change has come yet.
		showPage(0);
	}

	/** Marks the page to load when it resumes, or loads it now when its view is there already. */
	private void showPage(int position) {
		currentPageIndex = position;
		refreshPageState();
		for (int i = 0; i < pages.length; i++) {
			((ImageView) findViewById(POINT_IDS[i])).setImageResource(
					i == position ? R.drawable.appraise_light_point : R.drawable.appraise_normal_point);
		}
		// Position counts from 0, so the second page reads "2/2".
		progressText.setText((position + 1) + "/" + pages.length);
		// While onCreate runs, the fragments are not resumed yet, so the first call only updates
		// the dots and counter.
		if (pages[position].isResumed()) {
			notifyPageShown();
			pages[position].onVisible(false);
		}
	}

	/** The page shown has loaded. */
	public void notifyPageShown() {
		markPageShown();
	}

	public ViewPager getPager() {
		return viewPager;
	}
}
