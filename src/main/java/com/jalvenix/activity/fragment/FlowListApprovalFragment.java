/*
 * Lists approval flows in a pull-to-refresh list, fetched 20 per page from ApiClient.getFlowList,
 * and reports to FlowListActivity how many of them wait on the current user. A pull calls
 * reloadFlows, which cancels any running FlowApprovalLoadTask and starts page 1. The load-more
 * footer appends the next page, but only when no task is running. Each finished task updates the
 * shared flows list, the approval count and FlowApprovalAdapter, which draws every flow with its
 * submitter, title and status and opens the flow's detail on tap.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.FlowListContent.FlowContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.ikan.utility.PullToRefreshListView.OnRefreshListener;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FlowListApprovalFragment extends SmartCoverBaseFragment {

	public static final String FRAGMENT_NAME = "FlowListApprovalFragment";
	private PullToRefreshListView listView = null;
	/**
	 * Null until the first successful load; refreshData relies on that to start the first refresh
	 * automatically.
	 */
	private ArrayList<FlowContent> flows = null;
	private FlowApprovalAdapter adapter = null;
	private LoadMoreController2 pageLoader = null;
	private FlowApprovalLoadTask loadTask = null;
	private LayoutInflater inflater = null;
	private RelativeLayout emptyHint = null;

	@Override
	public void setupData(GroupsBaseActivity activity, Object extra,
			int index, TabPagerAdapter adapter) {
		super.bindActivity(activity, index, adapter);

	}

	public FlowListApprovalFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = this.inflater.inflate(
				R.layout.fragment_flow_list_page_approval, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {

		emptyHint = (RelativeLayout) rootView.findViewById(R.id.empty_hint);

		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.approval_list);
		pageLoader = new LoadMoreController2(activity, listView,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loadTask == null) {
							loadTask = new FlowApprovalLoadTask(
									flows.size() / 20 + 1, 2, false);
							loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}

				});

		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadFlows();
			}
		});

		adapter = new FlowApprovalAdapter();
		listView.setAdapter(adapter);
	}

	public void reloadFlows() {
		// Unlike the load-more path, a refresh replaces any running task; a cancelled AsyncTask
		// gets onCancelled instead of onPostExecute, so its result never reaches flows.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new FlowApprovalLoadTask(1, 1, false);
		loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public void updateApprovalCount() {
		// Counts flows whose current approver id equals the current user's id; with no list loaded
		// the activity is told 0.
		int count = 0;
		if (flows != null) {
			for (FlowContent flow : flows) {
				String uid = flow.getCur_apr_uid();
				if (uid.equals(GroupsBaseActivity.currentUser.getId())) {
					++count;
				}
			}
		}
		((FlowListActivity) activity).updateApprovalCount(count);
	}

	@Override
	public void refreshData(boolean newMessage) {
		// Only the first display, with nothing loaded and no task running, starts a refresh.
		if (flows == null && loadTask == null) {
			listView.startRefresh();
		}
	}

	/**
	 * Fetches one page off the UI thread; mode 1 replaces flows and ends the pull animation, mode
	 * 2 appends and drives the footer.
	 */
	public class FlowApprovalLoadTask extends AsyncTask<Void, Void, Void> {
		private int page;
		private int mode; // 1 = refresh, 2 = load more
		private FlowListContent result;

		public FlowApprovalLoadTask(int page, int mode, boolean showProgress) {
			this.page = page;
			this.mode = mode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.getFlowList(GroupsBaseActivity.currentUser.getId(),
					GroupsBaseActivity.currentUser.getToken(), "2", page);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mode == 2) {
				pageLoader.showLoading();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the result check, so later loads can start whether or not this one
			// succeeded.
			loadTask = null;
			if (mode == 1) {
				listView.onRefreshComplete();
			}
			if (UiUtils.checkResult(this.result, activity, false)) {
				if (flows == null) {
					flows = new ArrayList<FlowListContent.FlowContent>();
				}
				if (mode == 1) {
					flows.clear();
				}
				if (this.result.getData() != null) {
					flows.addAll(this.result.getData());
					// Exactly 20 items means another page may exist, so the footer stays.
					if (this.result.getData().size() == 20) {
						pageLoader.showLoadMore();
					} else {
						pageLoader.hideLoadMore();
					}

				}
				// Recomputed from the whole list after each successful load, so the count covers
				// every loaded page.
				updateApprovalCount();
				adapter.notifyDataSetChanged();
			} else {
				// A failed load-more keeps the footer for a retry; a failed refresh hides it.
				if (mode == 2) {
					pageLoader.showLoadMore();
				} else {
					pageLoader.hideLoadMore();
				}
			}
		}
	}

	public class FlowApprovalAdapter extends KeyValueAdapter {

		@Override
		public int getCount() {
			return flows == null ? 0 : flows.size();
		}

		@Override
		public Object getItem(int position) {
			return flows == null ? null : flows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FlowApprovalHolder holder;
			if (convertView == null) {
				holder = new FlowApprovalHolder();
				convertView = inflater.inflate(
						R.layout.listarray_flow_list_approval, null);
				holder.avatar = (CircleAvatar) convertView
						.findViewById(R.id.flow_list_approval_user_avatar);
				holder.title = (TextView) convertView
						.findViewById(R.id.flow_list_approval_title);
				holder.date = (TextView) convertView
						.findViewById(R.id.flow_list_approval_date);
				holder.status = (TextView) convertView
						.findViewById(R.id.flow_list_approval_status);
				holder.flipperRoot = (RelativeLayout) convertView
						.findViewById(R.id.flipper_root);
				convertView.setTag(holder);
			} else {
				holder = (FlowApprovalHolder) convertView.getTag();
			}

			final FlowContent flow = (FlowContent) getItem(position);
			holder.date.setText(UiUtils.formatDate(flow.getFlow_stime()));
			GroupUser user = DataService.getInstance().getGroupUser(flow.getFlow_uid());

			if (flow.getFlow_nickname().equals("")) {
			}
			// Default label for a submitter not found in DataService is the flow's stored nickname
			// plus a fixed suffix; a found user replaces it with their current nickname and
			// avatar, while a missing one gets a null avatar URL.
			String nickname = flow.getFlow_nickname() + "(已离职)";
			if (user != null) {
				ImageLoader.getInstance().displayAvatar(user.getAvatar(),
						holder.avatar, ImageOptions.getAvatarOptions(), activity.imageLoadingListener);
				nickname = user.getNickname();
			} else {
				ImageLoader.getInstance().displayAvatar(null,
						holder.avatar, ImageOptions.getAvatarOptions(), activity.imageLoadingListener);
			}

			// Type 7 shows the title in brackets, type 8 uses the flow's own title, and any other
			// type takes its name from UiUtils.getFlowTypeName.
			if (flow.getFlow_type().equals("7")) {
				holder.title.setText(nickname + "[" + flow.getFlow_title() + "]");
			} else if (flow.getFlow_type().equals("8")) {
				holder.title
						.setText(nickname + "的" + flow.getFlow_title() + "申请");
			} else {
				holder.title.setText(nickname + "的"
						+ UiUtils.getFlowTypeName(flow.getFlow_type()) + "申请");
			}

			// Reset to black on every bind, because a recycled row may still carry the red or grey
			// of a pending status.
			holder.status.setTextColor(Color.BLACK);
			// Statuses 1, 2 and 5 get fixed labels; any other status counts as pending and names
			// the current approver.
			if (flow.getFlow_status().equals("1")) {
				holder.status.setText("通过");
			} else if (flow.getFlow_status().equals("2")) {
				holder.status.setText("驳回");
			} else if (flow.getFlow_status().equals("5")) {
				holder.status.setText("撤回");

			} else {
				GroupUser approveUser = DataService.getInstance().getGroupUser(
						flow.getCur_apr_uid());
				// Red text when the approver is the current user, grey when it is someone else; an
				// approver missing from DataService gets a generic label in the default black.
				if (approveUser != null) {
					if (approveUser.getUser_id().equals(GroupsBaseActivity.currentUser.getId())) {
						holder.status.setTextColor(0xFFF24F53);
						holder.status.setText("等待你审批");
					} else {
						String approver = "等待" + approveUser.getNickname()
								+ "审批";
						holder.status.setText(approver);
						holder.status.setTextColor(0xFFaaaaaa);
					}
				} else {
					holder.status.setText("等待审批");
				}
			}

			// Rebound on every bind so that a recycled row opens the flow it now shows.
			holder.flipperRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.openFlowDetail(activity, flow.getFlow_id());
				}
			});
			return convertView;
		}

		public class FlowApprovalHolder {
			CircleAvatar avatar;
			TextView title;
			TextView date;
			TextView status;
			RelativeLayout flipperRoot;
		}

	}
}
