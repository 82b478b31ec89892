/*
 * Lists sales opportunities on three swipeable pages, one for each status title, under a title bar
 * whose buttons close the screen or, after a permission check, open opportunity creation. The
 * ViewPager is built by initPager only when DataService reports the current user's data ready;
 * otherwise only a DataLoader is started. Tab taps drive the pager through selectTab, and pager
 * selections drive the indicator through the adapter callback. Results returned from other screens
 * are either forwarded to the page on screen or make every page reload, depending on the request
 * code.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.crm.SalesOpportunityFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DataLoader;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class CrmSalesOpportunityAllListActivity extends GroupsBaseActivity {

    /**
     * The status titles serve as tab labels, indicator tags and the key that each page receives in
     * setupData, so renaming one also changes what that page is set up with.
     */
    public static final String STATUS_IN_PROGRESS = "进行中";
    public static final String STATUS_COMPLETED = "已完成";
    public static final String STATUS_LOST = "已流失";
    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private IndicateTabView indicateTab;
    private DataLoader dataLoader;

    private String targetId = "";
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Holds one fragment class per tab, in the same order as tabTitles; onActivityResult loops
     * over its size to reach each page.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<>();

    @Override
    public void onServiceStateChanged(boolean stopService) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_all_list);
        // getStringExtra returns null when the extra is absent, which replaces the empty default.
        targetId = getIntent().getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        initViews();
    }

    private void initViews() {
        LinearLayout divider = findViewById(R.id.groups_titlebar_bottom_divider);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }

        titleLeftText = findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("销售机会");
        titleRightText = findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建");
        leftButton = findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.checkCreatePermission(CrmSalesOpportunityAllListActivity.this, "")) {
                    // Passes an empty target id, unlike the single-list screen, which can pass its
                    // customer id.
                    ActivityNavigator.openSalesOpportunityCreate(CrmSalesOpportunityAllListActivity.this, "");
                }
            }
        });

        indicateTab = findViewById(R.id.sales_opportunity_indicate_tab);
        tabTitles.add(STATUS_IN_PROGRESS);
        tabTitles.add(STATUS_COMPLETED);
        tabTitles.add(STATUS_LOST);
        indicateTab.addTabs(tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tag) {
                selectTab(tabTitles.indexOf(tag));
            }
        });

        pager = findViewById(R.id.sales_opportunity_list_page);

        // Pages are built only if the user's data is already ready; on the other path only the
        // DataLoader is started here.
        if (!DataService.getInstance().isDataReady(currentUser.getId())) {
            dataLoader = new DataLoader(this);
            dataLoader.load();
        } else {
            initPager();
        }
    }

    protected void selectTab(int index) {

        // The pager is moved only when the index differs from the indicator's current tab, so a
        // swipe that has already updated the indicator causes no second move.
        if (index != indicateTab.getCurSelectTab()) {
            pager.setCurrentItem(index, true);
        }
    }

    private void initPager() {
        fragmentClasses.add(SalesOpportunityFragment.class);
        fragmentClasses.add(SalesOpportunityFragment.class);
        fragmentClasses.add(SalesOpportunityFragment.class);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
        pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
            @Override
            public SmartCoverBaseFragment createTabFragment(int index) {
                return null;
            }

            @Override
            public void onFragmentCreated(SmartCoverBaseFragment fragment, int index) {
                // Each page receives its own status title as its key, e.g. index 1 gets the second
                // title, together with its index and the shared adapter.
                fragment.setupData(CrmSalesOpportunityAllListActivity.this, tabTitles.get(index), index, pagerAdapter);
            }

            @Override
            public void onTabSelected(int position) {
                indicateTab.selectTab(tabTitles.get(position));
            }
        });
        pagerAdapter.setItems(fragmentClasses);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(0);
        // With three pages, an off-screen limit of 3 keeps every page alive from any position, so
        // no page is torn down while swiping.
        pager.setOffscreenPageLimit(3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 68 && resultCode == RESULT_OK) {
            // Request codes 68, 67 and 65 with RESULT_OK, and 36 with result code 54, are passed
            // only to the page currently shown.
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            SaleStepContent.SaleStep newPhase = (SaleStepContent.SaleStep) data.getSerializableExtra(
                    "INTENT_PHASE_NAME_KEY");

        } else if (requestCode == 71 && resultCode == RESULT_OK) {
            // Codes 71 and 72 reload every page with reload(true); each getFragment result is cast
            // and used directly, so all three pages must exist by then.
            for (int i = 0; i < fragmentClasses.size(); i++) {
                SalesOpportunityFragment fragment = (SalesOpportunityFragment) pagerAdapter.getFragment(i);
                fragment.reload(true);
            }
        } else if (requestCode == 72 && resultCode == RESULT_OK) {
            for (int i = 0; i < fragmentClasses.size(); i++) {
                SalesOpportunityFragment fragment = (SalesOpportunityFragment) pagerAdapter.getFragment(i);
                fragment.reload(true);
            }
        } else if (requestCode == 36 && resultCode == 54) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 67 && resultCode == RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 65 && resultCode == RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }


}
