/*
 * Lists the sale targets for one role, given as data to setupData, in a pull-to-refresh list.
 * refreshData loads once the first time the page is shown. After that, loads come from a pull or
 * from an explicit refresh call. Each load cancels any unfinished request, asks ApiClient for page
 * 1 with the page's role, and replaces the whole list with the result. TargetAdapter draws the
 * shared targets list, and each row opens its target through ActivityNavigator.
 */
package com.jalvenix.activity.fragment.crm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.ikan.utility.PullToRefreshListView;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetListContent;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

import java.util.ArrayList;

/**
 * One page of the sale targets: those where the user has the role the page was set up with
 * ("owner", "creator" or "follower"), with their progress. A row opens the target.
 */
public class SaleTargetFragment extends SmartCoverBaseFragment {

	/**
	 * Sent to the server as the role filter; a non-null data value replaces it through toString.
	 */
	private String role = "owner";
	private final ArrayList<SaleTargetContent> targets = new ArrayList<SaleTargetContent>();
	private PullToRefreshListView listView;
	private EmptyListHintView emptyHint;
	private TargetAdapter adapter;
	private BaseRequestTask loadTask;
	/**
	 * Set once a load has started, so later showings of the page do not reload on their own.
	 */
	private boolean loaded = false;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter pageState) {
		bindActivity(activity, pageIndex, pageState);
		// Null data keeps the "owner" default.
		if (data != null) {
			role = data.toString();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crm_sale_target, container, false);
		emptyHint = (EmptyListHintView) view.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) view.findViewById(R.id.sale_target_list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		adapter = new TargetAdapter();
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void refreshData(boolean isFromCreate) {
		// Only the first showing loads; refresh covers every later load.
		if (!loaded) {
			refresh();
		}
	}

	/** Loads the targets again (after one was created, changed or deleted). */
	public void refresh() {
		// Without a view or host nothing is loaded and loaded stays false, so the next refreshData
		// still loads.
		if (listView == null || activity == null) {
			return;
		}
		loaded = true;
		// An unfinished earlier request is cancelled before the new one replaces it in loadTask.
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				// Only page 1 is requested, so the list holds whatever the server returns for that
				// page.
				return ApiClient.getSaleTargets(profile.getId(), profile.getToken(), role, 1);
			}
		};
		loadTask.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				// The pull spinner stops before the checks, so it also stops when the request
				// fails.
				loadTask = null;
				listView.onRefreshComplete();
				// A failed result, or a fragment no longer attached, leaves the current list on
				// screen.
				if (!isAdded() || !UiUtils.checkResult(result, activity, false)) {
					return;
				}
				// The list is replaced, not appended to, so a target deleted on the server
				// disappears.
				targets.clear();
				targets.addAll(((SaleTargetListContent) result).getData());
				adapter.notifyDataSetChanged();
				if (targets.isEmpty()) {
					emptyHint.showHint();
				} else {
					emptyHint.hideHint();
				}
			}
		});
		loadTask.execute();
	}

	private class TargetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return targets.size();
		}

		@Override
		public Object getItem(int position) {
			return targets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled in full, including its click listener below, so it never
			// shows or opens a previous target.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_item, null);
			}
			final SaleTargetContent target = targets.get(position);
			((TextView) convertView.findViewById(R.id.sale_target_title)).setText(target.getTitle());
			((TextView) convertView.findViewById(R.id.sale_target_money)).setText(target.getSum_real() + "/" + target.getSum_target());
			((TextView) convertView.findViewById(R.id.sale_target_percent)).setText(target.getPercent() + "%");
			((TextView) convertView.findViewById(R.id.sale_target_date)).setText(target.getDate_start() + " ~ " + target.getDate_end());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openSaleTarget(activity, target.getId());
				}
			});
			return convertView;
		}
	}
}
