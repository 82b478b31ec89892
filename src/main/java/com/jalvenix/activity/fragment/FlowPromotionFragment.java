/*
 * Shows a paged list of flows fetched with ApiClient.getFlowList using list argument "1", where
 * every title starts with the signed-in user's nickname. Refresh and the footer's load-more both
 * run a PromotionLoadTask, which fetches in the background and merges the page into flowList on
 * the main thread before redrawing PromotionAdapter. A single loadTask field guards against
 * overlapping loads: refresh cancels it, and load-more waits while it is set. Each row also shows
 * an update marker, driven by DataService's update map, and onResume redraws the rows so that
 * marker is current.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.FlowListContent.FlowContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FlowPromotionFragment extends SmartCoverBaseFragment
{

	public static final String	TAG			= "FlowListPromotionFragment";

	private PullToRefreshListView		listView	= null;

	/**
	 * Null until a load succeeds; refreshData treats null as "never loaded", and the adapter
	 * reports zero rows.
	 */
	private ArrayList<FlowContent>	flowList	= null;
	private LoadMoreController2 footer			= null;
	private PromotionAdapter adapter = null;
	/**
	 * The single in-flight load, cleared in onPostExecute; refresh cancels and replaces it.
	 */
	private PromotionLoadTask	loadTask	= null;
	private LayoutInflater inflater = null;
	
	private RelativeLayout emptyView = null;

	@Override
	public void setupData(GroupsBaseActivity Activity, Object paramter, int position, TabPagerAdapter adapter)
	{
		super.bindActivity(Activity, position, adapter);
	}

	@Override
	public void refreshData(boolean refresh)
	{
		// Triggers loading only on the first visit, when no list exists and no task is running.
		if (flowList == null && loadTask == null)
		{
			listView.startRefresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.fragment_flow_list_page_promition, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view)
	{
		
		emptyView = (RelativeLayout) view.findViewById(R.id.empty_hint);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.promotion_list);
		footer = new LoadMoreController2(activity, listView, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (loadTask == null) {
					// Rows divided by the page size of 20, plus one, gives the next page number:
					// 20 rows request page 2.
					loadTask = new PromotionLoadTask((flowList.size() / 20) + 1, 2, false);
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		adapter = new PromotionAdapter();
		listView.setAdapter(adapter);
		
	}
	public void refresh()
	{
		if (loadTask != null)
		{
			// cancel(true) keeps the replaced task's onPostExecute from running, since AsyncTask
			// routes cancelled tasks to onCancelled instead.
			loadTask.cancel(true);
		}
		loadTask = new PromotionLoadTask(1, 1, false);
		loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public class PromotionLoadTask extends AsyncTask<Void, Void, Void>
	{
		private int loadType = 0;
		private int page = 0;
		private FlowListContent result = null;
		/**
		 * prePage is the 1-based page to fetch; type 1 means refresh and type 2 means append.
		 */
		public PromotionLoadTask(int prePage, int type, boolean isFirst)
		{
			page = prePage;
			loadType = type;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a background thread; the result is only read back in onPostExecute on the
			// main thread.
			result = ApiClient.getFlowList(activity.currentUser.getId(), activity.currentUser.getToken(),"1",page);
			return null;
		}

		protected void onPostExecute(Void re)
		{
			super.onPostExecute(re);
			
			// Released first, so that even a failed load does not block later refreshes or footer
			// clicks.
			loadTask = null;
			
			if (loadType == 1)
			{
				listView.onRefreshComplete();
			}
			
			if (UiUtils.checkResult(result, activity,false))
			{
				if (flowList == null)
				{
					flowList = new ArrayList<FlowListContent.FlowContent>();
				}
				
				// Replacing happens only after checkResult passes, so a failed refresh leaves the
				// old rows in place.
				if (loadType == 1)
				{
					flowList.clear();
				}
				
				if (result.getData() != null)
				{
					flowList.addAll(result.getData());
					// a full page of 20 means more may follow
					if (result.getData().size() == 20) {
						footer.showLoadMore();
					}else {
						footer.showNoMore();
					}
					
				}


				adapter.notifyDataSetChanged();
				
			}
			else
			{
				// A failed load-more restores the "load more" footer for a retry, while a failed
				// refresh shows "no more".
				if (loadType == 2)
				{
					footer.showLoadMore();
				}
				else
				{
					footer.showNoMore();
				}
			}

		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (loadType == 2)
			{
				footer.showLoading();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebinds the visible rows so update markers for flows opened elsewhere reflect the update
		// map's current contents.
		adapter.notifyDataSetChanged();
	};
	
	public class PromotionAdapter extends KeyValueAdapter
	{
		@Override
		public int getCount()
		{
			return flowList == null ? 0 : flowList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return flowList == null ? null : flowList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PromotionViewHolder holder = null;
			
			if (convertView == null)
			{
				holder = new PromotionViewHolder();
				
				convertView = inflater.inflate(R.layout.listarray_flow_list_promotion, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.flow_list_update_icon);
				holder.title = (TextView)convertView.findViewById(R.id.flow_list_promotion_title);
				holder.date = (TextView)convertView.findViewById(R.id.flow_list_promotion_date);
				holder.status = (TextView)convertView.findViewById(R.id.flow_list_promotion_status);
				holder.flipperRoot = (RelativeLayout)convertView.findViewById(R.id.flipper_root);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PromotionViewHolder) convertView.getTag();
			}
			
			final FlowContent flow = (FlowContent) getItem(position);
			
			holder.status.setTextColor(Color.BLACK);
			holder.date.setText(UiUtils.formatTime(flow.getFlow_stime()));
			
			// Type "7" uses "nickname[title]", type "8" uses the flow's tname field, and other
			// types use UiUtils.getFlowTypeName.
			if (flow.getFlow_type().equals("7")) {
				holder.title.setText(activity.currentUser.getNickname()  + "[" + flow.getFlow_title() + "]");
			}else if (flow.getFlow_type().equals("8")) {
				holder.title.setText(activity.currentUser.getNickname() + "的" + flow.getFlow_tname() + "申请");
			}
			else {
				holder.title.setText(activity.currentUser.getNickname() + "的" + UiUtils.getFlowTypeName(flow.getFlow_type()) + "申请");
			}
			
			// Recycled rows keep their last text color, so black is restored before the status
			// branch may switch it to red or grey.
			holder.status.setTextColor(Color.BLACK);
			if (flow.getFlow_status().equals("1")) {
				holder.status.setText("通过");
			}else if (flow.getFlow_status().equals("2")) {
				holder.status.setText("驳回");
			}else if (flow.getFlow_status().equals("5")) {
				holder.status.setText("撤回");
			}else {
				// Pending flows show who must act next: red text when the approver's id equals the
				// signed-in user's id, grey with the approver's nickname otherwise, and plain
				// waiting text if the approver is unknown.
				GroupUser uid = DataService.getInstance().getGroupUser(flow.getCur_apr_uid());
				if (uid != null) {
					if (uid.getUser_id().equals(activity.currentUser.getId()))
					{
						holder.status.setTextColor(0xFFF24F53);
						holder.status.setText("等待你审批");
					}
					else
					{
					
						holder.status.setText("等待" + uid.getNickname() + "审批");
						holder.status.setTextColor(0xFFAAAAAA);
					}
				}else {
					holder.status.setText("等待审批");
				}
			
				
			}
			
			// show the update marker for flows that have unseen changes
			if (DataService.getInstance().getUpdateMap().containsKey("flow_" + flow.getFlow_id()))
			{
				holder.icon.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
				// shift between flows with and without updates.
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			// Set on every bind with the captured final flow, so a reused row opens its current
			// flow.
			holder.flipperRoot.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.openFlowDetail(activity, flow.getFlow_id());
				}
			});
			
			return convertView;
		}
		
		public class PromotionViewHolder
		{
			ImageView icon;
			TextView title;
			TextView date;
			TextView status;
			RelativeLayout flipperRoot;
		}
		
	}
}
