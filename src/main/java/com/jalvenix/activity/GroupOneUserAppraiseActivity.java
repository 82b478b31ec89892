/*
 * Shows appraisal pages for one group member: an avatar and name header, a three-page ViewPager
 * (chart, percent and score fragments) with a dot indicator and an "n/3" label, and a button that
 * closes the screen. onCreate looks the member up through DataService; if none is found it shows a
 * toast and finishes without building any views. Each fragment receives the member through
 * setupData, and the public getters expose the pager, the page count and the group id.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.AppraiseChartFragment2;
import com.jalvenix.activity.fragment.AppraisePercentFragment;
import com.jalvenix.activity.fragment.AppraiseScoreFragment2;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.ikan.utility.EventTracker;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class GroupOneUserAppraiseActivity extends GroupsBaseActivity {

    private String groupId;

    private String anotherUserId;

    private TextView finishButton;

    private TextView pointProgress;

    private ViewPager viewPager;

    private LinearLayout pointRoot;

    private TabPagerAdapter pagerAdapter = null;

    private ArrayList<Object> pageClasses = new ArrayList<Object>();

    /**
     * Must hold POINT_COUNT ids, since every loop below indexes both arrays up to POINT_COUNT.
     */
    private static final int[] POINT_IDS = { R.id.user_guide_point_1, R.id.user_guide_point_2, R.id.user_guide_point_3 };

    private static final int POINT_COUNT = 3;

    private GroupUser user;

    private ImageView[] pointImages = new ImageView[POINT_COUNT];

    private CircleAvatar userAvatar = null;

    private TextView userNameText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_appraise);
        this.anotherUserId = this.getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        this.groupId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        // When no member is found, initViews never runs, so every view field stays null for the
        // rest of the activity's life.
        this.user = DataService.getInstance().getGroupUser(groupId, anotherUserId);
        if (this.user == null) {
            UiUtils.showToast("该成员不存在", 10);
            this.finish();
        } else {
            this.prepareActivity();
            this.initViews();
            // The event is recorded only when the page is actually built.
            EventTracker.onEvent(this, "TASK_APPRAISE");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public int getPageCount() {
        return this.pageClasses.size();
    }

    private void initViews() {
        this.userAvatar = (CircleAvatar) this.findViewById(R.id.user_avatar);
        ImageLoader.getInstance().displayImage(user.getAvatar(), userAvatar,
                ImageOptions.getUserAvatarOptions(), imageLoadingListener);
        this.userNameText = (TextView) this.findViewById(R.id.user_name);
        this.userNameText.setText(user.getNickname() + "的贡献");

        this.finishButton = (TextView) this.findViewById(R.id.appraise_finish_btn);
        this.finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        this.pointProgress = (TextView) this.findViewById(R.id.point_progress);
        viewPager = (ViewPager) this.findViewById(R.id.appraise_page);
        pointRoot = (LinearLayout) this.findViewById(R.id.point_root);
        // The dots stay hidden unless there is more than one page. With the three pages added
        // below, all three dots are shown; with two, the third would be GONE.
        pointRoot.setVisibility(View.INVISIBLE);

        for (int i = 0; i < POINT_COUNT; i++) {
            pointImages[i] = (ImageView) this.findViewById(POINT_IDS[i]);
        }

        this.pageClasses.add(AppraiseChartFragment2.class);
        this.pageClasses.add(AppraisePercentFragment.class);

        
        this.pageClasses.add(AppraiseScoreFragment2.class);

        if (this.pageClasses.size() > 1) {
            pointRoot.setVisibility(View.VISIBLE);
            for (int i = 0; i < POINT_COUNT; i++) {
                if (i < this.pageClasses.size()) {
                    pointImages[i].setVisibility(View.VISIBLE);
                } else {
                    pointImages[i].setVisibility(View.GONE);
                }
            }
        }

        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), viewPager);
        pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
            
            @Override
            public void onTabSelected(int position) {
                // Page selection drives the indicator.
                updatePointIndicator(position);
            }
            @Override
            public SmartCoverBaseFragment createTabFragment(int position) {
                return null;
            }

            @Override
            public void onFragmentCreated(SmartCoverBaseFragment frag, int position) {
                frag.setupData(GroupOneUserAppraiseActivity.this, user, position,
                        pagerAdapter);
            }
        });
        pagerAdapter.setItems(this.pageClasses);
        viewPager.setAdapter(this.pagerAdapter);
        pagerAdapter.selectTab(0);
    }

    @Override
    public void onFlagChanged(boolean isLogin) {

    }

    /**
     * Highlights the dot at position and dims the others. The label uses the fixed POINT_COUNT
     * rather than the page count, so position 1 gives "2/3".
     */
    public void updatePointIndicator(int position) {
        for (int i = 0; i < POINT_COUNT; i++) {
            if (i == position) {
                pointImages[i].setImageResource(R.drawable.appraise_light_point);
            } else {
                pointImages[i].setImageResource(R.drawable.appraise_normal_point);
            }
        }
        pointProgress.setText((position + 1) + "/" + POINT_COUNT);
    }

    public String getGroupId() {
        return groupId;
    }
}
