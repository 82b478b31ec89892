/*
 * Shows group members ranked by score for one of five time ranges, which the user picks in a
 * single-choice dialog. Each range is fetched once from ApiClient on a background task and cached
 * in rankData under its index. RankAdapter always renders whichever slot selectedIndex points at.
 * Every path that shows cached data first re-sorts it by score, in the direction set by a static
 * flag that the rank header toggles. The column widths applied in initViews and getView come from
 * setupData.
 */
package com.jalvenix.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AnalyseSortComparator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseGroupUserContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.SingleChoiceDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.Collections;

public class AppraiseRankFragment extends SmartCoverBaseFragment {
	/**
	 * Indexed by the range index and passed as the last argument of the fetch; kept in step with
	 * timeOptions and the rankData slots.
	 */
	private static final String[] sortKeys = {"", "", "", "", ""};
	/**
	 * Labels offered in the time dialog; the tapped position becomes selectedIndex.
	 */
	public static final String [] timeOptions = {"", "", "", "", ""};
	/**
	 * Static, so the direction outlives this fragment and is shared by every instance; true shows
	 * the down icon.
	 */
	private static boolean sortDescending = true;
	
	private LayoutInflater inflater = null; 
	private UserProfile user = null;

	private LoadingView loadingView;
	private ListView rankList;
	private LinearLayout titleRoot;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	private RankAdapter adapter;
	private RankLoadTask loadTask = null;
	
	private LinearLayout titleNameRoot;
	private LinearLayout titleRankRoot;
	private ImageView rankIcon;

	/**
	 * Half of the width UiUtils.getContentWidth returns; for example, 1000 px gives 500. The name
	 * and score columns each get this width, in the header and in every row.
	 */
	private int itemWidth;
	
	/**
	 * One index used for timeOptions, sortKeys and rankData alike.
	 */
	private int selectedIndex = 0;
	/**
	 * One cache slot per time range; null means not loaded yet. The shown code fills slots but
	 * never clears them.
	 */
	private AnalyseGroupUserContent.AnalyseGroupUserWrapper[] rankData = new AnalyseGroupUserContent.AnalyseGroupUserWrapper[5];
	
	private GroupInfoContent.GroupInfo groupInfo = null;
		
	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int position,
			TabPagerAdapter adapter) {
		super.bindActivity(activity, position, adapter);
		
		groupInfo = (GroupInfoContent.GroupInfo)data;
		
		itemWidth = UiUtils.getContentWidth((Context) this.activity, 22)/2;
	}
	
	/**
	 * Assumes the view sits in a LinearLayout, because its layout params are cast to
	 * LinearLayout.LayoutParams.
	 */
	public void applyItemWidth(View root) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)root.getLayoutParams();
		params.width = itemWidth;
		root.setLayoutParams(params);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		user = UserSession.getCurrentUser();
		// Reloads only when the activity has marked this page. The mark is cleared first so the
		// reload happens once.
		if (activity.getRefreshPageIndex() == this.pageIndex) {
			activity.clearRefreshPageIndex();
			
			refreshData(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View root = this.inflater.inflate(R.layout.page_group_appraise_rank, container, false);
		initViews(root);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Cached data is re-sorted and shown at once. With no cache, a load starts only when isRefresh
	 * is false; isRefresh true with an empty slot does nothing.
	 */
	@Override
	public void refreshData(boolean isRefresh) {
		user = UserSession.getCurrentUser();
		if (rankData[selectedIndex] != null) {
			sortRankData(selectedIndex);
			adapter.notifyDataSetChanged();
			// Scrolls back to the top, because the re-sort may have reversed the order.
			rankList.setSelection(0);
			
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortDescending);
		} else if (!isRefresh){
			selectIndex(selectedIndex);
		}
	}
	
	private void updateSortIcon(boolean desc) {
		if (desc) {
			rankIcon.setImageResource(R.drawable.icon_down_white);
		} else {
			rankIcon.setImageResource(R.drawable.icon_up_white);
		} 
	}
	
	private void initViews(View root) {
		titleNameRoot = (LinearLayout)root.findViewById(R.id.title_name_root);
		titleRankRoot = (LinearLayout)root.findViewById(R.id.title_rank_root);
		titleRankRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored until the current range has data. Flipping the static flag also
				// changes how other ranges sort, since each is re-sorted when shown.
				if (rankData[selectedIndex] != null) {
					sortDescending = !sortDescending;
					updateSortIcon(sortDescending);
					sortRankData(selectedIndex);
					adapter.notifyDataSetChanged();
					rankList.setSelection(0);
				}
			}
		});;
		
		loadingView = (LoadingView)root.findViewById(R.id.wait_loading);
		titleRoot = (LinearLayout)root.findViewById(R.id.title_root);
		// Stays hidden until a range's data is displayed.
		titleRoot.setVisibility(View.INVISIBLE);
		rankIcon = (ImageView)root.findViewById(R.id.rank_icon);
		updateSortIcon(sortDescending);
		
		applyItemWidth(titleNameRoot);
		applyItemWidth(titleRankRoot);
		
		selectTimeRoot = (RelativeLayout)root.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTimeDialog();
			}
		});
		selectTimeText = (TextView)root.findViewById(R.id.select_time_text);
		selectTimeText.setText(timeOptions[selectedIndex]);
		
		rankList = (ListView)root.findViewById(R.id.appraise_rank_list);
		adapter = new RankAdapter();
		rankList.setAdapter(adapter);
	}
	
	public void showTimeDialog() {
		SingleChoiceDialog.create(activity, timeOptions, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,	int which) {
				// Choosing the range already shown does nothing, so there is no re-sort or
				// refetch.
				if (selectedIndex != which) {
					selectTimeText.setText(timeOptions[which]);
					selectIndex(which);
				}
			}
		}).show();
	}

	/**
	 * selectedIndex is set first so the adapter reads the new slot. A cached range is shown
	 * immediately; otherwise any running fetch is cancelled and a new one is started for this
	 * index.
	 */
	public void selectIndex(int index) {
		selectedIndex = index;
		if (rankData[index] != null) {
			sortRankData(index);
			adapter.notifyDataSetChanged();
			rankList.setSelection(0);
			
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortDescending);
		} else {
			updateSortIcon(sortDescending);
			
			// 上一个线程可能还没完毕
			if (loadTask != null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task
				// never writes its result into rankData.
				loadTask.cancel(true);
			}
			loadTask = new RankLoadTask(index);
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[0]);
		}
	}
	
	/**
	 * Sorts the cached list in place by score, using the direction the static flag has at call
	 * time. Null or empty item lists are skipped. The slot itself must be non-null.
	 */
	public void sortRankData(int index) {
		if ((rankData[index].getItems() != null) && (rankData[index].getItems().size() > 0)) {
			AnalyseSortComparator comparator = new AnalyseSortComparator(sortDescending,AnalyseSortComparator.SORT_DATA_TYPE.SCORE);
			Collections.sort(rankData[index].getItems(), comparator);
		}
	}
	
	/**
	 * Remembers the index it was started for, so its result lands in that slot even if the user
	 * has switched ranges meanwhile.
	 */
	public class RankLoadTask extends AsyncTask<Void, Void, Void> {

		AnalyseGroupUserContent response;
		private int rankIndex;
		
		RankLoadTask(int rankIndex) {
			this.rankIndex = rankIndex;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and relies on user having been read from UserSession in
			// onResume or refreshData.
			response = ApiClient.getAnalyseGroupUser(user.getId(), user.getToken(), groupInfo.getGroup_id(), "score", sortKeys[rankIndex]);

			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch, hiding the list and header behind the
			// loading view.
			loadingView.setVisibility(View.VISIBLE);
			rankList.setVisibility(View.INVISIBLE);
			titleRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			// Clears the reference so the next selectIndex has nothing left to cancel.
			loadTask = null;
			
			// Only a response that UiUtils.checkResult accepts is cached. Otherwise the slot stays
			// null, and choosing this range again fetches it again.
			if (UiUtils.checkResult(response, activity, false)) {
				rankData[rankIndex] = response.getData();
				sortRankData(rankIndex);
				// The list is refreshed only if this range is still the one selected; otherwise
				// the data waits in its slot.
				if (selectedIndex == rankIndex) {
					adapter.notifyDataSetChanged();
					rankList.setSelection(0);
				}
			}
			super.onPostExecute(result);
		}
	}

	public class RankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reports 0 while the selected slot is empty, so the list shows nothing during a load.
			if (rankData == null || rankData[selectedIndex] == null || rankData[selectedIndex].getItems() == null) {
				return 0;
			}
			return rankData[selectedIndex].getItems().size();
		}

		@Override
		public Object getItem(int position) {
			// Only called for positions below getCount, which means the slot is loaded.
			return rankData[selectedIndex].getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
	        // Rows are recycled. A new row is inflated and its views are looked up once, then
	        // stored in the tag.
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.group_appraise_rank_listarray, null);
	        	
	            holder = new ViewHolder();
	            holder.nameRoot = (LinearLayout)convertView.findViewById(R.id.name_root);
	            holder.rankNumRoot = (LinearLayout)convertView.findViewById(R.id.rank_num_root);
	            
	            // Widths are set only when a row is inflated; recycled rows keep them.
	            applyItemWidth(holder.nameRoot);
	            applyItemWidth(holder.rankNumRoot);
	            
	            holder.nameText = (TextView)convertView.findViewById(R.id.name);
	            holder.scoreText = (TextView)convertView.findViewById(R.id.rank_num);
	            holder.rankIconView = (ImageView)convertView.findViewById(R.id.rank_icon);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
			
			final AnalyseGroupUserContent.AnalyseGroupUserItem item = (AnalyseGroupUserContent.AnalyseGroupUserItem)getItem(position);
			
			// The nickname comes from DataService's local group members. An unknown user gets a
			// blank name rather than a stale one from a recycled row.
			GroupInfoContent.GroupUser groupUser = DataService.getInstance().getGroupUser(groupInfo.getGroup_id(), item.getUser_id());
			if (groupUser != null) {
				holder.nameText.setText(groupUser.getNickname());
			} else {
				holder.nameText.setText("");
			}
			holder.scoreText.setText(item.getScore());
			
			// The listener is replaced on every bind so that a recycled row opens the user it now
			// shows.
			holder.nameRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openGroupUserDetail(activity, item.getUser_id(), groupInfo.getGroup_id());
				}
			});
			
			if (item.getIcon().equals("")) {
				holder.rankIconView.setVisibility(View.INVISIBLE);
			} else {
				holder.rankIconView.setVisibility(View.VISIBLE);
				if (item.getIcon().equals("")) {
					holder.rankIconView.setImageResource(R.drawable.icon_up_gray);
				} else {
					holder.rankIconView.setImageResource(R.drawable.icon_down_gray);
				}
			}
			
			return convertView;
		}
			
		/**
		 * Holds the row's looked-up views so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			LinearLayout nameRoot;
			LinearLayout rankNumRoot;
			TextView nameText;
			TextView scoreText;
			ImageView rankIconView;
		}
	}
}
