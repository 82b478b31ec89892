/*
 * Plots a run of score values as a pannable achartengine line chart, and sizes two background
 * bands from the thresholds in the loaded analysis. Data is fetched once through
 * AnalyseSummaryTask. Item 0, which the title treats as the current week, is plotted at x = 0 and
 * older items at negative x. The renderer, dataset and chart view belong to the fragment, not its
 * view: they are built on the first onCreateView, detached in onDestroyView and re-attached to
 * each new chartRoot. A Handler-driven animation can also grow the line point by point toward
 * targets queued in animPoints.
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

import com.jalvenix.activity.GroupAppraiseActivity;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraiseScoreFragment extends SmartCoverBaseFragment {
	private LayoutInflater inflater = null;
	private GroupInfoContent.GroupInfo groupInfo = null;
	private boolean initialized = true;
	/**
	 * Non-null while a fetch is running; refreshData checks it to avoid starting a second one.
	 */
	private com.jalvenix.base.AnalyseSummaryTask scoreTask = null;
	
	private LoadingView loadingView;
	private TextView scoreHint;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private RelativeLayout chartRoot;
	
	/**
	 * Null until a non-null response arrives; once set, refreshData redraws from it instead of
	 * fetching.
	 */
	private ArrayList<String> scoreItems;
	private UserAnalysisContent.UserAnalysis analysis;
	private GraphicalView chartView;
	private XYMultipleSeriesRenderer renderer = null;
	/**
	 * Created with the fragment, so it and the chart view survive view recreation.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int position,
			TabPagerAdapter adapter) {
		super.bindActivity(activity, position, adapter);
		groupInfo = (GroupInfoContent.GroupInfo)data;	
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		View view = this.inflater.inflate(R.layout.page_group_appraise_score, container, false);
		bindViews(view);
		// renderer is null only on the first call. Later calls reuse chartView, which
		// onDestroyView removed from the old chartRoot, so it has no parent when it is added here.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			
			setupChart();
		} else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		return view;
	}
	
	/**
	 * The order matters: the renderer is configured, then the chart view is created and attached,
	 * and only then is addSeries called, because addSeries calls a method on chartView.
	 */
	private void setupChart() {
		renderer.setAxisTitleTextSize(UiUtils.dipToPx(12));
		renderer.setChartTitleTextSize(UiUtils.dipToPx(14));
		renderer.setLabelsTextSize(UiUtils.dipToPx(12));
		renderer.setLegendTextSize(UiUtils.dipToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[] {UiUtils.dipToPx(20), UiUtils.dipToPx(20), UiUtils.dipToPx(20), UiUtils.dipToPx(10)});
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize((float) (8));
		// The X window from -6.9 to 0.1 shows seven points, x = -6 to 0, to match the seven X
		// labels. The pan limits {xmin, xmax, ymin, ymax} allow scrolling back to x = -30, while Y
		// stays fixed and panning is horizontal only.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[]{-30,0.1,0.1,100.1});
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0);
		renderer.setMarginsColor(0);
		renderer.setGridColor(-2829878);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		
		chartView = ChartFactory.a(activity, dataset, renderer, "");
		chartView.setBackgroundColor(0);
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// keep the pager from intercepting touches while the chart is panned
		chartView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pager is blocked from intercepting from finger down until up or cancel.
				// Returning false lets the chart still handle the event for panning.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((GroupAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(false);
				} 	
				
				return false;
			}
		});
		
		addSeries();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaches the surviving chart view so the next onCreateView can add it to its new
		// chartRoot.
		chartRoot.removeView(chartView);
	}

	@Override
	public void refreshData(boolean isRefresh) {
		if (!isRefresh) {
			if (scoreItems == null && scoreTask == null) {
				scoreTask = new com.jalvenix.base.AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "score", "", "", 1, new com.jalvenix.base.AnalyseSummaryTask.LoadCallback() {
					
					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper response) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						// Cleared even when the response is null. scoreItems then stays null, so
						// the next refreshData fetches again.
						scoreTask = null;
						
						if (response != null) {
							scoreItems = response.getItems();
							// Must be set before fillSeries and buildTitle, because updateBars and
							// the title's level check both read analysis.
							analysis = response.getLevel();
							
							fillSeries(scoreItems);
							
							scoreHint.setText(buildTitle(scoreItems));
						}
					}
				});
				scoreTask.executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[0]);
			} else {
				scoreHint.setText(buildTitle(scoreItems));
				updateBars(scoreItems);
			}
			
			chartView.e();
		}
	}
	
	/**
	 * Clears the series first so a reload does not duplicate points. It walks from the last item
	 * back to the first so x rises. With three items, item 2 goes to x = -2, item 1 to -1 and item
	 * 0 to 0. Unparseable values plot as 0.
	 */
	private void fillSeries(ArrayList<String> scoreItems) {
		series.clear();
		
		if (scoreItems != null) {
			for (int i = scoreItems.size() - 1; i >= 0 ; i--) {
				float score = UiUtils.parseFloat(scoreItems.get(i), 0.0f);
				series.add(-i, score);
			}
		}
		
		updateBars(scoreItems);
		chartView.e();
	}
	
	/**
	 * Reads the scoreItems field; both callers pass that same list.
	 */
	private String buildTitle(ArrayList<String> items) {
		String hint = "团队本周执行力指数";
		if (scoreItems == null || scoreItems.size()==0) {
		} else {
			hint += scoreItems.get(0);
			
			// Compares this week's value against perfect_min, then good_min, using
			// strictly-greater tests with the perfect level checked first; unparseable values
			// count as 0.
			if (analysis != null) {
				float now = UiUtils.parseFloat(scoreItems.get(0), 0.0f);
				float maxPerfect = UiUtils.parseFloat(analysis.getPerfect_min(), 0.0f);
				float maxGood = UiUtils.parseFloat(analysis.getGood_min(), 0.0f);
				
				if (now > maxPerfect) {
					hint += "";
				} else if (now > maxGood){
					hint += "";
				} else {
					hint += "";
				}
			}
		}
		
		return hint;
	}
	
	/**
	 * Each band's share is (max - min) / 100. For example, perfect_max 100 and perfect_min 80 give
	 * 0.2, so setBarHeight makes the band 0.2 of 140 dp, that is 28 dp.
	 */
	private void updateBars(ArrayList<String> items) {
		if (analysis != null) {
			float perfectPercent = (UiUtils.parseInt(analysis.getPerfect_max(),0) - UiUtils.parseInt(analysis.getPerfect_min(),0)) * 0.01f;
			float goodPercent = (UiUtils.parseInt(analysis.getGood_max(),0) - UiUtils.parseInt(analysis.getGood_min(),0)) * 0.01f;
			setBarHeight(perfectBg, perfectPercent);
			setBarHeight(goodBg, goodPercent);
		}
	}
	
	private ArrayList<PointF> animPoints = new ArrayList<PointF>();
	PointF animStart = null;
	PointF animEnd = null;
	PointF animStep = new PointF();
	boolean skipNextRemove = false;
	Handler handler = new Handler();
	/**
	 * Ticks every 30 ms. With no current target, it takes the next queued point. Otherwise it
	 * moves animStart one step and swaps the series' last point for the moved one. skipNextRemove
	 * protects the real point stepAnimation just added. Once x reaches the target, it moves to the
	 * next pair. Rescheduling stops when the target is null and the queue is empty.
	 */
	private Runnable animRunnable = new Runnable() {

		@Override
		public void run() {
			if (animEnd != null || animPoints.size() != 0) {
				if (animEnd == null) {
					stepAnimation();
					
					handler.postDelayed(animRunnable, 30);
				} else {
					animStart.x += animStep.x;
					animStart.y += animStep.y;
					if (skipNextRemove) {
						skipNextRemove = false;
					} else {
						series.remove(series.getItemCount() - 1);
					}
					
					if (animStart.x >= animEnd.x) {
						stepAnimation();
					} else {
						addPoint(animStart.x, animStart.y);
					}
					handler.postDelayed(animRunnable, 30);
				}
			}
		}
	};
	
	/**
	 * Needs a non-empty queue. animStart is the queued PointF itself and is moved in place. The
	 * step count is |dy|/100, at least 0.5. From (-2,40) to (-1,90), dy is 50, so steps is 0.5,
	 * giving steps of 0.066 in x and 3.3 in y per tick. x reaches -1 on the 16th tick, about half
	 * a second.
	 */
	private void stepAnimation() {
		animStart = animPoints.get(0);
		addPoint(animStart.x, animStart.y);
		animPoints.remove(0);
		skipNextRemove = true;
		
		if (animPoints.size() != 0) {
			animEnd = animPoints.get(0);
			float steps = Math.abs(animEnd.y - animStart.y)/100f;
			if (steps < 0.5f) {
				steps = 0.5f;
			}
			animStep.x = ((animEnd.x - animStart.x)/steps) * 0.033f;
			animStep.y = ((animEnd.y - animStart.y)/steps) * 0.033f;
		} else {
			animEnd = null;
		}
	}
		
	/**
	 * The layout params are cast to LinearLayout.LayoutParams. The height is 140 dp times percent,
	 * truncated to whole pixels.
	 */
	private void setBarHeight(RelativeLayout view, float percent) {
		int height = (int)(UiUtils.dipToPx(140) * percent);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		layoutParams.height = height; 
		view.setLayoutParams(layoutParams);
	}
	
	private void bindViews(View root) {
		loadingView = (LoadingView)root.findViewById(R.id.wait_loading);
		scoreHint = (TextView)root.findViewById(R.id.group_score_hint);
		perfectBg = (RelativeLayout)root.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)root.findViewById(R.id.good_bg);
		chartRoot = (RelativeLayout)root.findViewById(R.id.chart_root);
	}
	
	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}
	
	/**
	 * Adds the series and its renderer together, since achartengine pairs them by position. The
	 * name counts existing series, so the first is "Series 1".
	 */
	private void addSeries() {
		String name = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries newSeries = new XYSeries(name);
		dataset.addSeries(newSeries);
		
		series = newSeries;
		XYSeriesRenderer newRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(newRenderer);
		newRenderer.setPointStyle(PointStyle.CIRCLE);
		newRenderer.setFillPoints(false);
		newRenderer.setPointStrokeWidth(3f);
		newRenderer.setColor(-13257242);
		newRenderer.setLineWidth(3.0f);
		chartView.e();
	}
}
