package com.jalvenix.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The header of a chat list that loads older messages: with more history it asks the listener
 * for the next page once the user scrolls to the top (or, after a failed load, when the header
 * is tapped); it shows a spinner while a page loads and disappears when the history is complete.
 */
public class LoadMoreController {
	public interface LoadMoreListener {
		void onLoadMore();
	}

	private final LinearLayout header;
	private final ProgressBar progress;
	private final TextView text;
	private final LoadMoreListener listener;
	private boolean hasMore = false;
	private boolean tapToLoad = false;
	private boolean loading = false;

	public LoadMoreController(Context context, ListView listView, LoadMoreListener listener) {
		this.listener = listener;
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.setMinimumHeight(dp(context, 40));
		progress = new ProgressBar(context);
		progress.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
		text = new TextView(context);
		text.setPadding(dp(context, 8), 0, 0, 0);
		header.addView(progress);
		header.addView(text);
		container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasMore && tapToLoad && !loading) {
					requestMore();
				}
			}
		});
		listView.addHeaderView(container, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0 && visibleItemCount > 0 && hasMore && !tapToLoad && !loading) {
					requestMore();
				}
			}
		});
		update();
	}

	private void requestMore() {
		loading = true;
		update();
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void update() {
		header.setVisibility(hasMore || loading ? View.VISIBLE : View.GONE);
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		text.setText(loading ? "正在加载..." : tapToLoad ? "加载失败，点击重试" : "查看更多消息");
	}

	/**
	 * More history exists. With tapToLoad (after a failed load) the next page waits for a tap on
	 * the header; otherwise it loads when the top is reached.
	 */
	public void showLoadMore(boolean tapToLoad) {
		this.hasMore = true;
		this.tapToLoad = tapToLoad;
		this.loading = false;
		update();
	}

	/** The history is complete: the header goes away. */
	public void showNoMore() {
		hasMore = false;
		loading = false;
		update();
	}

	/** Shows the spinner while history loads. */
	public void showLoading() {
		loading = true;
		update();
	}

	/** Hides the spinner. */
	public void hideLoading() {
		loading = false;
		update();
	}

	private static int dp(Context context, int dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
