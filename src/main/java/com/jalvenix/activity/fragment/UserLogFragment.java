/*
 * Shows a table with one row per group from WorkLogActivity and three score columns: today,
 * yesterday, and a third date the user picks, which starts as the day before yesterday. Scores are
 * read from logCache, a map from date string to that day's per-group counts. LogLoadTask fills the
 * cache through ApiClient.getGroupUserLogScore. loadData lets only one task run at a time and
 * queues at most one rerun. Results that come back from another screen, under request code 41,
 * patch the cached counts through updateScores and setScore, then redraw the list.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupUserLogScoreListContent;
import com.jalvenix.content.GroupUserLogScoreListContent.GroupUserLogItem;
import com.jalvenix.content.GroupUserLogScoreListContent.GroupUserLogListItem;
import com.jalvenix.content.ScoreListContent.ScoreItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.DatePickerDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class UserLogFragment extends SmartCoverBaseFragment {

	private LayoutInflater inflater = null;
	private int tabIndex = 0;

	private UserProfile user = null;

	private RelativeLayout rootLayout;
	private LoadingView loadingView;
	private ListView userLogList;
	private ScoreAdapter adapter;

	private LinearLayout nameRoot;
	private LinearLayout scoreRoot1;
	private LinearLayout scoreRoot2;
	private LinearLayout scoreRoot3;

	private TextView timeText1;
	private TextView timeText2;
	private TextView timeText3;
	private TextView timeText3Title;

	/**
	 * The three relative days are computed once, in the default time zone, when the fragment is
	 * built. Header labels and cache keys stay fixed for the fragment's lifetime.
	 */
	private DateTime today = DateTime.today(TimeZone.getDefault());
	private DateTime yesterday = today.plusDays(-1);
	private DateTime dayBeforeYesterday = today.plusDays(-2);

	/**
	 * This drives the third column. The date picker replaces it, and refreshView, getView and the
	 * third column's click handler all read it.
	 */
	private DateTime selectedDate = dayBeforeYesterday;

	// Cache
	private Map<String, GroupUserLogListItem> logCache = new HashMap<String, GroupUserLogScoreListContent.GroupUserLogListItem>();

	@Override
	public void setupData(GroupsBaseActivity activity, Object data,
			int tabIndex, TabPagerAdapter adapter) {
		// bindActivity must run first because loadGroups casts the bound activity to
		// WorkLogActivity.
		super.bindActivity(activity, tabIndex, adapter);
		this.tabIndex = tabIndex;

		loadGroups();
	}

	private ArrayList<GroupInfo> groups = null;

	private void loadGroups() {
		// The adapter reads this list directly. If it is null the list shows no rows.
		groups = ((WorkLogActivity) activity).getGroups();
	}

	@Override
	public void refreshData(boolean forceRefresh) {
		// Passing false may hit the network through loadData when the cache lacks a needed day.
		// Passing true only redraws from the cache.
		if (!forceRefresh) {
			loadData();
		} else {
			refreshView(); // Just refresh view, do not network.
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		View rootView = this.inflater.inflate(R.layout.page_group_log_user_log,
				container, false);

		this.initViews(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		// The profile is refreshed before any load because LogLoadTask sends its id and token.
		this.user = UserSession.getUserProfile();

		// Only the tab currently shown loads data on resume.
		if (activity.getCurrentPageIndex() == tabIndex) {
			activity.markPageRefreshed();
			refreshData(false);
		}

		super.onResume();
	}

	/**
	 * Shifts the current calendar day by dayDelta and formats it with the given pattern. For
	 * example, -1 yields yesterday's label.
	 */
	public static String dateLabel(int dayDelta) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, dayDelta);

		SimpleDateFormat dateFormatter = new SimpleDateFormat("M月d日");

		return dateFormatter.format(date.getTime());
	}

	public void initViews(View rootView) {

		userLogList = (ListView) rootView.findViewById(R.id.user_log_list);

		// The footer is inflated without a parent and added before the adapter is set.
		View footer = activity.getLayoutInflater().inflate(
				R.layout.foot_empty, null);
		userLogList.addFooterView(footer);
		ImageView mImageView = (ImageView) rootView
				.findViewById(R.id.imageView2);
		mImageView.setVisibility(View.GONE);

		this.loadingView = (LoadingView) rootView
				.findViewById(R.id.wait_loading);

		this.rootLayout = (RelativeLayout) rootView
				.findViewById(R.id.user_log_root);

		this.nameRoot = (LinearLayout) rootView
				.findViewById(R.id.log_name_root);
		TextView nameDiv = (TextView) rootView.findViewById(R.id.log_name_text);
		nameDiv.setText("部门");

		this.scoreRoot1 = (LinearLayout) rootView
				.findViewById(R.id.log_score_root_1);
		this.scoreRoot2 = (LinearLayout) rootView
				.findViewById(R.id.log_score_root_2);
		this.scoreRoot3 = (LinearLayout) rootView
				.findViewById(R.id.log_score_root_3);

		this.scoreRoot3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		this.timeText1 = (TextView) rootView
				.findViewById(R.id.log_score_time_1);
		this.timeText2 = (TextView) rootView
				.findViewById(R.id.log_score_time_2);
		this.timeText3 = (TextView) rootView
				.findViewById(R.id.log_score_time_3);
		this.timeText3Title = (TextView) rootView
				.findViewById(R.id.log_score_time_3_tilte);

		// Header columns each take a quarter of the width, matching the row columns that getView
		// sizes the same way.
		this.setColumnWidth(this.nameRoot, 0.25f);
		this.setColumnWidth(this.scoreRoot1, 0.25f);
		this.setColumnWidth(this.scoreRoot2, 0.25f);
		this.setColumnWidth(this.scoreRoot3, 0.25f);

		adapter = new ScoreAdapter();
		this.userLogList.setAdapter(adapter);

		// At this point the third header shows the day before yesterday. Later, refreshView shows
		// selectedDate there instead.
		this.timeText1.setText(today.format("M月D日"));
		this.timeText2.setText(yesterday.format("M月D日"));
		this.timeText3.setText(dayBeforeYesterday.format("M月D日"));
	}

	private void refreshView() {
		this.timeText1.setText(today.format("M月D日"));
		this.timeText2.setText(yesterday.format("M月D日"));
		this.timeText3.setText(selectedDate.format("M月D日"));
		// A title appears over the third column only when the selected date equals one of the
		// three relative days. Any other date hides the title.
		if (selectedDate.isSameDayAs(dayBeforeYesterday)) {
			this.timeText3Title.setVisibility(View.VISIBLE);
			this.timeText3Title.setText("前天");
		} else if (selectedDate.isSameDayAs(yesterday)) {
			this.timeText3Title.setVisibility(View.VISIBLE);
			this.timeText3Title.setText("昨天");
		} else if (selectedDate.isSameDayAs(today)) {
			this.timeText3Title.setVisibility(View.VISIBLE);
			this.timeText3Title.setText("今天");
		} else {
			this.timeText3Title.setVisibility(View.GONE);
		}

		// The adapter is notified after a 500 ms delay, not at once, so rows rebind shortly after
		// the header changes.
		userLogList.postDelayed(new Runnable() {

			@Override
			public void run() {

				UserLogFragment.this.adapter.notifyDataSetChanged();
			}
		}, 500);
	}

	private void showDatePicker() {
		DatePickerDialog dialog = new DatePickerDialog(activity,
				UiUtils.getEarliestDate(), selectedDate, false, new DatePickerDialog.DateSelectListener() {
					@Override
					public void onDateSelected(DateTime date) {
						// Picking the same day does nothing. A new day redraws at once and calls
						// loadData only when that day is not yet cached.
						if (!date.isSameDayAs(selectedDate)) {
							selectedDate = date;
							refreshView();
							GroupUserLogListItem item = getDayItem(selectedDate
									.format("YYYY-MM-DD"));
							if (item == null) {
								loadData();
							}
						}
					}
				});
		dialog.setGravity(Gravity.TOP | Gravity.RIGHT);
		dialog.setOffset(UiUtils.dip2px(129f));
		dialog.show();
	}

	private void setColumnWidth(LinearLayout columnRoot, float rate) {
		LinearLayout.LayoutParams parmas = (LinearLayout.LayoutParams) columnRoot.getLayoutParams();

		// Width is (screen width from UiUtils minus 7) times rate. For example, a width of 1087
		// with rate 0.25 gives 270.
		parmas.width = (int) ((UiUtils.getScreenWidth(activity, 0) - 7) * rate);
		columnRoot.setLayoutParams(parmas);
	}

	public class ScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// There is one row per group, so the row count follows the groups list and not the
			// cache.
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound by position straight from groups, so getItem and getItemId carry no
			// data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated and its column widths are set only once. A recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.listarray_user_log,
						null);

				holder = new ViewHolder();

				holder.nameRoot = (LinearLayout) convertView
						.findViewById(R.id.log_name_root);

				holder.scoreRoot1 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_1);
				holder.scoreRoot2 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_2);
				holder.scoreRoot3 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_3);

				holder.nameText = (TextView) convertView
						.findViewById(R.id.log_name_text);

				holder.scoreText1 = (TextView) convertView
						.findViewById(R.id.log_score_text_1);
				holder.scoreText2 = (TextView) convertView
						.findViewById(R.id.log_score_text_2);
				holder.scoreText3 = (TextView) convertView
						.findViewById(R.id.log_score_text_3);

				setColumnWidth(holder.nameRoot, 0.25f);
				setColumnWidth(holder.scoreRoot1, 0.25f);
				setColumnWidth(holder.scoreRoot2, 0.25f);
				setColumnWidth(holder.scoreRoot3, 0.25f);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The group is final so the click listeners below can capture it.
			final GroupInfo group = groups.get(position);

			holder.nameText.setText(group.getGroup_name());

			// Each column looks up the same group under a different date key. A day that is not
			// cached yields an empty string.
			String score1 = getScore(group.getGroup_id(),
					today.format("YYYY-MM-DD"));
			String score2 = getScore(group.getGroup_id(),
					yesterday.format("YYYY-MM-DD"));
			String score3 = getScore(group.getGroup_id(),
					selectedDate.format("YYYY-MM-DD"));

			// An empty score and "0" both render as 0 in the muted colours. Any other value is
			// shown as given, in the highlight colours.
			if (score1.equals("") || score1.equals("0")) {
				holder.scoreText1.setText("0");
				holder.scoreRoot1.setBackgroundColor(0xFFF4F4F5);

				holder.scoreText1.setTextColor(0xFF727275);
			} else {
				holder.scoreText1.setText(score1);
				holder.scoreRoot1.setBackgroundColor(0xFFFFFFFF);
				holder.scoreText1.setTextColor(0xFFFFCD33);
			}

			if (score2.equals("") || score2.equals("0")) {
				holder.scoreText2.setText("0");
				holder.scoreRoot2.setBackgroundColor(0xFFF4F4F5);
				holder.scoreText2.setTextColor(0xFF727275);
			} else {
				holder.scoreText2.setText(score2);
				holder.scoreRoot2.setBackgroundColor(0xFFFFFFFF);
				holder.scoreText2.setTextColor(0xFFFFCD33);
			}

			if (score3.equals("") || score3.equals("0")) {
				holder.scoreText3.setText("0");
				holder.scoreRoot3.setBackgroundColor(0xFFF4F4F5);
				holder.scoreText3.setTextColor(0xFF727275);
			} else {
				holder.scoreText3.setText(score3);
				holder.scoreRoot3.setBackgroundColor(0xFFFFFFFF);
				holder.scoreText3.setTextColor(0xFFFFCD33);
			}

			// Listeners are reset on every bind because rows are recycled. Each one opens the
			// group's log for its own column's date.
			holder.scoreRoot1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.toGroupUserLog(activity, group.getGroup_id(),
							today);
				}
			});

			holder.scoreRoot2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.toGroupUserLog(activity, group.getGroup_id(),
							yesterday);
				}
			});

			holder.scoreRoot3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectedDate is read when the cell is clicked, not when the row is bound.
					ActivityNavigator.toGroupUserLog(activity, group.getGroup_id(),
							selectedDate);
				}
			});

			return convertView;
		}

		/**
		 * holder控件
		 */
		public class ViewHolder {
			LinearLayout nameRoot;

			LinearLayout scoreRoot1;
			LinearLayout scoreRoot2;
			LinearLayout scoreRoot3;

			TextView nameText;

			TextView scoreText1;
			TextView scoreText2;
			TextView scoreText3;
		}
	}

	// 获取评分
	private String getScore(String groupID, String time) {

		// Returns the first matching group's count for that day. It returns an empty string when
		// the day is not cached, the day's list is null, or the group is absent.
		GroupUserLogListItem item = getDayItem(time);
		if (item == null) {
			return "";
		}

		if (item.getList() == null) {
			return "";
		}

		for (GroupUserLogItem data : item.getList()) {
			if (data.getGroup_id().equals(groupID)) {
				return data.getWr_count();
			}
		}

		return "";
	}

	// 设置评分
	private void setScore(String groupID, String time, String value) {

		// Only days already cached can change. An uncached day or a null list makes the call a
		// no-op.
		GroupUserLogListItem item = getDayItem(time);
		if (item == null || item.getList() == null) {
			return;
		}

		for (GroupUserLogItem data : item.getList()) {
			if (data.getGroup_id().equals(groupID)) {
				data.setWr_count(value);
				return;
			}
		}

		// A group not yet listed for that day is appended with the given count.
		GroupUserLogItem data = new GroupUserLogItem();
		data.setWr_count(value);
		data.setGroup_id(groupID);

		item.getList().add(data);
	}

	private GroupUserLogListItem getDayItem(String day) {

		// Keys are whatever date text the server sends in each item. Lookups build keys with the
		// date4j pattern YYYY-MM-DD, so the two must match exactly for a hit.
		return logCache.get(day);
	}

	// 加载数据------------------------------------
	LogLoadTask loadTask = null;
	/**
	 * Set when loadData is called while a task is in flight. applyResult consumes it to run
	 * loadData once more.
	 */
	private boolean reloadPending = false;

	/**
	 * Only one request runs at a time: a call made while a task is pending is run again once that
	 * task ends, and loadTask is cleared only in applyResult. Today and yesterday must both be
	 * cached before the picked third-column date is fetched on its own.
	 */
	private void loadData() {

		// The full load runs while either today or yesterday is missing. It sends an empty date
		// list and shows the loading overlay, and whatever days come back are cached under their
		// own dates.
		if (getDayItem(today.format("YYYY-MM-DD")) == null
				|| getDayItem(yesterday.format("YYYY-MM-DD")) == null) {
			if (this.loadTask != null) {
				reloadPending = true;
				return;
			}

			ArrayList<String> dates = new ArrayList<String>();

			final LogLoadTask loadTask = new LogLoadTask(dates, true);
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);

			this.loadTask = loadTask;

		} else {
			// With both fixed days cached, only the third column's date may need fetching.
			GroupUserLogListItem item = getDayItem(selectedDate
					.format("YYYY-MM-DD"));

			if (item != null) {
				refreshView();
			} else {
				if (this.loadTask != null) {
					reloadPending = true;
					return;
				}

				ArrayList<String> dates = new ArrayList<String>();
				dates.add(selectedDate.format("YYYY-MM-DD"));

				// The header is redrawn before the fetch so the new date shows while its scores
				// load.
				refreshView();

				// A single-date fetch keeps the table visible, with no progress overlay.
				final LogLoadTask loadTask = new LogLoadTask(dates, false);
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);

				this.loadTask = loadTask;
			}
		}
	}

	public class LogLoadTask extends
			AsyncTask<Void, Void, Void> {

		boolean showProgress = true;
		ArrayList<String> dates;
		String dateQuery;

		GroupUserLogScoreListContent logData;

		/**
		 * Joins the dates with "|" between them. For example, ["a","b"] becomes "a|b", and an
		 * empty list becomes an empty query.
		 */
		LogLoadTask(ArrayList<String> dates, boolean showProgress) {
			this.dates = dates;
			this.showProgress = showProgress;

			StringBuilder dateBuilder = new StringBuilder();

			for (String date : dates) {
				dateBuilder.append(date);
				if (dates.indexOf(date) != dates.size() - 1) {
					dateBuilder.append("|");
				}
			}

			this.dateQuery = dateBuilder.toString();
		}

		protected Void fetchLogs(Void... v) {
			// This runs on a background thread and uses the user set in onResume.
			logData = ApiClient.getGroupUserLogScore(user.getId(),
					user.getToken(), dateQuery);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the table behind the loading view only for the full load.
			if (showProgress) {
				rootLayout.setVisibility(View.INVISIBLE);

				loadingView.setVisibility(View.VISIBLE);
			}
		}

		protected void applyResult(Void v) {
			// Called from onPostExecute on the UI thread. It restores visibility even when the
			// overlay was never shown.
			super.onPostExecute(v);
			rootLayout.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);

			// The cache is filled only when UiUtils.checkResult accepts the response. Each
			// returned day replaces any entry for the same date.
			if (UiUtils.checkResult(logData, activity, false)) {

				for (GroupUserLogListItem item : logData.getData()) {
					logCache.put(item.getDate(), item);
				}

				refreshView();
			}

			// Cleared whether the request succeeded or not, so the next loadData can start a task.
			// Only after that is the queued rerun tried.
			loadTask = null;

			if (reloadPending) {
				reloadPending = false;
				// The rerun checks the cache again, so it may only redraw or fetch the picked
				// date.
				loadData();
			}
		}

		@Override
		protected Void doInBackground(Void... v) {
			return this.fetchLogs(v);
		}

		@Override
		protected void onPostExecute(Void v) {
			this.applyResult(v);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cached days are dropped with the fragment, so a new instance fetches again.
		logCache.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// On an OK result, the extras carry a group id and a list of per-day scores for that
		// group.
		case 41:
			if (resultCode == Activity.RESULT_OK) {

				String createdId = intent
						.getStringExtra("INTENT_GROUP_ID_KEY");
				ArrayList<ScoreItem> scores = intent
						.getParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY");

				updateScores(createdId, scores);
			}
			break;
		default:
			break;
		}
	}

	public void updateScores(String groupID, ArrayList<ScoreItem> scores) {
		// A missing id or score list leaves the cache and the list untouched.
		if (scores == null || groupID == null) {
			return;
		}

		for (ScoreItem item : scores) {

			// Each score's day string is used as the cache key. Days that are not cached are
			// skipped by setScore.
			setScore(groupID, item.getDayis(), item.getScore());
		}

		// 更新值

		adapter.notifyDataSetChanged();
	}
}
