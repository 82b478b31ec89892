package com.jalvenix.custom.tableFixHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table whose header row stays on top and whose first column stays on the left while the body
 * scrolls both ways. The cells come from a TableFixHeadersAdapter. At the bottom of the body, when
 * loading more is enabled, the listener is asked for the next page (once, until it is enabled again).
 */
public class TableFixHeaders extends LinearLayout {

	/** Told when the table wants fresh rows (onRefresh) or the next page (onLoadMore). */
	public interface Listener {
		void onRefresh();

		void onLoadMore();
	}

	private TableFixHeadersAdapter adapter;
	private Listener listener;
	private boolean loadMoreEnabled = false;

	private final LinearLayout headerRow;
	private final LinearLayout headerCells;
	private final SyncScrollView headerScroll;
	private final ScrollView bodyScroll;
	private final LinearLayout firstColumn;
	private final SyncScrollView bodyHorizontal;
	private final LinearLayout bodyRows;
	private final LinearLayout footer;

	/** Views of the last build by cell type, handed back to the adapter as convertView. */
	private HashMap<Integer, ArrayList<View>> recycled = new HashMap<Integer, ArrayList<View>>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	public TableFixHeaders(Context context) {
		this(context, null);
	}

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerRow = new LinearLayout(context);
		headerRow.setOrientation(HORIZONTAL);
		headerCells = new LinearLayout(context);
		headerCells.setOrientation(HORIZONTAL);
		headerScroll = new SyncScrollView(context);
		headerScroll.setHorizontalScrollBarEnabled(false);
		headerScroll.addView(headerCells);
		addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		bodyScroll = new ScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				View content = getChildAt(0);
				if (content != null && t + getHeight() >= content.getHeight()) {
					requestLoadMore();
				}
			}
		};
		LinearLayout bodyContent = new LinearLayout(context);
		bodyContent.setOrientation(VERTICAL);
		LinearLayout bodyTable = new LinearLayout(context);
		bodyTable.setOrientation(HORIZONTAL);
		firstColumn = new LinearLayout(context);
		firstColumn.setOrientation(VERTICAL);
		bodyRows = new LinearLayout(context);
		bodyRows.setOrientation(VERTICAL);
		bodyHorizontal = new SyncScrollView(context);
		bodyHorizontal.addView(bodyRows);
		headerScroll.partner = bodyHorizontal;
		bodyHorizontal.partner = headerScroll;
		bodyTable.addView(firstColumn);
		bodyTable.addView(bodyHorizontal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bodyContent.addView(bodyTable);

		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
		ProgressBar progress = new ProgressBar(context);
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		footer.addView(progress, new LayoutParams(size, size));
		TextView loadingText = new TextView(context);
		loadingText.setText("加载中...");
		footer.addView(loadingText);
		footer.setVisibility(View.GONE);
		bodyContent.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bodyScroll.addView(bodyContent);
		addView(bodyScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public TableFixHeadersAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(TableFixHeadersAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		recycled.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	/** The next page may be asked for when the body reaches its bottom. */
	public void enableLoadMore() {
		loadMoreEnabled = true;
		footer.setVisibility(View.GONE);
	}

	public void disableLoadMore() {
		loadMoreEnabled = false;
		footer.setVisibility(View.GONE);
	}

	/** Shows the loading footer under the rows. */
	public void showLoadMore() {
		footer.setVisibility(View.VISIBLE);
	}

	/** Asks the listener for the next page, if loading more is enabled; at most once per enable. */
	public void requestLoadMore() {
		if (loadMoreEnabled && listener != null) {
			loadMoreEnabled = false;
			listener.onLoadMore();
		}
	}

	private void rebuild() {
		HashMap<Integer, ArrayList<View>> old = recycled;
		recycled = new HashMap<Integer, ArrayList<View>>();
		headerRow.removeAllViews();
		headerCells.removeAllViews();
		firstColumn.removeAllViews();
		bodyRows.removeAllViews();
		if (adapter == null) {
			return;
		}
		int columns = Math.max(adapter.getColumnCount(), 0);
		headerRow.addView(cell(-1, -1, old));
		for (int c = 0; c < columns; c++) {
			headerCells.addView(cell(-1, c, old));
		}
		headerRow.addView(headerScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int r = 0; r < adapter.getCount(); r++) {
			firstColumn.addView(cell(r, -1, old));
			LinearLayout line = new LinearLayout(getContext());
			line.setOrientation(HORIZONTAL);
			for (int c = 0; c < columns; c++) {
				line.addView(cell(r, c, old));
			}
			bodyRows.addView(line);
		}
	}

	private View cell(int row, int column, HashMap<Integer, ArrayList<View>> old) {
		int type = adapter.getCellType(row, column);
		ArrayList<View> views = old.get(type);
		View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
		if (convertView != null && convertView.getParent() != null) {
			((ViewGroup) convertView.getParent()).removeView(convertView);
		}
		View view = adapter.getCellView(row, column, convertView, this);
		if (view == null) {
			view = new View(getContext());
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setLayoutParams(new LayoutParams(adapter.getColumnWidth(column), adapter.getRowHeight(row)));
		if (!recycled.containsKey(type)) {
			recycled.put(type, new ArrayList<View>());
		}
		recycled.get(type).add(view);
		return view;
	}

	/** A horizontal scroller that keeps its partner (header or body) at the same offset. */
	private static class SyncScrollView extends HorizontalScrollView {
		SyncScrollView partner;

		SyncScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			if (partner != null && partner.getScrollX() != l) {
				partner.scrollTo(l, 0);
			}
		}
	}
}
