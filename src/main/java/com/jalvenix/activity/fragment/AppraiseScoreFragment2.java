/*
 * Shows one group member's score history as a line chart, along with a hint line holding the
 * newest score and two bars sized from the score bands. refreshData, called from onResume when the
 * activity flags this page, requests the "score" data through AnalyseSummaryTask while nothing is
 * cached. Its callback keeps the items and level thresholds, redraws the series and resizes the
 * bars through updateSeries, and fills the hint. Later refreshes rebuild the hint and bars from
 * the cached values. onCreateView builds the renderer, chartView and series once and only
 * reattaches chartView afterwards.
 */
package com.jalvenix.activity.fragment;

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
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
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

public class AppraiseScoreFragment2 extends SmartCoverBaseFragment {

	private LayoutInflater inflater = null;

	// 线条图变量
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Null until the first onCreateView, whose null check decides between building the chart and
	 * reattaching the kept chartView.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private org.achartengine.b_2 chartView;

	// 绘制图形的数据线
	private XYSeries series;

	private RelativeLayout perfectBg, goodBg;

	private TextView scoreHint = null;

	private RelativeLayout chartRoot = null;

	private LoadingView loadingView = null;

	private GroupInfoContent.GroupUser groupUser = null;

	private boolean firstLoad = true;

	/**
	 * Request in flight, or null. While it is set, refreshData does not start a second one.
	 */
	private AnalyseSummaryTask loadTask = null;
	
	/**
	 * Score values, with index 0 the newest. This stays null until a request succeeds, which is
	 * what lets refreshData request again.
	 */
	private ArrayList<String> scoreItems = null;
	
	/**
	 * Band thresholds from the last result. While null, the bars keep their layout heights.
	 */
	private UserAnalysisContent.UserAnalysis analysis = null;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data,
			int pageIndex, TabPagerAdapter adapter) {
		super.bindActivity(activity, pageIndex, adapter);
		this.groupUser = (GroupInfoContent.GroupUser) data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the page the activity flagged reloads, and the flag is cleared first so the refresh
		// is not repeated.
		if (activity.getRefreshPage() == pageIndex) {
			activity.clearRefreshPage();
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

		View contentView = inflater.inflate(
				R.layout.page_group_user_appraise_score, container, false);

		bindViews(contentView);

		// On view re-creation the kept chartView, series and cached scores are reused, and only
		// the attachment to the new chartRoot is redone.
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
		renderer.setLabelsTextSize(UiUtils.dpToPx(12));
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
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		// Y is fixed from 0.1 to 100.1 and never rescaled. X shows the seven newest scores, x = -6
		// to 0, and panning is horizontal only, back to x = -30.
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { -30, 0.1, 0.1, 100.1 });

		renderer.setApplyBackgroundColor(true);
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
				// While a finger is down, the ViewPager is told not to intercept, so drags pan the
				// chart instead of switching pages. The hold is released on UP or CANCEL.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupOneUserAppraiseActivity) AppraiseScoreFragment2.this.activity)
							.getViewPager().requestDisallowInterceptTouchEvent(
									true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((GroupOneUserAppraiseActivity) AppraiseScoreFragment2.this.activity)
							.getViewPager().requestDisallowInterceptTouchEvent(
									false);
				}
				// Returning false leaves the event to the chart's own touch handling.
				return false;
			}
		});

		initSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// chartView outlives the view, so it is detached here before the next onCreateView adds it
		// to a new root; Android rejects a view that still has a parent. scoreItems and analysis
		// stay in place.
		chartRoot.removeView(chartView);
	}

	@Override
	public void refreshData(boolean force) {
		// A forced refresh does nothing here. Only non-forced calls, such as the one from
		// onResume, load or redisplay.
		if (!force) {

			// A request starts only when nothing is cached and none is pending. Otherwise the hint
			// and bars are rebuilt from what is held, which is just the label while a request is
			// still pending.
			if (scoreItems == null
					&& loadTask == null) {
				loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "score", "", groupUser.getUser_id(),
						1, new AnalyseSummaryTask.LoadCallback() {

							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);

								loadTask = null;
								
								// A null wrapper leaves scoreItems null, so the next refresh
								// retries.
								if (wrapper != null) {
									scoreItems = wrapper.getItems();
									
									// analysis must be set before updateSeries, because
									// updateSeries resizes the bars from it.
									analysis = wrapper.getLevel();
									
									updateSeries(scoreItems);
									
									scoreHint.setText(buildScoreText(scoreItems));
								}

							}
						});

				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);

			}else{
				scoreHint.setText(buildScoreText(scoreItems));
				updateLevelBars(scoreItems);
			}

			chartView.e();
		}
	}
	
	/**
	 * Without scores the hint is the fixed weekly index label alone. Otherwise the raw string of
	 * the newest score, at index 0, is appended to it.
	 */
	private String buildScoreText(ArrayList<String> items){
		
		String scoreText = "";
		
		if (scoreItems == null || scoreItems.size() == 0) {
			scoreText = "本周执行力指数";
		} else {
			scoreText = "本周执行力指数" + scoreItems.get(0);

			if (analysis != null) {
				float score = UiUtils.parseFloat(scoreItems.get(0), 0);
				float perfectMin = UiUtils.parseFloat(
						analysis.getPerfect_min(), 0);
				float goodMin = UiUtils.parseFloat(analysis.getGood_min(), 0);

				if (score > perfectMin) {
					scoreText += "";
				} else if (score > goodMin) {
					scoreText += "";
				} else {
					scoreText += "";
				}
			}
		}
		
		return scoreText;
	}

	/**
	 * Same layout as the percent chart: item i is plotted at x = -i after parsing with a 0
	 * default. The bars are then resized from analysis.
	 */
	private void updateSeries(ArrayList<String> items) {

		series.clear();

		if (items != null) {

			for (int i = items.size() - 1; i >= 0; i--) {
				String item = items.get(i);

				float value = UiUtils.parseFloat(item, 0.0f);
				series.add(0 - i, value);
			}
		}

		updateLevelBars(items);

		chartView.e();
	}

	/**
	 * Each bar's ratio is its band width over 100, with each threshold parsed as an int with a 0
	 * default. For example, perfect_max 100 and perfect_min 80 give 0.2, which is 28dp of the
	 * 140dp.
	 */
	private void updateLevelBars(ArrayList<String> items) {
		if(analysis != null){
			float perfect = (UiUtils.parseInt(
					analysis.getPerfect_max(), 0) - UiUtils.parseInt(
							analysis.getPerfect_min(), 0)) * 0.01f;
			float good = (UiUtils.parseInt(analysis.getGood_max(), 0) - UiUtils.parseInt(
					analysis.getGood_min(), 0)) * 0.01f;
			
			setLayoutHeightRatio(perfectBg, perfect);
			setLayoutHeightRatio(goodBg, good);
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
	 * Ratio 1 gives the full 140dp, converted to pixels and truncated. The cast requires the
	 * view's parent to be a LinearLayout.
	 */
	private void setLayoutHeightRatio(RelativeLayout layout,
			float ratio) {

		// 140dp代表了柱状图100%的高度
		int height = (int) (UiUtils.dpToPx(140) * ratio);

		LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) layout
				.getLayoutParams();

		param.height = height;
		layout.setLayoutParams(param);
	}

	private void bindViews(View contentView) {

		loadingView = (LoadingView) contentView.findViewById(R.id.wait_loading);
		scoreHint = (TextView) contentView
				.findViewById(R.id.group_user_score_hint);

		perfectBg = (RelativeLayout) contentView.findViewById(R.id.perfect_bg);

		goodBg = (RelativeLayout) contentView.findViewById(R.id.good_bg);

		chartRoot = (RelativeLayout) contentView.findViewById(R.id.chart_root);

	}

	private ArrayList<PointF> points = new ArrayList<PointF>();

	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}

	/**
	 * Adds one series and one series renderer at matching positions, since the chart pairs them by
	 * index. It runs once, from setupChart.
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

}
