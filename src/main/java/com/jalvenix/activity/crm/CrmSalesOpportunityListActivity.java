/*
 * Shows one pull-to-refresh list of sales opportunities for a target id and type read from the
 * launching intent, fetched 20 at a time through OpportunityListTask. loadPage is the single fetch
 * path: page 1 (pull to refresh, refresh() or a code 71 result) replaces the list and updates a
 * footer that counts opportunities the user may not view, while later pages, requested from the
 * load-more control, are appended. At most one request is tracked in listTask; a new page-1
 * request cancels it, and so does onDestroy. A code 72 result patches the matching item in place
 * instead of reloading.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DataLoader;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.OpportunityListAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.request.OpportunityListTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class CrmSalesOpportunityListActivity extends GroupsBaseActivity {

    /**
     * These type values are sent with the list request and checked by the create button; TYPE_ALL
     * is used when the intent carries no type.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_CUSTOMER = 1;
    public static final int TYPE_OTHER = 2;
    private TextView titleLeftText;
    private TextView titleRightText;
    private PullToRefreshListView listView;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private OpportunityListAdapter adapter;
    private LoadMoreController2 loadMore;
    private DataLoader dataLoader;
    /**
     * Accumulates every loaded page in order; its size gives the next page number, and the whole
     * list is given to the adapter after each successful result.
     */
    private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> opportunities = new ArrayList<>();
    /**
     * Non-null while a request is running; onResult sets it back to null, which lets the next
     * loadPage call start a request.
     */
    private OpportunityListTask listTask = null;
    private String targetId = "";
    private int opportunityType;
    private RelativeLayout noAuthSection;
    private TextView noAuthText;

    @Override
    public void onServiceStateChanged(boolean stopService) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_list);
        // getStringExtra returns null when the extra is absent, replacing the empty default.
        targetId = getIntent().getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        opportunityType = getIntent().getIntExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", TYPE_ALL);
        initViews();
    }

    private void initViews() {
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
                if (UiUtils.checkCreatePermission(CrmSalesOpportunityListActivity.this, "")) {
                    // For a customer-type list, the new opportunity gets targetId only if that
                    // customer is found and the current user is one of its managers; a missing
                    // customer or a non-manager gets an empty id.
                    if (opportunityType == TYPE_CUSTOMER) {
                        CustomerListContent.CustomerItemContent customerItemContent = DataService.getInstance()
                                .getCustomer(targetId);
                        if (customerItemContent != null
                                && customerItemContent.isCustomerManager(GroupsBaseActivity.currentUser.getId())) {
                            ActivityNavigator.openSalesOpportunityCreate(CrmSalesOpportunityListActivity.this, targetId);
                        } else {
                            ActivityNavigator.openSalesOpportunityCreate(CrmSalesOpportunityListActivity.this, "");
                        }
                    } else {
                        ActivityNavigator.openSalesOpportunityCreate(CrmSalesOpportunityListActivity.this, "");
                    }
                }
            }
        });

        listView = findViewById(R.id.sales_opportunity_list);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        adapter = new OpportunityListAdapter(this);

        // The no-permission section is a list footer that is shown or hidden by setting its height
        // to 30 dp or 0, not by changing its visibility.
        View section = getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_section, null);
        listView.addFooterView(section);
        noAuthSection = section.findViewById(R.id.section_root);
        noAuthText = section.findViewById(R.id.section_text);

        loadMore = new LoadMoreController2(this, listView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next page number comes from the rows already loaded at 20 per page: 40 rows
                // gives page 3, and 0 rows gives page 1.
                loadPage(opportunities.size() / 20 + 1);
            }
        });
        listView.setAdapter(adapter);

        if (!DataService.getInstance().isDataReady(currentUser.getId())) {
            dataLoader = new DataLoader(this);
            dataLoader.load();
        } else {
            listView.startRefresh();
        }

        // Collapses the no-permission section before any result arrives.
        updateNoAuthSection(0);
    }

    private void updateNoAuthSection(int whole) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noAuthSection.getLayoutParams();
        // A positive count puts the number at the front of the label, e.g. 5 gives "5" followed by
        // the text, and turns off the list's own footer; 0 or less collapses the section and turns
        // that footer back on.
        if (whole > 0) {
            noAuthText.setText(whole + "条无权限查看销售机会");
            params.height = UiUtils.dip2px(30.0f);
            listView.setFooterEnabled(false);
        } else {
            params.height = UiUtils.dip2px(0.0f);
            listView.setFooterEnabled(true);
        }
        noAuthSection.setLayoutParams(params);
    }

    private void loadPage(final int page) {

        // A page-1 request always goes ahead: it cancels any running request first. A later page
        // is dropped while any request is running, so repeated load-more taps do not start several
        // requests.
        if (page == 1 && listTask != null) {
            listTask.cancel();
            listTask = null;
        }
        if (listTask == null) {
            listTask = new OpportunityListTask(targetId, opportunityType, page);
            listTask.setListener(new RequestListener() {

                @Override
                public void onStart() {
                    // Only later pages show the load-more loading state; page 1 is closed with
                    // onRefreshComplete in onResult instead.
                    if (page > 1) {
                        loadMore.showLoading();
                    }
                }

                @Override
                public void onResult(BaseContent result) {

                    listTask = null;
                    if (page == 1) {
                        listView.onRefreshComplete();
                    }

                    if (UiUtils.checkResult(result, CrmSalesOpportunityListActivity.this, false)) {
                        SalesOpportunityListContent contents = (SalesOpportunityListContent) result;
                        // The list is cleared only when page 1 succeeds, so the old rows stay on
                        // screen if a refresh fails.
                        if (page == 1) {
                            opportunities.clear();
                        }
                        if (contents.getData() != null) {
                            opportunities.addAll(contents.getData());
                            // A full page of exactly 20 rows keeps load more on offer, and any
                            // shorter page, including an empty one, ends paging; null data leaves
                            // the load-more state as it was.
                            if (contents.getData().size() == 20) {
                                loadMore.showLoadMore();
                            } else {
                                loadMore.showNoMore();
                            }
                        }

                        //更新数量
                        if (page == 1) {
                            // The no-permission count is read only from page 1 and is parsed with
                            // 0 as the default.
                            int whole = UiUtils.parseInt(contents.getNoauth_count(), 0);
                            updateNoAuthSection(whole);
                        }
                        adapter.setData(opportunities);
                    } else {
                        // On failure, a later page offers load more again so the user can retry,
                        // while a failed first page shows the no-more state.
                        if (page > 1) {
                            loadMore.showLoadMore();
                        } else {
                            loadMore.showNoMore();
                        }
                    }

                }
            });
            listTask.execute();
        }
    }

    public void refresh() {
        loadPage(1);
    }

    @Override
    protected void onDestroy() {
        // Cancels a request that is still running before the activity is destroyed.
        if (listTask != null) {
            listTask.cancel();
            listTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 68 && resultCode == RESULT_OK) {
            String name = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            SaleStepContent.SaleStep newPhase = (SaleStepContent.SaleStep) data.getSerializableExtra(
                    "INTENT_PHASE_NAME_KEY");

        } else if (requestCode == 71 && resultCode == RESULT_OK) {
            // Result code 71 reloads from page 1, which replaces the whole list.
            refresh();
        } else if (requestCode == 72 && resultCode == RESULT_OK) {
            SalesOpportunityDetailContent.SalesOpportunityContent opportunity =
                    (SalesOpportunityDetailContent.SalesOpportunityContent) data.getSerializableExtra(
                            "INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
            if (opportunities != null) {

                // Code 72 updates the first row whose id matches the returned opportunity, copying
                // six fields, and the adapter is notified even when no row matches.
                for (SalesOpportunityDetailContent.SalesOpportunityContent item : opportunities) {
                    if (item.getId().equals(opportunity.getId())) {
                        item.setCustomer_id(opportunity.getCustomer_id());
                        item.setEstimated_deal_sum(opportunity.getEstimated_deal_sum());
                        item.setReal_deal_sum(opportunity.getReal_deal_sum());
                        item.setName(opportunity.getName());
                        item.setSale_phase_key(opportunity.getSale_phase_key());
                        item.setSale_phase_value(opportunity.getSale_phase_value());
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

}
