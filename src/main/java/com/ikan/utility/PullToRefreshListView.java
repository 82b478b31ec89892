package com.ikan.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list that reloads when it is pulled down from its top: the header follows the finger, and
 * letting go past the header's height starts a refresh (the listener's onRefresh). The screen
 * ends it with onRefreshComplete or onRefreshFailed; startRefresh/refresh start one from code.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULLING = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private LinearLayout header;
	private ProgressBar progress;
	private TextView text;
	private int headerHeight;
	private int state = IDLE;
	private float downY = -1;
	private boolean enableRefresh = true;
	private OnRefreshListener listener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerHeight = Math.round(50 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		progress = new ProgressBar(context);
		int size = headerHeight / 2;
		progress.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		text = new TextView(context);
		text.setPadding(size / 2, 0, 0, 0);
		header.addView(progress);
		header.addView(text);
		addHeaderView(header, null, false);
		setState(IDLE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** Whether pulling down refreshes the list. */
	public void setEnableRefresh(boolean enable) {
		enableRefresh = enable;
		if (!enable && state != REFRESHING) {
			setState(IDLE);
		}
	}

	/** Whether dividers are drawn above the footer rows. */
	public void setFooterEnabled(boolean enabled) {
		setFooterDividersEnabled(enabled);
	}

	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	/** Shows the refreshing header and asks the listener to reload. */
	public void startRefresh() {
		if (state == REFRESHING) {
			return;
		}
		setState(REFRESHING);
		setSelection(0);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	/** Same as startRefresh. */
	public void refresh() {
		startRefresh();
	}

	/** The reload finished: the header goes away. */
	public void onRefreshComplete() {
		setState(IDLE);
	}

	/** The reload failed: the header goes away, the rows stay as they were. */
	public void onRefreshFailed() {
		setState(IDLE);
	}

	private void setState(int state) {
		this.state = state;
		progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
		if (state == IDLE) {
			setHeaderPadding(-headerHeight);
		} else if (state == REFRESHING) {
			setHeaderPadding(0);
			text.setText("正在刷新...");
		} else if (state == PULLING) {
			text.setText("下拉刷新");
		} else {
			text.setText("松开刷新");
		}
	}

	private void setHeaderPadding(int top) {
		header.setPadding(0, top, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enableRefresh || state == REFRESHING) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 && getFirstVisiblePosition() == 0) {
				downY = event.getY();
			}
			if (downY >= 0) {
				float pulled = (event.getY() - downY) / 2;
				if (pulled > 0) {
					setState(pulled >= headerHeight ? RELEASE_TO_REFRESH : PULLING);
					setHeaderPadding((int) pulled - headerHeight);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				startRefresh();
			} else if (state == PULLING || state == RELEASE_TO_REFRESH) {
				setState(IDLE);
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
