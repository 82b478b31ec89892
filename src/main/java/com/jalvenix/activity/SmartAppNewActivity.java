/*
 * Hosts a one-page pager holding SmartAppFragment, plus a search cover that slides over it.
 * setupPager registers the fragment class with TabPagerAdapter; each fragment the adapter builds
 * is bound back to this activity through setupData. The cover is opened only through animateCover:
 * showCover adds a SearchFragment and hides the tab root of SmartCoverTabActivity, and
 * updateCoverOffset then moves and fades its title. The static isCoverVisible flag and
 * coverFragment change together in showCover and hideCover, and the back key either closes the
 * cover or logs out.
 */
package com.jalvenix.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvenix.activity.fragment.SearchFragment;
import com.jalvenix.activity.fragment.SmartAppFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.InscrollableViewPager;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class SmartAppNewActivity extends GroupsBaseActivity {

	/**
	 * Filled once in setupPager with a single class, so the pager has exactly one page, at
	 * position 0.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserProfile user = UserSession.getCurrentUser();
		// With no signed-in user the activity finishes before setContentView, so pager,
		// pagerAdapter and the views stay null.
		if (user == null) {
			finish();
			return;
		}

		// The quotient of the two dimension values is kept only to be handed to
		// playCoverAnimation.
		dpRatio = (float) UiUtils.getDimensionValue((Context) this, 40) / UiUtils.getDimensionValue((Context) this, 0);

		setContentView(R.layout.activity_smart_app_new);

		initViews();
		setupPager();
	}

	private RelativeLayout coverRoot;
	private InscrollableViewPager pager;

	private void initViews() {
		coverRoot = (RelativeLayout) findViewById(R.id.app_cover_root);
		pager = (InscrollableViewPager) findViewById(R.id.smart_app_page);
	}

	private TabPagerAdapter pagerAdapter;

	private void setupPager() {
		fragmentClasses.add(SmartAppFragment.class);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);

		pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {

			@Override
			public void onTabSelected(int position) {

			}

			@Override
			public SmartCoverBaseFragment createTabFragment(int position) {

				return null;
			}


			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
				// Each fragment the adapter creates is bound to this activity, its position and
				// the adapter, with null for the second argument.
				fragment.setupData(SmartAppNewActivity.this, null, position, pagerAdapter);
			}

		});

		pagerAdapter.setItems(fragmentClasses);

		pagerAdapter.selectTab(0);
		pager.setAdapter(pagerAdapter);

		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	/**
	 * The listener opens the cover as the animation starts, and at its end pushes the offset to
	 * its maximum.
	 */
	public void animateCover(int maxCoverOffSet, View from, View to, boolean animation) {
		UiUtils.playCoverAnimation(maxCoverOffSet, from, to, dpRatio, true, animation, this, new SmartCoverTabActivity.PresentationListener() {

			@Override
			public void onPresentationStart() {
				showCover();
			}

			@Override
			public void onPresentationEnd() {
				// dpToPx(coverOffset + 150) is the clamp limit in updateCoverOffset, so the title
				// is placed fully and updateCoverOffset's last check calls showList.
				updateCoverOffset(UiUtils.dpToPx(coverOffset + 150));
			}
		});

	}

	SearchFragment coverFragment = null;
	private float dpRatio = 0;
	public static float density;
	public static float screenHeight;
	public static boolean isCoverVisible = false;
	/**
	 * Drag distance in dp that is taken off the offset before the title is moved; 150 dp more is
	 * the point where the list opens.
	 */
	int coverOffset = 50;

	/**
	 * The flag check keeps a second SearchFragment from being stacked over the first while the
	 * cover is already open.
	 */
	public void showCover() {
		if (isCoverVisible) {
			return;
		}
		isCoverVisible = true;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		coverFragment = new SearchFragment(this);
		ft.add(R.id.app_cover_root, coverFragment);
		ft.commit();
		SmartCoverTabActivity.hideTabRoot();
	}

	public void updateCoverOffset(float yOffset) {
		if (coverFragment == null) {
			return;
		}
		if (!coverFragment.isListShown()) {
			// Past 200 dp the offset is capped; at the cap fOffset is dpToPx(200) minus
			// dpToPx(50), which gives the top alpha of 255.
			if (yOffset > UiUtils.dpToPx(coverOffset + 150)) {
				yOffset = UiUtils.dpToPx(coverOffset + 150);

			}
			float fOffset = yOffset - UiUtils.dpToPx((float) coverOffset);

			int actionBarOffset = (int) fOffset / 3 - UiUtils.dpToPx(50);
			coverFragment.setTitleTranslation(actionBarOffset);

			int alpha = (int) (fOffset / UiUtils.dpToPx(150) * 80 + 175);
			if (alpha > 255) {
				alpha = 255;
			}
			if (alpha < 0) {
				alpha = 0;
			}
			coverFragment.setTitleAlpha(alpha);
		}
		if (yOffset >= UiUtils.dpToPx(coverOffset + 150) && !coverFragment.isListShown()) {
			coverFragment.showList();
		}
	}

	private void hideCover() {
		if (!isCoverVisible) {
			return;
		}
		SmartCoverTabActivity.showTabRoot();
		isCoverVisible = false;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (coverFragment != null) {
			ft.remove(coverFragment);
		}
		ft.commit();
		coverFragment = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open cover first; only when no cover is shown does it log out. Either
			// way the key counts as handled.
			if (isCoverVisible) {
				hideCover();
			} else {
				AppExit.logoutWithoutService(this);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void onActivityResumed(boolean offlineMode) {
	}

	@Override
	public void onDataEvent(int dataType, Object obj) {
		super.onDataEvent(dataType, obj);
		// The adapter returns null before the page exists, and the null check skips the event
		// then.
		SmartAppFragment fragment = (SmartAppFragment) pagerAdapter.getFragment(0);
		if (fragment != null) {
			fragment.onNotify(dataType, obj);
		}
	}

}
