/*
 * Base for the pager's page fragments: a subclass gets the host activity, its page index and the
 * shared pager state, usually by calling bindActivity from setupData, and implements refreshData.
 * When its view is created it refreshes once with isFromCreate true and passes the session's
 * current text to onTextChanged2. Each later resume refreshes only the current or pending page.
 * bindActivity must run before onResume, because onResume reads pageState without a null check.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.gardatra.groups.GroupsBaseActivity;

/**
 * 统一Fragment操作的基类
 */
public abstract class SmartCoverBaseFragment extends Fragment {

	protected GroupsBaseActivity activity;

	/**
	 * Pager state shared by all pages; its pending position marks a page that should refresh on
	 * its next resume.
	 */
	protected TabPagerAdapter pageState;

	/**
	 * Position of this page in the pager, compared against the pager state's current and pending
	 * positions.
	 */
	protected int pageIndex;

	public abstract void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter pageState);
	
	public abstract void refreshData(boolean isFromCreate);

	protected void bindActivity(GroupsBaseActivity activity, int position,
			TabPagerAdapter pagerState) {
		this.activity = activity;
		this.pageIndex = position;
		this.pageState = pagerState;
	}

	/**
	 * Empty hook; subclasses override it to react to the session's current text, which is pushed
	 * here after view creation.
	 */
	public void onTextChanged2(String content) {
		
	}

	/**
	 * 当Fragment被加载完成时，刷新数据
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//执行更新.
		refreshData(true);
		
		onTextChanged2(UserSession.getCurrentText());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when this page is current or pending, and consumes its own pending flag.
		if (pageState.getPendingPosition() == pageIndex
				|| pageState.getCurrentPosition() == pageIndex) {
			
			// Clearing the pending mark means a later resume of this page refreshes only while it
			// is the current page.
			if (pageState.getPendingPosition() == pageIndex) {
				pageState.clearPending();
			}
			refreshData(false);
		}
	}
	
	/**
	 * Empty hook for subclasses to reset their state.
	 */
	public void reset() {
		
	}
	
	
}
