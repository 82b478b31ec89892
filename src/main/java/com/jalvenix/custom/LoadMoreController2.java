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
 * The footer of a paged list: "load more" (a tap asks the listener for the next page),
 * "loading" (a spinner), "no more", or hidden. Added to the list at once, hidden until the
 * screen shows it.
 */
public class LoadMoreController2 {
	private static final int STATE_HIDDEN = 0;
	private static final int STATE_LOAD_MORE = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_NO_MORE = 3;

	private final LinearLayout footer;
	private final ProgressBar progress;
	private final TextView text;
	private int state = STATE_HIDDEN;

	public LoadMoreController2(Context context, ListView listView, final View.OnClickListener listener) {
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		footer.setMinimumHeight(dp(context, 48));
		progress = new ProgressBar(context);
		progress.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
		text = new TextView(context);
		text.setPadding(dp(context, 8), 0, 0, 0);
		footer.addView(progress);
		footer.addView(text);
		container.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (state == STATE_LOAD_MORE && listener != null) {
					listener.onClick(v);
				}
			}
		});
		listView.addFooterView(container, null, false);
		setState(STATE_HIDDEN);
	}

	private void setState(int state) {
		this.state = state;
		footer.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOAD_MORE) {
			text.setText("点击加载更多");
		} else if (state == STATE_LOADING) {
			text.setText("正在加载...");
		} else if (state == STATE_NO_MORE) {
			text.setText("没有更多了");
		}
	}

	/** Shows "load more": a tap asks for the next page. */
	public void showLoadMore() {
		setState(STATE_LOAD_MORE);
	}

	/** Same as showLoadMore. */
	public void showMore() {
		showLoadMore();
	}

	/** Shows the spinner while a page loads. */
	public void showLoading() {
		setState(STATE_LOADING);
	}

	/** Same as showLoading. */
	public void showLoadingMore() {
		showLoading();
	}

	/** Shows that the list holds everything. */
	public void showNoMore() {
		setState(STATE_NO_MORE);
	}

	/** Same as showNoMore. */
	public void showEnd() {
		showNoMore();
	}

	/** Hides the footer. */
	public void hideLoadMore() {
		setState(STATE_HIDDEN);
	}

	/** Same as hideLoadMore. */
	public void hideFooter() {
		hideLoadMore();
	}

	/** Same as hideLoadMore. */
	public void hide() {
		hideLoadMore();
	}

	/** Hides the spinner (the footer goes with it until the next state is shown). */
	public void hideLoading() {
		hideLoadMore();
	}

	public boolean isLoading() {
		return state == STATE_LOADING;
	}

	private static int dp(Context context, int dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
