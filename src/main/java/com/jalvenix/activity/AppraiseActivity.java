/*
 * Shows the signed-in user's analysis as three pager pages. The pages are built from fragment
 * classes through TabPagerAdapter, and a "n/3" indicator tracks the page shown. Each fragment
 * receives the analysis through onFragmentCreated. The analysis comes from the intent, or else
 * from LoadTask. LoadTask stores it in DataService before building the pages, and closes the
 * screen with a toast when the load fails.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalvenix.activity.fragment.AppraiseCompleteFragment;
import com.jalvenix.activity.fragment.AppraiseScoreFragment3;
import com.jalvenix.activity.fragment.AppraiseTotalFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The signed-in user's execution index: the 7-day score (with WeChat share), the on-time, delayed
 * and undone shares, and the totals, as three pages of one pager. The analysis comes in
 * INTENT_ANALYSIS_KEY or, when the screen is opened without it, is loaded here.
 */
public class AppraiseActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private TextView progressText;
	private UserAnalysisContent.UserAnalysis analysis;
	/**
	 * Holds page classes, not instances, for TabPagerAdapter; their count is also the total in the
	 * indicator.
	 */
	private final ArrayList<Object> pages = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appraise);
		findViewById(R.id.appraise_finish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.appraise_page);
		progressText = (TextView) findViewById(R.id.point_progress);
		analysis = (UserAnalysisContent.UserAnalysis) getIntent().getSerializableExtra("INTENT_ANALYSIS_KEY");
		// With the analysis passed in, the pages are built at once; otherwise the pager stays
		// empty until LoadTask finishes.
		if (analysis != null) {
			initPages();
		} else {
			new LoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	private void initPages() {
		pages.add(AppraiseScoreFragment3.class);
		pages.add(AppraiseCompleteFragment.class);
		pages.add(AppraiseTotalFragment.class);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
		// The indicator is set directly for the first page, giving "1/3".
		onTabSelected(0);
	}

	@Override
	public void onTabSelected(int position) {
		// position is 0-based, so the second page shows "2/3".
		progressText.setText((position + 1) + "/" + pages.size());
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			// Every page receives the analysis held here, which is why initPages may run only
			// after analysis is set.
			fragment.setupData(this, analysis, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		// Returns null; the pages reach the adapter as classes through setItems instead.
		return null;
	}

	private class LoadTask extends AsyncTask<Void, Void, UserAnalysisContent> {
		@Override
		protected UserAnalysisContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			return user == null ? null : ApiClient.getUserAnalysis(user.getId(), user.getToken());
		}

		@Override
		protected void onPostExecute(UserAnalysisContent result) {
			// If the user left while loading, the result is dropped and no pages are built.
			if (isFinishing()) {
				return;
			}
			if (UiUtils.isResultOk(result, AppraiseActivity.this, false) && result.getData() != null) {
				analysis = result.getData();
				DataService.getInstance().saveAnalysis(analysis);
				initPages();
			} else {
				// A failed or empty result closes the screen after a toast, since there is nothing
				// to page through.
				UiUtils.showToast("获取数据失败", 10);
				finish();
			}
		}
	}
}
