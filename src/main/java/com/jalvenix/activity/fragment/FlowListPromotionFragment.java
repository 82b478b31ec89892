/*
 * Shows one tab of flow-app entries as a pull-to-refresh list that fetches 20 entries per request
 * and appends further pages when the load-more footer is tapped. setupData reads the app id and
 * list type from the fragment arguments. refreshData starts the first pull only when nothing is
 * loaded or loading, and both the pull gesture and the footer go through loadPage. Each response
 * either replaces the shared items list (page 1, then sorted) or extends it. PromotionAdapter
 * reads that list directly, picks a row-filling routine by each entry's flow type, and opens the
 * detail screen on tap. pendingRequest holds the one request that may be live at a time.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomFlowListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.request.FlowListRequest;
import com.jalvenix.request.RequestListener;
import com.ikan.utility.PullToRefreshListView;
import com.ikan.utility.PullToRefreshListView.OnRefreshListener;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;

public class FlowListPromotionFragment extends SmartCoverBaseFragment {

    public static final String TAG = "FlowListPromotionFragment";

    private PullToRefreshListView listView = null;
    /**
     * Stays null until the first successful response, and refreshData uses that null to tell
     * "never loaded" apart from "loaded but empty"; once created it is cleared and refilled, not
     * replaced.
     */
    private ArrayList<ExcelAppModuleContent> items = null;
    private PromotionAdapter adapter = null;
    private LoadMoreController2 loadMoreController = null;
    /**
     * Set when a request starts and set back to null in its onResult; refreshData and loadPage
     * both check it.
     */
    private FlowListRequest pendingRequest = null;
    /**
     * Kept from onCreateView so the adapter's getView can inflate rows; getView needs onCreateView
     * to have run first.
     */
    private LayoutInflater inflater = null;
    private RelativeLayout emptyHint = null;
    private String flowAppId;
    private ApplicationConfigItem appConfigItem;
    private String listType;

    @Override
    public void setupData(GroupsBaseActivity activity, Object data, int position, TabPagerAdapter tabPagerAdapter) {
        Bundle args = getArguments();
        // Fragment arguments must be set before this runs; flowAppId feeds the config lookup,
        // every FlowListRequest and every detail open.
        flowAppId = args.getString("INTENT_EXCEL_APP_ID");
        // The lookup result may be null, which needsSign treats the same as a type that needs
        // signing.
        appConfigItem = AppConfigs.findAppConfigItem(flowAppId);
        listType = args.getString("INTENT_EXCEL_LIST_TYPE");
        super.bindActivity(activity, position, tabPagerAdapter);
    }

    @Override
    public void refreshData(boolean isVisibleToUser) {
        // Starts loading only on first show: it skips when data is already there or a request is
        // running, so returning to the tab does not fetch again; listView must already exist, so
        // onCreateView has to run before this.
        if (items == null && pendingRequest == null) {
            listView.startRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_flow_list_page_promition, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);
        listView = (PullToRefreshListView) view.findViewById(R.id.promotion_list);
        loadMoreController = new LoadMoreController2(activity, listView, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next page number comes from how many entries are held, at 20 per page: 40
                // entries gives 40/20+1 = 3, and 45 entries gives 2+1 = 3.
                loadPage((items.size() / 20) + 1);
            }
        });

        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always reloads from page 1, which makes loadPage clear, refill and
                // re-sort the list.
                loadPage(1);
            }
        });

        adapter = new PromotionAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Reads the fragment's items field on every call rather than keeping its own copy, so any
     * change to items must be followed by notifyDataSetChanged.
     */
    public class PromotionAdapter extends KeyValueAdapter {


        public class ViewHolder {
            ImageView icon;
            TextView title;
            TextView date;
            TextView status;
            RelativeLayout flipper;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listarray_flow_list_promotion, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.flow_list_update_icon);
                holder.title = (TextView) convertView.findViewById(R.id.flow_list_promotion_title);
                holder.date = (TextView) convertView.findViewById(R.id.flow_list_promotion_date);
                holder.status = (TextView) convertView.findViewById(R.id.flow_list_promotion_status);
                holder.flipper = (RelativeLayout) convertView.findViewById(R.id.flipper_root);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // content is null only while items is null, and then the row keeps whatever text it
            // had.
            final ExcelAppModuleContent content = (ExcelAppModuleContent) getItem(position);
            if (content != null) {
                holder.icon.setImageResource(R.drawable.icon_contacts_task_remind);
                holder.title.setText(content.getTitle());
                holder.status.setVisibility(View.GONE);
                // The flow type is compared with fixed strings and called with equals, so every
                // entry must carry a non-null type; any type not listed falls to fillDefault.
                if (content.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
                    fillFawen(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")) {
                    fillShouwen(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")) {
                    fillBaogao(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
                    fillCaigou(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
                    fillWenjian(holder, content);
                } else {
                    fillDefault(holder, content);
                }
            }
            // The listener is set again on every bind, replacing the one from the recycled row, so
            // a tap always opens the entry now shown at this position.
            holder.flipper.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openCustomFlowDetail(activity, flowAppId, content.getId());
                }
            });

            return convertView;
        }

        /**
         * Builds "nickname time · subtype · status" and shows the icon only when need2sign is the
         * string "true". For status "1", "2", "7", "10" or "4" a fixed label is appended; for any
         * other status the current approver step's title and its user names in parentheses are
         * appended, or nothing if findCurBlock returns null.
         */
        private void fillFawen(ViewHolder holder, final ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(content.getNickname() + " ");
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            userInfo.append(" · ");

            // The subtype is looked up by the key item_378 for this flow type; if it is absent,
            // the text ends with the " · " added just above and nothing after it.
            ShenpiCustomItemContent subtype = content.findSubBlockBySubItemId("item_378");

            if (subtype != null) {
                userInfo.append(subtype.getValue().getValue_name());
            }
            if (content.getStatus().equals("1")) {
                userInfo.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                userInfo.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                userInfo.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                userInfo.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                userInfo.append(" · 已终止");
            } else {
                ExcelAppApproverItem block = content.findCurBlock();
                if (block != null) {
                    userInfo.append(" · " + block.getTitle());
                    userInfo.append("(" + UiUtils.getUserNames(block.getExcel_user_ids()) + ")");
                }
            }
            holder.date.setText(userInfo.toString());
        }

        /**
         * Unlike the other fillers this one ignores status and need2sign: the read-confirm flag
         * alone picks the confirmed or unconfirmed label, and the icon is shown while the entry is
         * still unconfirmed.
         */
        private void fillShouwen(ViewHolder holder, final ExcelAppModuleContent content) {
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            userInfo.append(" · 签发："+content.getNickname());
            if (content.isReadConfirm()) {
                userInfo.append(" · 已确认");
            } else {
                userInfo.append(" · 未确认");
            }

            if (!content.isReadConfirm()) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }

            holder.date.setText(userInfo.toString());
        }

        /**
         * Same status handling as fillFawen, but with no subtype, so no separator follows the time
         * unless a status label or approver step is appended.
         */
        private void fillBaogao(ViewHolder holder, final ExcelAppModuleContent content) {
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(content.getNickname() + " ");
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            if (content.getStatus().equals("1")) {
                userInfo.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                userInfo.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                userInfo.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                userInfo.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                userInfo.append(" · 已终止");
            } else {
                ExcelAppApproverItem block = content.findCurBlock();
                if (block != null) {
                    userInfo.append(" · " + block.getTitle());
                    userInfo.append("(" + UiUtils.getUserNames(block.getExcel_user_ids()) + ")");
                }
            }
            if (content.getNeed2sign().equals("true")) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }

            holder.date.setText(userInfo.toString());
        }


        /**
         * Same layout as fillFawen, with the subtype read from the key item_440.
         */
        private void fillCaigou(ViewHolder holder, final ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(content.getNickname() + " ");
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            userInfo.append(" · ");

            ShenpiCustomItemContent subtype = content.findSubBlockBySubItemId("item_440");

            if (subtype != null) {
                userInfo.append(subtype.getValue().getValue_name());
            }

            if (content.getStatus().equals("1")) {
                userInfo.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                userInfo.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                userInfo.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                userInfo.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                userInfo.append(" · 已终止");
            } else {
                ExcelAppApproverItem block = content.findCurBlock();
                if (block != null) {
                    userInfo.append(" · " + block.getTitle());
                    userInfo.append("(" + UiUtils.getUserNames(block.getExcel_user_ids()) + ")");
                }
            }

            holder.date.setText(userInfo.toString());
        }

        /**
         * Same layout as fillFawen, with the subtype read from the key item_464.
         */
        private void fillWenjian(ViewHolder holder, final ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(content.getNickname() + " ");
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            userInfo.append(" · ");

            ShenpiCustomItemContent subtype = content.findSubBlockBySubItemId("item_464");

            if (subtype != null) {
                userInfo.append(subtype.getValue().getValue_name());
            }

            if (content.getStatus().equals("1")) {
                userInfo.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                userInfo.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                userInfo.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                userInfo.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                userInfo.append(" · 已终止");
            } else {
                ExcelAppApproverItem block = content.findCurBlock();
                if (block != null) {
                    userInfo.append(" · " + block.getTitle());
                    userInfo.append("(" + UiUtils.getUserNames(block.getExcel_user_ids()) + ")");
                }
            }
            holder.date.setText(userInfo.toString());
        }

        /**
         * Same text as fillBaogao; the icon's final visibility is decided by the need2sign check
         * that follows.
         */
        private void fillDefault(ViewHolder holder, final ExcelAppModuleContent content) {
            holder.icon.setVisibility(View.INVISIBLE);
            if (content.getNeed2sign().equals("true")) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            StringBuilder userInfo = new StringBuilder();
            userInfo.append(content.getNickname() + " ");
            userInfo.append(UiUtils.formatListTime(content.getCreated()));
            if (content.getStatus().equals("1")) {
                userInfo.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                userInfo.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                userInfo.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                userInfo.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                userInfo.append(" · 已终止");
            } else {
                ExcelAppApproverItem block = content.findCurBlock();
                if (block != null) {
                    userInfo.append(" · " + block.getTitle());
                    userInfo.append("(" + UiUtils.getUserNames(block.getExcel_user_ids()) + ")");
                }
            }
            holder.date.setText(userInfo.toString());
        }

    }


    /**
     * Returns false only when the app config is known and its flow type is FLOW_APP_TYPE_SHOUWEN;
     * a missing config counts as true.
     */
    private boolean needsSign() {
        if (appConfigItem == null)
            return true;
        if (appConfigItem.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN"))
            return false;
        return true;
    }

    /**
     * 需要签收的公文列表中的未签收的item
     */
    private int countNeedSign(ArrayList<ExcelAppModuleContent> items) {
        // Counts entries whose need2sign is "true", and returns 0 for a null list or when
        // needsSign is false; for example, 3 entries with 2 flagged in a non-SHOUWEN app give 2.
        int count = 0;
        if (items != null) {
            for (ExcelAppModuleContent item : items) {
                if (needsSign()) {
                    if (item.getNeed2sign().equals("true")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public void loadPage(int page) {
        final int p = page;

        // Cancelling the running request before a new one starts lets only the newest page's
        // response reach items.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        if (pendingRequest == null) {
            // The page size of 20 must match the 20 used in the footer's page math and in the
            // short-page check below.
            pendingRequest = new FlowListRequest(flowAppId, listType, page, 20);
            pendingRequest.setListener(new RequestListener() {
                @Override
                public void onResult(BaseContent content) {
                    // Cleared first, so refreshData and the next loadPage see nothing in flight,
                    // whether the result succeeded or not.
                    pendingRequest = null;

                    // Only a page-1 load comes from the pull gesture, so only it ends the pull
                    // animation, on failure as well as success.
                    if (p == 1) {
                        listView.onRefreshComplete();
                    }

                    CustomFlowListContent postResult = (CustomFlowListContent) content;

                    if (UiUtils.checkResult(postResult, activity, false) && postResult.getData() != null) {
                        if (items == null) {
                            items = new ArrayList<ExcelAppModuleContent>();
                        }
                        // Page 1 replaces all content and scrolls back to the top.
                        if (p == 1) {
                            items.clear();
                            listView.setSelection(0);
                        }
                        items.addAll(postResult.getData());

                        if (p == 1) {
                            // Only a fresh page 1 is sorted, by ExcelAppModuleContent's natural
                            // ordering; later pages are appended in the order received.
                            Collections.sort(items);
                        }

                        // A page shorter than 20 is taken as the last one: 13 entries gives
                        // showNoMore, while exactly 20 gives showLoadMore, and the next fetch then
                        // decides.
                        if (postResult.getData().size() < 20) {
                            loadMoreController.showNoMore();
                        } else {
                            loadMoreController.showLoadMore();
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // When a later page fails or returns no data, the footer goes back to its
                        // load-more state so the user can tap again; a failed page 1 leaves the
                        // list as it was.
                        if (p > 1) {
                            loadMoreController.showLoadMore();
                        }
                    }

                }

                @Override
                public void onStart() {
                    // Page 1 already shows the pull header, so the footer's loading state is used
                    // only for later pages.
                    if (p > 1) {
                        loadMoreController.showLoading();
                    }
                }
            });
            pendingRequest.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows from the current items when the fragment comes back; the
        // adapter exists because onCreateView runs before onResume.
        adapter.notifyDataSetChanged();
    }

    public void refreshList() {
        listView.startRefresh();
    }

    @Override
    public void reset() {
        // Resetting reloads the list from its first page through refreshList.
        refreshList();
    }
}
