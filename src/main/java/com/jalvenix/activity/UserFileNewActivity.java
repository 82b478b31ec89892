/*
 * Hosts two pages in a ViewPager driven by TabPagerAdapter, with two header TextViews acting as
 * tab buttons. The adapter is given the page classes and this activity as its TabCallback before
 * it is attached to the pager. Through that callback it calls onTabSelected to keep the header
 * highlight in step, createTabFragment to build each page, and onFragmentCreated to hand each new
 * page the activity and adapter through setupData. Results delivered to the activity are passed on
 * to every page the adapter holds.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.FileListFragment;
import com.jalvenix.activity.fragment.FilePagePictureFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;

import java.util.ArrayList;

/**
 * The user's own files in two tabs: "文件" (FileListFragment) and "图片" (FilePagePictureFragment).
 */
public class UserFileNewActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {
	/**
	 * Index order matches the page list in onCreate and createTabFragment: 0 is the file list, 1
	 * the pictures. Its length bounds both getCurrentTabTitle and the result loop.
	 */
	private static final String[] TABS = { "文件", "图片" };

	private TextView listTab;
	private TextView picTab;
	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_tabs);
		((TextView) findViewById(R.id.file_tabs_title)).setText("我的文件");
		findViewById(R.id.file_tabs_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listTab = (TextView) findViewById(R.id.file_tab_list);
		picTab = (TextView) findViewById(R.id.file_tab_pic);
		ViewPager pager = (ViewPager) findViewById(R.id.file_tabs_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(FileListFragment.class);
		pages.add(FilePagePictureFragment.class);
		// Items and callback are set before setAdapter, so the pager is never attached to an
		// adapter without pages or a callback.
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		listTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Header taps move the pager through the adapter; the indexes here must match TABS
				// and the page list.
				pagerAdapter.selectTab(0);
			}
		});
		picTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(1);
			}
		});
		// Highlights the file header for the first page, position 0.
		onTabSelected(0);
	}

	/** The title of the tab shown: "文件" or "图片". */
	public String getCurrentTabTitle() {
		int position = pagerAdapter.getCurrentPosition();
		// Any position outside 0..1 gives an empty title instead of an index error; for example, a
		// position of -1 returns "".
		return position >= 0 && position < TABS.length ? TABS[position] : "";
	}

	public String getCurrentTabName() {
		return getCurrentTabTitle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A file was moved from a tab's dialog: the tabs hear it.
		for (int i = 0; i < TABS.length; i++) {
			// A page the adapter does not hold comes back null and is skipped.
			SmartCoverBaseFragment fragment = pagerAdapter.getFragment(i);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onTabSelected(int position) {
		// Positions 0 and 1 select exactly one header; any other position clears both.
		listTab.setSelected(position == 0);
		picTab.setSelected(position == 1);
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			// No extra data is passed (null); the page gets the activity, its index and the
			// adapter.
			fragment.setupData(this, null, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		// Every position other than 0 gets the picture page.
		return position == 0 ? new FileListFragment() : new FilePagePictureFragment();
	}
}
