/*
 * Shows a paged list of flows for the signed-in user, fetched with ApiClient.getFlowList using
 * list argument "3", in a pull-to-refresh list whose footer loads further pages. initViews wires
 * the footer and the refresh listener, and both start an ApprovalLoadTask that fetches off the
 * main thread and then, on the main thread, merges the page into flowList, updates the footer and
 * tells ApprovalAdapter to redraw. flowList and loadTask are shared by the task, the adapter and
 * both listeners. onCreateView must run before refreshData, because refreshData uses listView,
 * which initViews sets.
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
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FlowApprovalFragment extends SmartCoverBaseFragment
{

	public static final String	TAG			= "FlowListApprovalFragment";

	private PullToRefreshListView		listView	= null;
	/**
	 * Stays null until the first successful load, so null means "never loaded" to refreshData, and
	 * the adapter treats it as an empty list.
	 */
	private ArrayList<FlowContent>	flowList	= null;
	private LoadMoreController2 footer			= null;
	private ApprovalAdapter adapter = null;
	/**
	 * Non-null only while a load is running: footer clicks are ignored while it is set, refresh()
	 * cancels and replaces it, and onPostExecute clears it.
	 */
	private ApprovalLoadTask	loadTask	= null;
	/**
	 * Kept from onCreateView because the adapter inflates its rows with it.
	 */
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
		// Starts the first load only when nothing has loaded and nothing is in flight, so
		// switching back to this tab does not reload.
		if (flowList == null && loadTask == null)
		{
			listView.startRefresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.fragment_flow_list_page_approval, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view)
	{
		
		emptyView = (RelativeLayout) view.findViewById(R.id.empty_hint);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.approval_list);
		footer = new LoadMoreController2(activity, listView, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (loadTask == null) {
					// The next page number comes from the row count at 20 rows per page, for
					// example 40 rows gives 40 / 20 + 1 = 3; type 2 appends rather than replaces.
					loadTask = new ApprovalLoadTask((flowList.size() / 20) + 1, 2, false);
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
		
		adapter = new ApprovalAdapter();
		listView.setAdapter(adapter);
		
	}
	public void refresh()
	{
		if (loadTask != null)
		{
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an older page
			// can't land on top of the fresh first page.
			loadTask.cancel(true);
		}
		loadTask = new ApprovalLoadTask(1, 1, false);
		loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	
	/**
	 * loadType 1 replaces the list with page 1 and ends the pull animation; loadType 2 appends a
	 * page and drives the footer's loading state.
	 */
	public class ApprovalLoadTask extends AsyncTask<Void, Void, Void>
	{
		private int loadType = 0;
		private int page = 0;
		private FlowListContent result = null;
		public ApprovalLoadTask(int prePage, int type, boolean isFirst)
		{
			page = prePage;
			loadType = type;
		}

		@Override
		protected Void doInBackground(Void... params)
		{	
			result = ApiClient.getFlowList(activity.currentUser.getId(), activity.currentUser.getToken(),"3",page);
			return null;
		}

		protected void onPostExecute(Void re)
		{
			super.onPostExecute(re);
			
			// Cleared before the result is checked, so a failed run still lets the next footer
			// click or refresh start.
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
				
				if (loadType == 1)
				{
					// The list is cleared only after a successful result, so a failed refresh
					// keeps the rows already shown.
					flowList.clear();
				}
				
				if (result.getData() != null)
				{
					flowList.addAll(result.getData());
					// a full page of 20 means more may follow
					if (result.getData().size() == 20) {
						footer.showLoadMore();
					}else{
						footer.showNoMore();
					}
					
				}


				adapter.notifyDataSetChanged();
				
			}
			else
			{
				// A failed page load puts the footer back to "load more" so the user can retry; a
				// failed refresh shows "no more" instead.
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
	
	public class ApprovalAdapter extends KeyValueAdapter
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
			ApprovalViewHolder holder = null;
			
			if (convertView == null)
			{
				holder = new ApprovalViewHolder();
				
				convertView = inflater.inflate(R.layout.listarray_flow_list_approval, null);
				holder.avatar = (CircleAvatar) convertView.findViewById(R.id.flow_list_approval_user_avatar);
				holder.title = (TextView)convertView.findViewById(R.id.flow_list_approval_title);
				holder.date = (TextView)convertView.findViewById(R.id.flow_list_approval_date);
				holder.status = (TextView)convertView.findViewById(R.id.flow_list_approval_status);
				holder.flipperRoot = (RelativeLayout)convertView.findViewById(R.id.flipper_root);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ApprovalViewHolder) convertView.getTag();
			}
			
			// Rows are recycled, so every field below is set again on each bind rather than only
			// when the row is first inflated.
			final FlowContent flow = (FlowContent) getItem(position);
			
			holder.date.setText(UiUtils.formatTime(flow.getFlow_stime()));
			// A null lookup leaves the suffixed nickname from the flow and loads a null avatar
			// URL; a found member replaces the name with their group nickname, dropping the
			// suffix.
			GroupUser user = DataService.getInstance().getGroupUser(flow.getFlow_uid());
			String nickName = flow.getFlow_nickname();
			if (flow.getFlow_nickname().equals("")) {
				
			}
			// users no longer in the group are shown with a "left" marker
			nickName += "(已离职)";
			if (user != null)
			{
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, ImageOptions.getAvatarOptions(), activity.imageLoadListener);
				nickName = user.getNickname();
			}
			else
			{
				ImageLoader.getInstance().displayImage(null, holder.avatar, ImageOptions.getAvatarOptions(), activity.imageLoadListener);
			}
			// Type "7" shows "name[title]", type "8" builds the text from the flow's own title,
			// and any other type takes its display name from UiUtils.getFlowTypeName.
			if (flow.getFlow_type().equals("7")) {
				holder.title.setText(nickName + "[" + flow.getFlow_title() + "]");
			}else if (flow.getFlow_type().equals("8")) {
				holder.title.setText(nickName + "的" + flow.getFlow_title() + "申请");
			}else {
				holder.title.setText(nickName + "的" + UiUtils.getFlowTypeName(flow.getFlow_type()) + "申请");
			}
			
			// Reset first because a recycled row may still carry the red or grey of its previous
			// item.
			holder.status.setTextColor(Color.BLACK);
			if (flow.getFlow_status().equals("1")) {
				holder.status.setText(	"通过");
			}else if (flow.getFlow_status().equals("2")) {
				holder.status.setText(	"驳回");
			}else if (flow.getFlow_status().equals("5")) {
				holder.status.setText(	"撤回");
			}else {
				// For statuses other than "1", "2" and "5", the row names the current approver; it
				// turns red when that approver is the signed-in user and grey for anyone else, and
				// it falls back to plain waiting text when the approver is not found.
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
			
			// Re-attached on every bind, capturing this row's final flow, so a recycled row opens
			// the flow it now shows and not the one it showed before.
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
		
		public class ApprovalViewHolder
		{
			CircleAvatar avatar;
			TextView title;
			TextView date;
			TextView status;
			RelativeLayout flipperRoot;
		}
		
	}
}
