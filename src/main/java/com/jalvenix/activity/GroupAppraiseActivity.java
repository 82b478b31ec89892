/*
 * Shows a group's appraisal as five pages in a ViewPager, with dots and an "n/5" counter for
 * progress. onCreate looks up the group through DataService using the intent id. A missing group
 * shows a toast and finishes without building views; otherwise the pages are built and an event is
 * logged. Each page fragment receives the group and its position through setupData, and page
 * changes come back through onTabSelected to updatePoint.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.AppraiseChartFragment;
import com.jalvenix.activity.fragment.AppraiseDetailFragment;
import com.jalvenix.activity.fragment.AppraiseRankFragment;
import com.jalvenix.activity.fragment.AppraiseScoreFragment;
import com.jalvenix.activity.fragment.AppraiseSummaryFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.DataService;
import com.ikan.utility.EventTracker;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class GroupAppraiseActivity extends GroupsBaseActivity {
	

    /**
     * Must equal the length of pointIds, which also sizes pointViews; every loop over the dots
     * indexes both arrays.
     */
    private static final int POINT_COUNT = 5;
    private static final int[] pointIds = new int[] {
        R.id.user_guide_point_1,
        R.id.user_guide_point_2,
        R.id.user_guide_point_3,
        R.id.user_guide_point_4,
        R.id.user_guide_point_5 };

    private ViewPager viewPager;
    private TextView finishButton;
    private LinearLayout pointRoot;
    private TextView progressText;
    private TabPagerAdapter pagerAdapter = null;

    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    private GroupInfoContent.GroupInfo group;
    private String groupId;
    
    private ImageView[] pointViews = new ImageView[POINT_COUNT];

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_appraise);
        
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

        DataService dataService = DataService.getInstance();
        group = dataService.getGroupInfo(groupId);
        // finish() does not end onCreate, so the else branch is what keeps the views from being
        // built with a null group.
        if(group == null) {
            UiUtils.showToast("该群组不存在", 10);
            finish();
        }
        else {
            prepareActivity();
            initViews();
            
            EventTracker.onEvent(GroupAppraiseActivity.this, "TASK_APPRAISE");
        }
    }

    @Override
    public void onStateChanged(boolean isFront) {

    }
    
    public ViewPager getViewPager()
    {
    	return viewPager;
    }
    
    /**
     * Returns 0 before initViews has filled fragmentClasses, and 5 after.
     */
    public int getPageCount()
    {
    	return fragmentClasses.size();
    }

    private void initViews() {
        
        finishButton = (TextView) findViewById(R.id.appraise_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                GroupAppraiseActivity.this.finish();
            }
        });
        
        viewPager = (ViewPager) findViewById(R.id.appraise_page);

        pointRoot = (LinearLayout) findViewById(R.id.point_root);
        // Hidden by default; shown below only when there are at least two pages.
        pointRoot.setVisibility(View.INVISIBLE);
        progressText = (TextView) findViewById(R.id.point_progress);
        for (int i = 0; i < POINT_COUNT; i++) {
            pointViews[i] = (ImageView) findViewById(pointIds[i]);
        }
        
        fragmentClasses.add(AppraiseChartFragment.class);
        fragmentClasses.add(AppraiseScoreFragment.class);
        fragmentClasses.add(AppraiseDetailFragment.class);
        fragmentClasses.add(AppraiseSummaryFragment.class);
        fragmentClasses.add(AppraiseRankFragment.class);
        // With five classes and POINT_COUNT 5 every dot is shown; any dot past the page count
        // would be GONE.
        if (fragmentClasses.size() > 1) {
            pointRoot.setVisibility(View.VISIBLE);
            for (int i = 0; i < POINT_COUNT; i++) {
                if (i < fragmentClasses.size()) {
                    pointViews[i].setVisibility(View.VISIBLE);
                } else {
                    pointViews[i].setVisibility(View.GONE);
                }
            }
        }
        
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {

            @Override
            public SmartCoverBaseFragment createTabFragment(int pos) {
                return null;
            }

            @Override
            public void onFragmentCreated(SmartCoverBaseFragment fragment, int pos) {
                // Every page receives the same group found in onCreate.
                fragment.setupData(GroupAppraiseActivity.this, group,
                        pos, pagerAdapter);
            }

            @Override
            public void onTabSelected(int tab) {
                updatePoint(tab);
            }

        });
        
        pagerAdapter.setItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(0);
        
    }
    
    /**
     * Example: index 2 lights the third dot and dims the rest. Since index+1 is added before
     * joining the strings, the text becomes "3/5".
     */
    public void updatePoint(int index) {
        for (int i = 0; i < 5; i++) {
            if (i == index) {
                pointViews[i].setImageResource(R.drawable.appraise_light_point);
            }
            else {
                pointViews[i].setImageResource(R.drawable.appraise_normal_point);
            }
        }
        progressText.setText(index+1 + "/" + 5);
    }

}
