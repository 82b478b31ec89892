/*
 * Hosts three flow lists in a ViewPager, kept in step with an IndicateTabView. tabTitles and
 * fragmentClasses share index order: 0 FlowPromotionFragment, 1 FlowListApprovalFragment, 2
 * FlowApprovalFragment. Indicator taps reach the pager through selectTab, and pager selections
 * return to the indicator through the TabCallback. Intent flags can open the approval tab and
 * auto-click the bottom apply bar, and result code 53 reloads the first two pages.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.FlowApprovalFragment;
import com.jalvenix.activity.fragment.FlowListApprovalFragment;
import com.jalvenix.activity.fragment.FlowPromotionFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.IndicateTabView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FlowListActivity extends GroupsBaseActivity {
    public static final String TAG = "FlowListActivity";

	/**
	 * Positions in tabTitles: 1 is TAB_TO_APPROVE and 2 is TAB_FOLLOWED.
	 */
	public static final int APPROVAL_TAB_INDEX = 1;
	public static final int FOLLOW_TAB_INDEX = 2;
	
	/**
	 * Titles also serve as keys, because the indicator reports a tab by name and indexOf turns
	 * that name back into a position, so they must stay distinct.
	 */
	public static final String TAB_INITIATED = "我发起的";
	public static final String TAB_TO_APPROVE = "我审批的";
	public static final String TAB_FOLLOWED = "我关注的";
	
	public static final String ACTION_NOTIFY_FLOWLIST = "action.notify.flowlist";
	
	
	private TextView titleText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private IndicateTabView tabIndicator;
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;

	private ArrayList<String> tabTitles = new ArrayList<String>();
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

	private boolean showApplicationTab = false;
	private boolean showDialogOnStart = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_flowlist);
        showApplicationTab = getIntent().getBooleanExtra("INTENT_APPLICATION_TAB_KEY", false);
        showDialogOnStart = getIntent().getBooleanExtra("INTENT_APPLICATION_SHOW_DIALOG", false);
        
        initViews();
    }

	@SuppressWarnings("deprecation")
	private void initViews() {

		LinearLayout groups_titlebar_bottom_divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		if (groups_titlebar_bottom_divider != null) {
			groups_titlebar_bottom_divider.setVisibility(View.INVISIBLE);
		}
		
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlowListActivity.this.finish();
			}
		});

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    ActivityNavigator.openFlowListSetting(FlowListActivity.this);
			}
		});
		
		// The settings button is shown only to organization managers.
		if(!currentUser.isOrganizationManager())
		{
			rightButton.setVisibility(View.GONE);
		}
		else
		{
			rightButton.setVisibility(View.VISIBLE);
		}
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(R.string.flow);
		
		tabIndicator = (IndicateTabView) findViewById(R.id.flow_list_indicate_tab);		
		tabTitles.add(TAB_INITIATED);
		tabTitles.add(TAB_TO_APPROVE);
		tabTitles.add(TAB_FOLLOWED);
        tabIndicator.addTabs(tabTitles);
        tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {

            @Override
            public void onTabChanged(String tabName) {
                int index = tabTitles.indexOf(tabName);
                selectTab(index);
            }
        });

		pager = (ViewPager) findViewById(R.id.flow_list_page);
		initFragments();
		
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.flow_list_bottom);
		root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.checkPermission(FlowListActivity.this, "")) {
                    ActivityNavigator.openFlowApply(FlowListActivity.this);
                }
            }
		});
		
		// Only the indicator is set here; initFragments has already moved the pager to the same
		// tab.
		if(showApplicationTab)
		{
			tabIndicator.selectTabInstant(TAB_TO_APPROVE);
		}
		
        // After 300 ms the bottom bar is clicked in code, so the automatic open goes through the
        // same permission check as a manual tap.
        if (showDialogOnStart) {
            root.postDelayed(new Runnable() {

                @Override
                public void run() {
                    root.performClick();
                }
            }, 300);
        }
	}
	
	/**
	 * With count 0 the plain title is restored. With count 3 the title becomes the name followed
	 * by " (3)", with the 3 in #F24F53 and the rest in black. The tab is found by its title.
	 */
	public void updateApprovalCount(int count)
	{
		if(count==0)
		{
			tabIndicator.setTabTitle(tabTitles.indexOf(TAB_TO_APPROVE), TAB_TO_APPROVE);
		}
		else
		{
		    Spanned spanned = Html.fromHtml("<font color=#000000>"+ TAB_TO_APPROVE + " (</font>"
		            + "<font color=#F24F53>" + count + "</font>"
		            + "<font color=#000000>)</font>");
			tabIndicator.setTabTitle(tabTitles.indexOf(TAB_TO_APPROVE), spanned);
		}
	}
	
	/**
	 * The class order must match tabTitles, since tab index and page index are used
	 * interchangeably.
	 */
	private void initFragments() {
		fragmentClasses.add(FlowPromotionFragment.class);
		fragmentClasses.add(FlowListApprovalFragment.class);
		fragmentClasses.add(FlowApprovalFragment.class);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {

			@Override
			public SmartCoverBaseFragment createTabFragment(int pos) {
				return null;
			}

			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int pos) {
				// Each page gets this activity, no extra data, its position and the adapter.
				fragment.setupData(FlowListActivity.this, null, pos, pagerAdapter);
			}

			@Override
			public void onTabSelected(int tab) {
				tabIndicator.selectTab(tabTitles.get(tab));
			}

		});
		pagerAdapter.setItems(fragmentClasses);
		pager.setAdapter(pagerAdapter);
		// The approval tab opens on APPROVAL_TAB_INDEX; otherwise the first tab opens.
		if(showApplicationTab)
		{
			pagerAdapter.selectTab(APPROVAL_TAB_INDEX);
		}
		else
		{
			pagerAdapter.selectTab(0);			
		}

	}

    @Override
    public void onStateChanged(boolean newState) {

    }

	/**
	 * Does nothing when the requested tab is the one the indicator already marks; otherwise it
	 * scrolls the pager smoothly.
	 */
	public void selectTab(int tab) {
		System.out.println("tab = " + tab);
		int curTab = tabIndicator.getCurSelectTab();
		if(tab!=curTab)
			pager.setCurrentItem(tab, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On result code 53 the first two pages are reloaded; the instanceof checks skip a page
		// that is null or of another type.
		if(resultCode == 53)
		{
			SmartCoverBaseFragment fragment= pagerAdapter.getFragment(0);
			if(fragment instanceof FlowPromotionFragment)
			{
				((FlowPromotionFragment) fragment).refresh();
			}
			fragment= pagerAdapter.getFragment(1);
			if(fragment instanceof FlowListApprovalFragment)
			{
				((FlowListApprovalFragment) fragment).reloadFlows();
			}
		}
	}
}
