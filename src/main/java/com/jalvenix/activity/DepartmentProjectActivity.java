/*
 * Hosts the department project tree as the only page of a ViewPager. The TabPagerAdapter creates
 * the page through createTabFragment, then reports it in onFragmentCreated, where the fragment
 * gets this activity, the page position and the adapter through setupData.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.DepartmentProjectFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;

import java.util.ArrayList;

/**
 * The projects by department: hosts DepartmentProjectFragment, the tree of departments with their
 * projects (a department opens its project list, a project its detail).
 */
public class DepartmentProjectActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_project);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.department_project_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(DepartmentProjectFragment.class);
		// The page list holds just DepartmentProjectFragment, so position 0 is the only page.
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		// Selecting tab 0 after the adapter is attached opens the single page.
		pagerAdapter.selectTab(0);
	}

	@Override
	public void onTabSelected(int position) {
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			// The second argument is passed as null, and the page is given the adapter it belongs
			// to.
			fragment.setupData(this, null, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		// Every position gets a new DepartmentProjectFragment; the position is not consulted.
		return new DepartmentProjectFragment();
	}
}
