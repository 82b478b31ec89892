/*
 * Shows two counts from the stored analysis, total completed tasks and today's completed tasks, in
 * text views bound when the view is created. setupData stores the analysis. onResume reloads the
 * user profile and refreshes only if this is the pager's current page. refreshData then copies
 * both values into the views.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserAnalysisContent.UserAnalysis;
import com.jalvenix.content.UserProfile;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class AppraiseTotalFragment extends SmartCoverBaseFragment
{
    private LayoutInflater inflater = null;
    
    private TextView completeCountView;
    private TextView todayCountView;
    
    private UserProfile userProfile = null;
    private UserAnalysis analysis = null;

    @Override
    public void setupData(GroupsBaseActivity paramActivity, Object paramObject,int paramInt1,TabPagerAdapter paramTabPagerAdapter)
    {
		super.bindActivity(paramActivity,paramInt1,paramTabPagerAdapter);
        // Cast without a check; the object must be a UserAnalysis.
        analysis = (UserAnalysis)paramObject;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.userProfile = UserSession.getUserProfile();
        if( activity.getCurrentPage() == pageIndex )
    	{
        	activity.markPageShown();
        	refreshData(false);
    	}
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle)
    {
        super.onViewCreated(paramView, paramBundle);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
       
        this.inflater = paramLayoutInflater;
        View localView = this.inflater.inflate(R.layout.page_appraise_total, paramViewGroup, false);
        bindViews(localView);

        return localView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void refreshData(boolean isMainPageScrolling)
    {
    	// Without a profile from UserSession the views keep their layout text; the scrolling flag
    	// is not used here.
    	if( userProfile != null )
        {
    		this.completeCountView.setText( analysis.getTotal_complete_count());
            this.todayCountView.setText(analysis.getToday_count());
        }
    }
    
    /**
     * Must run before refreshData, which writes into both views.
     */
    private void bindViews(View paramView)
    {
    	completeCountView = (TextView) paramView.findViewById(R.id.appraise_total_complete_task_num);
        todayCountView = (TextView) paramView.findViewById(R.id.appraise_today_complete_task_num);
    }
}
