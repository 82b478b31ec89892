package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.UserLogFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The daily report: a table of the company's departments and their work-record counts for today,
 * yesterday and a picked day (UserLogFragment, the one page of its pager).
 */
public class WorkLogActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	private TabPagerAdapter pagerAdapter;
	private ArrayList<GroupInfo> groups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_log);
		findViewById(R.id.work_log_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		groups = DataService.getInstance().getAllGroups();
		ViewPager pager = (ViewPager) findViewById(R.id.work_log_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(UserLogFragment.class);
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		refreshPageState();
	}

	/** The departments the table has a row for. */
	public ArrayList<GroupInfo> getGroups() {
		return groups;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A department's log changed its counts (request 41): the table takes them.
		SmartCoverBaseFragment fragment = pagerAdapter.getFragment(0);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTabSelected(int position) {
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			fragment.setupData(this, null, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		return new UserLogFragment();
	}
}
