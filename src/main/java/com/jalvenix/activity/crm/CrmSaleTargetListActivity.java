/*
 * Shows sales targets on three swipeable pages, picked either by swiping or by tapping an
 * indicator tab bar, with title-bar buttons to close the screen or open the target editor.
 * initViews wires the title bar and tab bar, then builds the pager through initPager only if
 * DataService reports the current user's data as ready; otherwise it only starts a DataLoader. Tab
 * taps reach the ViewPager through selectTab, and pager selections reach the indicator through the
 * adapter's onTabSelected callback, so both follow the same index. tabTitles, fragmentClasses and
 * ROLE_KEYS are parallel and are all indexed by page position.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.crm.SaleTargetFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DataLoader;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.custom.IndicateTabView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

public class CrmSaleTargetListActivity extends GroupsBaseActivity {

    public static final String TAB_TITLE_OWNED = "我负责的";
    public static final String TAB_TITLE_ASSIGNED = "我分配的";
    public static final String TAB_TITLE_FOLLOWED = "我关注的";
    /**
     * Role key handed to each page by position: page 0 gets "owner", page 1 "creator", page 2
     * "follower". onFragmentCreated indexes this array directly, so its order and length must
     * match tabTitles and fragmentClasses.
     */
    private static final String[] ROLE_KEYS = {"owner", "creator", "follower"};

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private IndicateTabView indicateTab;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private DataLoader dataLoader;

    /**
     * Tab titles double as indicator tags, and onTabChanged maps a tag back to its page with
     * indexOf, so the titles must stay distinct.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ArrayList<Object> fragmentClasses = new ArrayList<>();

    @Override
    public void onServiceStateChanged(boolean stopService) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_target_list);
        initViews();
    }

    private void initViews() {
        // The divider may be absent from the layout, hence the null check; INVISIBLE hides it but
        // keeps its space in the layout.
        LinearLayout divider = findViewById(R.id.groups_titlebar_bottom_divider);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }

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
                // The editor is opened only when the permission check passes, and it is given null
                // content, so no existing target is passed in.
                if (UiUtils.checkCreatePermission(CrmSaleTargetListActivity.this, "")) {
                    ActivityNavigator.openSaleTargetEdit(CrmSaleTargetListActivity.this, (SaleTargetContent) null);
                }
            }
        });

        titleLeftText = findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("销售目标");
        titleRightText = findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建");

        indicateTab = findViewById(R.id.target_list_indicate_tab);
        tabTitles.add(TAB_TITLE_OWNED);
        tabTitles.add(TAB_TITLE_ASSIGNED);
        tabTitles.add(TAB_TITLE_FOLLOWED);
        indicateTab.addTabs(tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tag) {
                selectTab(tabTitles.indexOf(tag));
            }
        });

        pager = findViewById(R.id.target_list_page);

        // Data for the current user must be loaded before the pages are built
        if (!DataService.getInstance().isDataReady(currentUser.getId())) {
            // On this path nothing in this method builds the pager; initPager runs only when the
            // data is already ready.
            dataLoader = new DataLoader(this);
            dataLoader.load();
        } else {
            initPager();
        }
    }

    private void initPager() {
        // All three pages use the same fragment class; they differ only by the role key and index
        // passed in onFragmentCreated.
        fragmentClasses.add(SaleTargetFragment.class);
        fragmentClasses.add(SaleTargetFragment.class);
        fragmentClasses.add(SaleTargetFragment.class);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
        pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
            @Override
            public SmartCoverBaseFragment createTabFragment(int index) {
                return null;
            }

            @Override
            public void onFragmentCreated(SmartCoverBaseFragment fragment, int index) {
                // Uses the page index to pick the role key, e.g. index 2 gets "follower", and
                // passes the shared adapter along.
                fragment.setupData(CrmSaleTargetListActivity.this, ROLE_KEYS[index], index, pagerAdapter);
            }

            @Override
            public void onTabSelected(int position) {
                indicateTab.selectTab(tabTitles.get(position));
            }
        });
        pagerAdapter.setItems(fragmentClasses);
        pager.setAdapter(pagerAdapter);
        // The first page is selected only after the adapter is set on the pager.
        pagerAdapter.selectTab(0);
    }

    public void selectTab(int index) {
        System.out.println("tab = " + index);
        // The pager is moved only when the index differs from the indicator's current tab, e.g.
        // after a swipe has already updated the indicator through onTabSelected.
        if (index != indicateTab.getCurSelectTab()) {
            pager.setCurrentItem(index, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 73 && resultCode == RESULT_OK) {
            // When request code 73 returns RESULT_OK, each built SaleTargetFragment page is
            // refreshed; null or other fragments are skipped.
            for (int i = 0; i < fragmentClasses.size(); i++) {
                SmartCoverBaseFragment fragment = pagerAdapter.getFragment(i);
                if (fragment != null && fragment instanceof SaleTargetFragment) {
                    ((SaleTargetFragment) fragment).refresh();
                }
            }
        }
    }
}
