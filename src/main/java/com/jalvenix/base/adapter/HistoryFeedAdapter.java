/*
 * Holds the loaded notices of one module in arrival order and draws each as a row with title,
 * content, time and an unread dot. appendItems adds a page, clearAll empties the list and
 * markAllRead flips every loaded item's flag. Each of these calls notifyDataSetChanged so the list
 * redraws. Row taps go to the listener from setOnItemClickListener, and nothing happens on a tap
 * while none is set.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices of one module (HistoryFeedActivity), oldest page first as they are loaded: each row
 * shows who did what and when, with a dot while it is unread. A tap reports the item.
 */
public class HistoryFeedAdapter extends BaseAdapter {

	public interface OnItemClickListener {
		void onItemClick(HistoryFeedItem item);
	}

	private final Activity activity;
	private final String module;
	/**
	 * Pages are only appended, so getFeedCount gives how many notices have been loaded so far.
	 */
	private final ArrayList<HistoryFeedItem> items = new ArrayList<HistoryFeedItem>();
	private OnItemClickListener listener;

	public HistoryFeedAdapter(Activity activity, String module) {
		this.activity = activity;
		this.module = module;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public String getModule() {
		return module;
	}

	public int getFeedCount() {
		return items.size();
	}

	public void appendItems(List<HistoryFeedItem> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	public void markAllRead() {
		for (HistoryFeedItem item : items) {
			// Only the local copies change to "1"; this method sends nothing to the server.
			item.setIs_read("1");
		}
		notifyDataSetChanged();
	}

	public void clearAll() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_history_feed, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.feed_title);
			holder.content = (TextView) convertView.findViewById(R.id.feed_content);
			holder.time = (TextView) convertView.findViewById(R.id.feed_time);
			holder.unread = convertView.findViewById(R.id.feed_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HistoryFeedItem item = items.get(position);
		// A null or empty user name drops the prefix entirely: name "userA" with title "Approved"
		// gives "userA: Approved", and no name gives just "Approved".
		String who = item.getUser_name() == null || item.getUser_name().equals("") ? "" : item.getUser_name() + ": ";
		holder.title.setText(who + item.getTitle());
		holder.content.setText(item.getContent());
		holder.time.setText(item.getCreated());
		// Only the exact flag "0" shows the dot, and null or any other value hides it. INVISIBLE
		// keeps the dot's space, so the row's text does not shift.
		holder.unread.setVisibility("0".equals(item.getIs_read()) ? View.VISIBLE : View.INVISIBLE);
		// Set again on every bind; otherwise a recycled row would still report the item it showed
		// before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(item);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView content;
		TextView time;
		View unread;
	}
}
