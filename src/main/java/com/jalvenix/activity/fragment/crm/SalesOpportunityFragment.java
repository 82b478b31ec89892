/*
 * Lists one status's opportunities, chosen by the data given to setupData, under a filter bar, in
 * pages of 20 loaded by OpportunityListTask. All loads go through loadPage: page 1 replaces the
 * list and later pages append to it. The first load comes from refreshData on first showing, or
 * from reload. A filter change, a pull, or the load-more footer triggers the later loads. Results
 * from the filter's pickers pass through onActivityResult to the filter view.
 */
package com.jalvenix.activity.fragment.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.ikan.utility.PullToRefreshListView;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.OpportunityListAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SalesFilterContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.SalesOpportunityFilterView;
import com.jalvenix.request.OpportunityListTask;
import com.jalvenix.request.RequestListener;

import java.util.ArrayList;

/**
 * One status page of the opportunities (进行中, 已完成 or 已流失): the filter bar on top, then the
 * opportunities that match it, 20 a page.
 */
public class SalesOpportunityFragment extends SmartCoverBaseFragment {

	/**
	 * These strings are sent to the server as the status and also pick the filter bar's mode
	 * below.
	 */
	public static final String STATUS_ONGOING = "进行中";
	public static final String STATUS_DONE = "已完成";
	public static final String STATUS_LOST = "已流失";

	private String status = STATUS_ONGOING;
	/**
	 * Null sends an empty string; otherwise the filter goes to the server as JSON.
	 */
	private SalesFilterContent filter = null;
	private final ArrayList<SalesOpportunityContent> opportunities = new ArrayList<SalesOpportunityContent>();

	private SalesOpportunityFilterView filterView;
	private PullToRefreshListView listView;
	private EmptyListHintView emptyHint;
	private OpportunityListAdapter adapter;
	private LoadMoreController2 loadMore;
	private OpportunityListTask listTask;
	/**
	 * Set on the first load, so refreshData loads only once and a reload without force waits until
	 * then.
	 */
	private boolean loaded = false;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter pageState) {
		bindActivity(activity, pageIndex, pageState);
		if (data != null) {
			status = data.toString();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crm_sales_opportunity, container, false);
		filterView = (SalesOpportunityFilterView) view.findViewById(R.id.sales_opportunity_filter);
		filterView.init(activity, new SalesOpportunityFilterView.OnFilterChangedListener() {
			@Override
			public void onFilterChanged(SalesFilterContent changed) {
				// A filter change forces a reload even if this page has not been shown yet.
				filter = changed;
				reload(true);
			}
		});
		// Ongoing maps to mode 1 and done to 2; any other status, lost included, maps to 3.
		filterView.setup(status.equals(STATUS_ONGOING) ? 1 : status.equals(STATUS_DONE) ? 2 : 3);
		emptyHint = (EmptyListHintView) view.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) view.findViewById(R.id.sales_opportunity_list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPage(1);
			}
		});
		adapter = new OpportunityListAdapter(activity);
		loadMore = new LoadMoreController2(activity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer shows only after a full page, so the count is a multiple of 20: 40
				// loaded asks for page 3.
				loadPage(opportunities.size() / 20 + 1);
			}
		});
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void refreshData(boolean isFromCreate) {
		if (!loaded && listView != null) {
			loaded = true;
			loadPage(1);
		}
	}

	/** Loads the first page again (after a create or an edit; force also when not shown yet). */
	public void reload(boolean force) {
		// Nothing happens before the view exists; without force, nothing happens before the first
		// showing either.
		if (listView != null && (force || loaded)) {
			loaded = true;
			loadPage(1);
		}
	}

	private void loadPage(final int page) {
		// While a request runs, next-page requests are dropped, but a page 1 request cancels it
		// and takes its place.
		if (listTask != null) {
			if (page > 1) {
				return;
			}
			listTask.cancel();
		}
		listTask = new OpportunityListTask("", 0, page, status, filter == null ? "" : JSON.toJSONString(filter));
		listTask.setListener(new RequestListener() {
			@Override
			public void onStart() {
				// Only later pages show the footer's loading state.
				if (page > 1) {
					loadMore.showLoading();
				}
			}

			@Override
			public void onResult(BaseContent result) {
				listTask = null;
				// The pull spinner stops on every result, failed or not.
				listView.onRefreshComplete();
				// On failure the list is kept and the load-more button comes back so the user can
				// retry.
				if (!isAdded() || !UiUtils.checkResult(result, activity, false)) {
					loadMore.showLoadMore();
					return;
				}
				SalesOpportunityListContent list = (SalesOpportunityListContent) result;
				// Page 1 starts over, so a new filter or a pull replaces the old rows.
				if (page == 1) {
					opportunities.clear();
				}
				opportunities.addAll(list.getData());
				// A full page of 20 may have more behind it; fewer means the last page, so the
				// footer shows that no more remain.
				if (list.getData().size() == 20) {
					loadMore.showLoadMore();
				} else {
					loadMore.showNoMore();
				}
				// The adapter gets the same list object after each load, with all pages so far.
				adapter.setData(opportunities);
				if (opportunities.isEmpty()) {
					emptyHint.showHint();
				} else {
					emptyHint.hideHint();
				}
			}
		});
		listTask.execute();
	}

	/** The filter's pickers (owners, source, company, city) answer here. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go on to the filter view only once it exists, which is after onCreateView.
		super.onActivityResult(requestCode, resultCode, data);
		if (filterView != null) {
			filterView.onActivityResult(requestCode, resultCode, data);
		}
	}
}
