/*
 * Hosts a pager with a single page class, SmartCoverFragment, and passes touch, back-key, title
 * and message events to that fragment. onCreate closes the activity when no user is logged in;
 * otherwise it builds the pager through setupPager. Each touch goes first to the current
 * fragment's handleTouch. A back press first tries to close an open folder in the fragment and
 * otherwise exits the app. Messages from the base class are forwarded to the fragment at index 0,
 * and message id 10 also fires the optional Callback.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.SmartCoverFragment;
import com.jalvenix.base.InputHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class SmartCoverAppActivity extends GroupsBaseActivity
{
	public static final String TAG = "SmartCoverActivity";
	
	
	private ViewPager viewPager;
	private ArrayList<Object> pageClasses = new ArrayList<Object>();
	private TabPagerAdapter pagerAdapter;
	Callback callback = null;// 回调对象
	
	// 当前页面为SmartCoverFragment时先交给它处理触摸事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof SmartCoverFragment)
		{
			// When handleTouch returns true, the event stops here and the activity's views never
			// receive it.
			if(((SmartCoverFragment)pagerAdapter.getCurrentFragment()).handleTouch(ev))
				return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Returning right after finish skips the layout and setupPager, so pagerAdapter stays
		// null; dispatchTouchEvent checks for that null.
		if (UserSession.getCurrentUser() == null)
		{
			finish();
			return;
		}
		setContentView(R.layout.activity_smart_cover_app);
		
		viewPager = (ViewPager) findViewById(R.id.smart_cover_page);
		
		// viewPager must already be assigned here, because the adapter is built around it.
		setupPager();
		
		InputHelper.init(this, null);
	}
	
	private void setupPager()
	{
		pageClasses.add(SmartCoverFragment.class);
		
		pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), viewPager);
		pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback()
		{
			
			@Override
			public void onTabSelected(int position)
			{
				
			}
			
			@Override
			public SmartCoverBaseFragment createTabFragment(int position)
			{
				return null;
			}
			
			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int position)
			{
				// Each fragment the adapter creates receives this activity, its position and the
				// adapter through setupData.
				fragment.setupData(SmartCoverAppActivity.this, null, position, pagerAdapter);
			}
		});
		// The items and the first tab are set before the adapter is attached to the pager.
		pagerAdapter.setItems(pageClasses);
		pagerAdapter.selectTab(0);
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return false;
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResumeStateChanged(boolean resume)
	{
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pausing also closes any folder open in the current fragment; the boolean result is
		// discarded.
		isBackConsumed();
	}
	
	@Override
	public void handleMessage(int msgId, Object obj)
	{
		super.handleMessage(msgId, obj);
		
		// Messages always go to index 0, the only page, rather than to the current page; the
		// fragment is skipped while it is null.
		SmartCoverFragment fragment = (SmartCoverFragment) pagerAdapter.getFragment(0);
		if (fragment != null)
			fragment.onDataEvent(msgId, obj);
		
		if (msgId == 10 && callback != null) {
			callback.onNotify();
		}
	}
	
	/**
	 * 判断是否当前fragment已经处理back键
	 */
	public boolean isBackConsumed()
	{
		boolean ret = false;
		SmartCoverFragment fragment = (SmartCoverFragment) pagerAdapter.getCurrentFragment();
		if (fragment != null)
		{
			// Returns true only when the fragment reports that it closed a folder, so one back
			// press closes the folder and a later one exits.
			ret = fragment.dismissFolder();
		}
		return ret;
	}
	
	public boolean isExitBlocked()
	{
		return false;
	}
	
	/**
	 * 返回键响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always reported as handled; the app exits only when no folder was closed and
			// isExitBlocked, which returns false here, does not block it.
			if(!isBackConsumed() && !isExitBlocked())
				AppExit.exit(this);
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public boolean handleFailedResponse(Object failedResponse)
	{
		return super.handleFailedResponse(failedResponse);
	}
	
	@Override
	public void updateTitle(String title)
	{
		pagerAdapter.dispatchTitle(title);
	}
	
	public interface Callback
	{
		public void onNotify();
	}
}
