/*
 * Shows one group member's percentage history as a line chart, for a time range the user picks
 * from a dialog, and keeps each range's result in its own list. onCreateView binds the layout and
 * builds the renderer, chartView and single series on first use; later view re-creations only
 * reattach the same chartView. refreshData is called from onResume when the activity flags this
 * page, and on first use it selects "DAY". selectDataType draws any cached list at once and
 * requests a type through AnalyseSummaryTask only while its cache is still null. The callback from
 * createLoadCallback stores the result under its own type and redraws through showData, which also
 * rescales the Y axis.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.GroupOneUserAppraiseActivity;
import com.jalvenix.base.AnalyseSummaryTask;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ChoiceDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraisePercentFragment extends SmartCoverBaseFragment {

	private LayoutInflater inflater = null;

	// 线条图变量
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Null until the first onCreateView, where this null check decides between building the chart
	 * and reattaching the existing chartView, so it must not be reset while chartView is kept.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private org.achartengine.b_2 chartView;

	// 绘制图形的数据线
	private XYSeries series;

	private RelativeLayout perfectBg, goodBg;

	private RelativeLayout chartRoot = null;
	private RelativeLayout selectTimeRoot = null;

	private TextView selectTimeText = null;

	private LoadingView loadingView = null;

	private GroupInfoContent.GroupUser groupUser = null;

	/**
	 * Time type on screen: "DAY", the empty string or "TYPE_MONTH". Null means none has been
	 * chosen since the view was created, which makes refreshData start again from "DAY".
	 */
	private String selectedType = null;
	
	private UserProfile userProfile = null;
	
	/**
	 * Request in flight, or null. selectDataType cancels it before switching, and the callback
	 * clears it when a result arrives.
	 */
	private AnalyseSummaryTask loadTask = null;
	
	/**
	 * Cached results per time type, where null means not loaded yet and is what triggers a
	 * request. Index 0 is drawn as the newest point, at x = 0.
	 */
	private ArrayList<String> dayItems = null;
	private ArrayList<String> allItems = null;
	private ArrayList<String> monthItems = null;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data,
			int pageIndex, TabPagerAdapter adapter) {
		super.bindActivity(activity, pageIndex, adapter);
		this.groupUser = (GroupInfoContent.GroupUser) data;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		userProfile = UserSession.getUserProfile();
		// Only the page the activity flagged reloads, and the flag is cleared first so a later
		// resume does not repeat the refresh.
		if (activity.getRefreshPage() == pageIndex) {
			activity.clearRefreshPage();
			refreshData(false);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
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

		View contentView = inflater.inflate(
				R.layout.page_group_user_appraise_percent, container, false);

		bindViews(contentView);

		// The fragment can outlive its view. The first pass creates the renderer, chartView and
		// series, while later passes attach the kept chartView to the newly inflated chartRoot, so
		// the series and caches carry over.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		} else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(-1, -1));
		}

		return contentView;
	}

	private void setupChart() {
		renderer.setAxisTitleTextSize(UiUtils.dpToPx(12));
		renderer.setChartTitleTextSize(UiUtils.dpToPx(14));
		renderer.setLabelsTextSize(UiUtils.dpToPx(10));
		renderer.setLegendTextSize(UiUtils.dpToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);

		renderer.setMargins(new int[] { UiUtils.dpToPx(20),
				UiUtils.dpToPx(20), UiUtils.dpToPx(20), UiUtils.dpToPx(10) });
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		// The X window is 7 units wide and ends just past 0, so the seven newest points, x = -6 to
		// 0, are visible.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(1);
		renderer.setYAxisMin(0.001);
		renderer.setZoomEnabled(false);
		// Panning is horizontal only. The limits array is {minX, maxX, minY, maxY}, so the user
		// can scroll back as far as x = -30.
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { -30, 0.1, 0.01, 1 });

		renderer.setApplyBackgroundColor(true);
		// Colour 0 is fully transparent ARGB, so the layout's own background shows behind the plot
		// and its margins.
		renderer.setBackgroundColor(0);
		renderer.setMarginsColor(0);

		renderer.setGridColor(0xFFD4D1CA);
		renderer.setShowGrid(true);

		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setFitLegend(false);
		
		renderer.setInScroll(true);
		
		chartView = org.achartengine.a_2.a(this.activity, dataset, renderer, "");

		chartView.setBackgroundColor(0);

		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);

		chartRoot.addView(chartView, new ViewGroup.LayoutParams(-1, -1));

		chartView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the chart, the ViewPager is told not to intercept, so
				// horizontal drags pan the chart instead of switching pages. The hold is released
				// on UP or CANCEL.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupOneUserAppraiseActivity) AppraisePercentFragment.this.activity)
							.getViewPager().requestDisallowInterceptTouchEvent(
									true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((GroupOneUserAppraiseActivity) AppraisePercentFragment.this.activity)
							.getViewPager().requestDisallowInterceptTouchEvent(
									false);
				}
				// Returning false leaves the event to the chart's own touch handling.
				return false;
			}
		});

		initSeries();
	}
	
	/**
	 * type must be non-null, and picking the type already shown does nothing.
	 */
	private void selectDataType(String type){
		if(type.equals(selectedType)){
			return;
		}
		
		selectedType = type;
		
		chartView.setDayChartType(type);
		
		// Only one request runs at a time, so the previous type's pending request is cancelled
		// before another can start.
		if(loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if(selectedType.equals("DAY")){
			selectTimeText.setText("");
			// Cached values are drawn immediately. A null cache empties the series and resets the
			// Y axis, and a request then starts whose callback fills the cache and redraws.
			showData(dayItems);
			if(dayItems == null){
				loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent", "day", groupUser.getUser_id(), 1, createLoadCallback("DAY"));
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}else if(selectedType.equals("")){
			selectTimeText.setText("");
			showData(allItems);
			if(allItems == null){
				loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent", "", groupUser.getUser_id(), 1, createLoadCallback(""));
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}else if(selectedType.equals("TYPE_MONTH")){
			selectTimeText.setText("");
			showData(monthItems);
			if(monthItems == null){
				loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent", "month", groupUser.getUser_id(), 1, createLoadCallback("TYPE_MONTH"));
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// chartView is kept across view re-creation, so it is detached from the old root here.
		// Android refuses to add a view that still has a parent, and onCreateView adds it again.
		chartRoot.removeView(chartView);
		
		// Resetting the type makes the next refreshData reselect "DAY" and draw the cached data
		// into the new view.
		selectedType = null;
	}
	
	@Override
	public void refreshData(boolean force) {
		if(selectedType == null){
			selectDataType("DAY");
		}else{
			// With a type already chosen, the caches are kept and no new request is made.
			chartView.e();
		}
	}

	PointF currentPoint = null;

	PointF targetPoint = null;

	PointF step = new PointF();
	boolean skipRemove = false;

	private void advancePoint() {
		currentPoint = points.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		points.remove(0);
		skipRemove = true;

		if (points.size() != 0) {
			targetPoint = points.get(0);

			float distance = (Math.abs(targetPoint.y - currentPoint.y)) / 100f;

			if (distance < 0.5f) {
				distance = 0.5f;
			}

			step.x = (targetPoint.x - currentPoint.x) / distance * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / distance * 0.033f;

		} else {
			targetPoint = null;
		}

	}

	Handler handler = new Handler();

	private Runnable animator = new Runnable() {

		@Override
		public void run() {

			if (targetPoint == null && points.size() == 0) {
				return;
			}

			if (targetPoint == null) {
				advancePoint();
				handler.postDelayed(animator, 30);
			} else {
				currentPoint.x += step.x;
				currentPoint.y += step.y;

				if (skipRemove) {
					skipRemove = false;
				} else {
					series.remove(series.getItemCount() - 1);
				}

				if (currentPoint.x >= targetPoint.x) {
					advancePoint();
				} else {
					addPoint(currentPoint.x, currentPoint.y);
				}

				handler.postDelayed(animator, 30);
			}
		}
	};

	/**
	 * The height is percent of 140dp, truncated to whole pixels: 100 gives the full 140dp and 50
	 * gives 70dp. The cast requires the view's parent to be a LinearLayout.
	 */
	private void setLayoutHeightPercent(RelativeLayout layout,
			int percent) {
		
		int height = (int) (((float)percent) / 100f * UiUtils.dpToPx(140));
		
		LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) layout
				.getLayoutParams();

		param.height = height;
		layout.setLayoutParams(param);
	}

	private void bindViews(View contentView) {

		loadingView = (LoadingView) contentView.findViewById(R.id.wait_loading);

		perfectBg = (RelativeLayout) contentView.findViewById(R.id.perfect_bg);

		goodBg = (RelativeLayout) contentView.findViewById(R.id.good_bg);
		
		// The perfect band is set to full height here and is not resized anywhere else in this
		// fragment.
		setLayoutHeightPercent(perfectBg, 100);

		chartRoot = (RelativeLayout) contentView.findViewById(R.id.chart_root);

		selectTimeText = (TextView) contentView.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout) contentView.findViewById(R.id.select_time_root);
		
		// Tapping the time row opens a choice dialog. Indexes 0, 1 and 2 select "DAY", the empty
		// type and "TYPE_MONTH", and any other index is ignored.
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				ChoiceDialog.show(activity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(which == 0){
							selectDataType("DAY");
						}else if(which == 1){
							selectDataType("");
						}else if(which == 2){
							selectDataType("TYPE_MONTH");
						}
					}
				}).show();
				
			}
		});
		
	}
	
	/**
	 * Replaces the whole series. Items are walked from last to first so x rises, with item i
	 * placed at x = -i; for example, a, b, c become (-2, c), (-1, b), (0, a). Each string goes
	 * through UiUtils.parseFloat with 0 as the default.
	 */
	private void showData(ArrayList<String> items){
		
		series.clear();
			
		if (items != null) {
			
			for (int i = items.size() - 1; i >= 0; i--) {
				String item = items.get(i);
				
				float value = UiUtils.parseFloat(item, 0.0f);
				series.add(0 - i, value);
			}
		}
		
		updateYAxis(items);
		
		chartView.e();
		
	}

	private void updateYAxis(ArrayList<String> items) {
		
		float maxValue = 0f;
		
		if(items != null){
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				float value = UiUtils.parseFloat(item, 0.0f);
				
				if(value > maxValue){
					maxValue = value;
				}
			}
		}
		
		// Rounds the peak up to the next 0.1 step. A peak of 0.47 gives 0.47 + 0.1 - 0.07 = 0.5,
		// and the axis tops out at 0.501. With null or empty items the peak stays 0 and the top is
		// 0.101; negative values never raise it.
		float maxIAxis = maxValue + 0.1f - maxValue % 0.1f;
		
		renderer.setYAxisMax(maxIAxis + 0.001f);
	}

	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}

	/**
	 * Adds one series and one series renderer at matching positions, since the chart pairs them by
	 * index. It runs once, from setupChart, so the first title is "Series 1".
	 */
	private void initSeries() {

		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries seriesInstance = new XYSeries(seriesTitle);
		dataset.addSeries(seriesInstance);
		series = seriesInstance;

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(seriesRenderer);

		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(false);
		seriesRenderer.setPointStrokeWidth(3.0f);
		seriesRenderer.setColor(0xFF35B5E6);
		seriesRenderer.setLineWidth(3f);

		chartView.e();
	}

	private ArrayList<PointF> points = new ArrayList<PointF>();
	
	// 每种时间类型的请求各自保存结果
	private AnalyseSummaryTask.LoadCallback createLoadCallback(final String type) {
		// The captured type decides which cache receives the result, whatever type is selected
		// when it arrives.
		return new AnalyseSummaryTask.LoadCallback() {
			
			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps chartRoot's space in the layout while loading.
				chartRoot.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
				loadingView.setVisibility(View.INVISIBLE);
				chartRoot.setVisibility(View.VISIBLE);
				
				// Cleared so a later selection can start a new request.
				loadTask = null;
				
				// A null wrapper leaves that cache null, so choosing the type again retries the
				// request.
				if(wrapper != null){
								
					if(type.equals("DAY")){
						dayItems = wrapper.getItems();
						showData(dayItems);
					}else if(type.equals("")){
						allItems = wrapper.getItems();
						showData(allItems);
					}else if(type.equals("TYPE_MONTH")){
						monthItems = wrapper.getItems();
						showData(monthItems);
					}
					
				}
				
			}
		};
	}

}
