/*
 * Shows one splash page whose layout is chosen by the page index, with parts sized as fractions of
 * the screen. setupData passes the activity, index and adapter to bindActivity in the base class.
 * onCreateView and initSplashLayout then read the inherited pageIndex and activity fields. So
 * setupData has to run before the view is created.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class SplashPageFragment extends SmartCoverBaseFragment{
	
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object tag,
			int pageIndex, TabPagerAdapter adapter) {
		super.bindActivity(activity, pageIndex, adapter);
		
	}
	
	
	
	@Override
	public void refreshData(boolean forceRefresh) {
		
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Indices 0 to 3 map to the four splash layouts in order, so page 2 gets
		// fragment_init_splash3.
		int resource = 0;
		if(pageIndex == 0)
		{
			resource = R.layout.fragment_init_splash1;
		}else if(pageIndex == 1)
		{
			resource = R.layout.fragment_init_splash2;
		}else if(pageIndex == 2)
		{
			resource = R.layout.fragment_init_splash3;
		}else if(pageIndex == 3)
		{
			resource = R.layout.fragment_init_splash4;
		}
		
		// Inflated without a parent, so layout params come from the layout's own root attributes
		// rather than from the pager.
		View view = inflater.inflate(resource, null);

		// Sizing is applied before the view is returned, so the page is first laid out with its
		// final dimensions.
		initSplashLayout(view);
		
		return view;
	}
	
	private void initSplashLayout(View layout)
	{
		RelativeLayout top_root = (RelativeLayout)layout.findViewById(R.id.top_root);
		RelativeLayout bottom_root = (RelativeLayout)layout.findViewById(R.id.bottom_root);
		
		// The top area takes 57% of the screen height; on a 1920-pixel-high screen that is
		// (int)(1094.4) = 1094 pixels.
		int height = (int)(UiUtils.getScreenHeight(activity, 0) * 0.57);
		LayoutParams params = (LayoutParams) top_root.getLayoutParams();
		params.height = height;

		top_root.setLayoutParams(params);
		
		// Only the third page has the bubble, sky and cloud images that need screen-relative
		// margins and height.
		if(pageIndex == 2)
		{
			ImageView bubbleImage = (ImageView)layout.findViewById(R.id.bubble_img);
			LayoutParams bubbleParams = (LayoutParams) bubbleImage.getLayoutParams();
			// The bubble's margins are changed in place on its existing params object and are not
			// passed back through setLayoutParams.
			bubbleParams.topMargin = (int)(UiUtils.getScreenHeight(activity, 0) * 0.15);
			bubbleParams.rightMargin = (int)(UiUtils.getScreenWidth(activity, 0) * 0.2);
			
			ImageView skyImage = (ImageView)layout.findViewById(R.id.sky_img);
			LayoutParams skyParams = (LayoutParams) skyImage.getLayoutParams();
			skyParams.bottomMargin = (int)(UiUtils.getScreenHeight(activity, 0) * 0.23);
			skyImage.setLayoutParams(skyParams);
			
			ImageView cloudImage = (ImageView)layout.findViewById(R.id.cloud_img);
			LayoutParams cloudParams = (LayoutParams) cloudImage.getLayoutParams();
			cloudParams.height = (int)(UiUtils.getScreenHeight(activity, 0) * 0.5);
			cloudImage.setLayoutParams(cloudParams);
		}
	}

}
