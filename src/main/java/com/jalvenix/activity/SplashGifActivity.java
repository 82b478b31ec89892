package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.jalvenix.activity.page.SplashPage;
import com.jalvenix.activity.page.SplashPageOne;
import com.jalvenix.activity.page.SplashPageThree;
import com.jalvenix.activity.page.SplashPageTwo;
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
     * Holds page classes, not instances, in display order; an index here is the page position
     * reported to the listeners.
     */
    private ArrayList<Object> pageClasses = new ArrayList<Object>();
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
        // The point count must match the three page classes added in initPages; change both
        // together.
        this.indicatePointView.setPointCount(3);
        this.indicatePointView.setCurrentPoint(0);
        this.initPages();
    }

    private void initPages()
    {
        this.pageClasses.add(SplashPageOne.class);
        this.pageClasses.add(SplashPageTwo.class);
        this.pageClasses.add(SplashPageThree.class);

        this.pageAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.viewPager);
        this.pageAdapter.setPageEventListener(new TabPagerAdapter.PageEventListener()
        {
            @Override
            public void onPageChanged(int position)
            {
                // Keeps the indicator in step with the pager; positions run from 0 to 2 here.
                indicatePointView.setCurrentPoint(position);
            }
            @Override
            public void onFragmentBind(SplashPage page, int positon)
            {
                page.bindPage(SplashGifActivity.this, null, positon, pageAdapter);
            }

            @Override
            public SplashPage createPage(int position)
            {
                return null;
            }

        });
        this.pageAdapter.setPageChangeListener(new TabPagerAdapter.PageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
            }
        });
        // The classes are handed over before the adapter is attached, because the ViewPager asks
        // the adapter for its page count as soon as it is set.
        this.pageAdapter.setPageClasses(this.pageClasses);
        this.viewPager.setAdapter(this.pageAdapter);
        // Starts on the first page, matching the indicator's initial point.
        this.pageAdapter.selectPage(0);
    }


}
