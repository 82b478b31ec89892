/*
 * Shows a one-page ViewPager whose single page is a FlowListPromotionFragment for the app and list
 * type taken from the intent. Through TabCallback, the TabPagerAdapter asks this activity to
 * create each page and then reports each created page so it can be set up.
 */
package com.jalvenix.activity;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.FlowListPromotionFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;

/**
 * The records of a custom document flow app (extras INTENT_EXCEL_APP_ID, INTENT_EXCEL_LIST_TYPE),
 * shown by one FlowListPromotionFragment page.
 */
public class CustomFlowListActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {

	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_list);
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setTabCallback(this);
		ArrayList<Object> pages = new ArrayList<Object>();
		pages.add(FlowListPromotionFragment.TAG);
		pagerAdapter.setItems(pages);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public void onTabSelected(int position) {
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		// Each created page receives this activity, its position and the adapter through
		// setupData, with null for the second argument.
		fragment.setupData(this, null, position, pagerAdapter);
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		FlowListPromotionFragment fragment = new FlowListPromotionFragment();
		Bundle args = new Bundle();
		// The app id and list type are copied from this activity's intent into the page's
		// arguments; a missing extra becomes a null argument.
		args.putString("INTENT_EXCEL_APP_ID", getIntent().getStringExtra("INTENT_EXCEL_APP_ID"));
		args.putString("INTENT_EXCEL_LIST_TYPE", getIntent().getStringExtra("INTENT_EXCEL_LIST_TYPE"));
		fragment.setArguments(args);
		return fragment;
	}
}
