/*
 * Fills a list with randomly generated user statuses and draws each one as a grid of icon cells,
 * six columns wide, under a clock text that refreshes itself. onCreate builds the status list
 * first, because the adapter's constructor reads it to index view types. The adapter sizes each
 * row's grid by rounding its item count up to whole rows, and hides the cells it does not need.
 * Layout types are keyed by row count, so a recycled row always already holds the right number of
 * cells. The handler redraws the time every 30 seconds while paused is false; onRefresh starts
 * that loop and onPause stops it.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.custom.LoadingView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AllUserStatusAcitivty extends GroupsBaseActivity {

	public class UserStatus {
		private String text;
		private ArrayList<String> items;

		public UserStatus() {
			text = "";
			items = new ArrayList<String>();
		}
	}

	ArrayList<UserStatus> statuses;
	ListView statusList;
	TextView timeText;
	LoadingView loadingView;
	boolean paused = false;
	int columns = 6;
	/**
	 * Each message first clears any pending what-0 message, so repeated onRefresh calls do not
	 * start parallel 30-second chains; it reschedules itself only while the activity is not
	 * paused.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			AllUserStatusAcitivty.this.refreshHandler.removeMessages(0);
			timeText.setText(UiUtils.getCurrentTimeText());
			if (!paused) {
				refreshHandler.sendEmptyMessageDelayed(0, 30000);
			}
		};
	};

	@Override
	public void onEvent(Object object) {

	}

	@Override
	public void onRefresh(boolean needReopen) {
		paused = false;
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_user_status);

		initStatuses();
		initViews();
	}

	public void initViews() {
		statusList = (ListView) findViewById(R.id.status_list);
		timeText = (TextView) findViewById(R.id.status_time);
		loadingView = (LoadingView) findViewById(R.id.wait_loading);

		statusList.setAdapter(new UserStatusAdapter());
	}

	private void initStatuses() {
		statuses = new ArrayList<UserStatus>();
		// Creates between 0 and 19 statuses, each with 1 to 30 items, so every status needs at
		// least one grid row, though the list itself may be empty.
		int statusCount = new Random().nextInt(20);
		for (int i = 0; i < statusCount; i++) {
			UserStatus tempStatus = new UserStatus();
			int itemCount = new Random().nextInt(30) + 1;
			tempStatus.text = i + "" + itemCount + "";
			for (int j = 0; j < itemCount; j++) {
				tempStatus.items.add(j + "");
			}
			statuses.add(tempStatus);
		}
	}

	public class UserStatusAdapter extends BaseAdapter {

		/**
		 * rowCount records the grid size that was drawn when the row was inflated.
		 */
		public class ViewHolder {
			RelativeLayout gridRoot;
			TextView nameView;
			int rowCount;
		}


		int statusTypeCount = 0;
		HashMap<Integer, Integer> typeIndexMap = new HashMap<Integer, Integer>();

		UserStatusAdapter() {
			super();
			buildTypeIndex();
		}

		// 将每种出现过的行数映射为一个连续的布局类型索引
		private void buildTypeIndex() {
			typeIndexMap.clear();

			int index = 0;
			int max = 0;
			for (UserStatus item : statuses) {
				int rc = calcRowCount(item);
				max = rc > max ? rc : max;
				typeIndexMap.put(rc, rc);
			}
			// statusTypeCount is the number of distinct row counts. The second pass replaces each
			// key's value with its rank in ascending order: row counts 2, 5, 2, 1 give 1→0, 2→1,
			// 5→2.
			statusTypeCount = typeIndexMap.size();

			index = 0;
			for (int i = 0; i <= max; i++) {
				if (typeIndexMap.get(i) != null) {
					typeIndexMap.put(i, index);
					index++;
				}
			}
		}

		@Override
		public int getCount() {
			return statuses.size();
		}

		@Override
		public Object getItem(int position) {
			return statuses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserStatus status = (UserStatus) getItem(position);
			int rowCount = calcRowCount(status);

			ViewHolder viewHolder;
			// A new row builds its grid once for its row count. A recycled convertView comes from
			// the same view type, and so has the same row count, which lets its cells be reused
			// without redrawing.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_all_user_status, null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.status_name);
				viewHolder.gridRoot = (RelativeLayout) convertView
						.findViewById(R.id.status_root);
				drawGrid(viewHolder.gridRoot, rowCount);
				viewHolder.rowCount = rowCount;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Cells are indexed row by row, in the order drawGrid added them. With 14 items there
			// are 3 rows: cells 0–13 show the icon and 14–17 become INVISIBLE, which keeps their
			// space so the grid keeps its height.
			for (int i = 0; i < columns * rowCount; i++) {
				ImageView currentView = (ImageView) viewHolder.gridRoot
						.getChildAt(i);
				if (i < status.items.size()) {
					currentView.setVisibility(View.VISIBLE);
					currentView.setImageResource(R.drawable.icon);
				} else {
					currentView.setVisibility(View.INVISIBLE);
				}
			}
			viewHolder.nameView.setText(status.text);

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			UserStatus status = (UserStatus) getItem(position);
			int rc = calcRowCount(status);
			// Returns the dense index built by buildTypeIndex, so values fall between 0 and
			// statusTypeCount − 1.
			return typeIndexMap.get(rc);
		}

		// Item布局类型个数：每种行数一种，再加一种
		@Override
		public int getViewTypeCount() {
			// With no statuses this still returns 1, which keeps the type count positive as
			// ListView requires.
			return statusTypeCount + 1;
		}

		/**
		 * Divides the items by columns and rounds up: 12 items give 2 rows, 13 give 3.
		 */
		private int calcRowCount(UserStatus status) {
			return status.items.size() % columns == 0 ? status.items.size()
					/ columns : (status.items.size() / columns + 1);
		}

		/**
		 * Sets the container height to rowCount cell heights and rebuilds its children as square
		 * ImageViews placed by margins; the cast means status_root must sit inside a LinearLayout.
		 * Cell width is screen width divided by columns: at 1080/6 = 180, the cell at row 1,
		 * column 2 lands at left 360, top 180.
		 */
		public void drawGrid(RelativeLayout root, int rowCount) {
			int screenWidth = UiUtils.getScreenWidth(AllUserStatusAcitivty.this, 0);
			int cellWidth = screenWidth / columns;

			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) root.getLayoutParams();
			lps.height = cellWidth * rowCount;
			root.setLayoutParams(lps);
			root.removeAllViews();

			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columns; j++) {
					ImageView imageView = new ImageView(
							AllUserStatusAcitivty.this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							cellWidth, cellWidth);
					params.leftMargin = cellWidth * j;
					params.topMargin = cellWidth * i;
					root.addView(imageView, params);
				}

			}

		}

		@Override
		public void notifyDataSetChanged() {
			// Rebuilding before super makes getItemViewType see the row counts of the changed
			// statuses when the list redraws.
			buildTypeIndex();
			super.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing pending messages and setting paused stops the clock until onRefresh restarts
		// it.
		refreshHandler.removeMessages(0);
		paused = true;
	}
}
