/*
 * Shows a three-page swipeable splash screen with a dot indicator that follows the current page.
 * onCreate inflates the layout, and initViews finds the pager and indicator, then calls initPages.
 * initPages lists the same fragment class three times and hands the list to a TabPagerAdapter. Its
 * callbacks move the indicator when a page is selected and set up each created fragment with its
 * position and the adapter.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.SplashPageFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.IndicatePointView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class SplashGifActivity extends GroupsBaseActivity
{

    private ViewPager viewPager;
    private IndicatePointView indicatePointView;

    private TabPagerAdapter pageAdapter = null;
    /**
     * Holds fragment classes rather than instances; its three entries match the point count of 3
     * set in initViews.
     */
    private ArrayList<Object> pageClasses = new ArrayList<Object>();
    /**
     * Empty body, so calls to show or hide progress have no effect on this screen.
     */
    @Override
    public void setProgressVisible(boolean isShow) {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_gif);
        this.initViews();
    }

    private void initViews()
    {
        this.viewPager = (ViewPager) findViewById(R.id.file_page);
        this.indicatePointView = (IndicatePointView) findViewById(R.id.indicate_point);
        this.indicatePointView.setPointCount(3);
        this.indicatePointView.setCurrentPoint(0);
        this.initPages();
    }

    private void initPages()
    {
        this.pageClasses.add(SplashPageFragment.class);
        this.pageClasses.add(SplashPageFragment.class);
        this.pageClasses.add(SplashPageFragment.class);

        this.pageAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.viewPager);
        this.pageAdapter.setTabCallback(new TabPagerAdapter.TabCallback()
        {
            @Override
            public void onTabSelected(int position)
            {
                indicatePointView.setCurrentPoint(position);
            }
            @Override
            public void onFragmentCreated(SmartCoverBaseFragment page, int positon)
            {
                // Each created page receives this activity, its index and the shared adapter, with
                // null as the second argument.
                page.setupData(SplashGifActivity.this, null, positon, pageAdapter);
            }

            @Override
            public SmartCoverBaseFragment createTabFragment(int position)
            {
                return null;
            }

        });
        this.pageAdapter.setPageScrollListener(new TabPagerAdapter.PageScrollListener()
        {
            @Override
            public void onScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onScrollStateChanged(int position)
            {
            }
        });
        // Items are set before the adapter is attached, then page 0 is selected to match the
        // indicator's starting point of 0.
        this.pageAdapter.setItems(this.pageClasses);
        this.viewPager.setAdapter(this.pageAdapter);
        this.pageAdapter.selectTab(0);
    }


}
