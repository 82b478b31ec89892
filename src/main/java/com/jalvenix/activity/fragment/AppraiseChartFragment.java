/*
 * Draws a group's completion counts as a line chart, with the range (day, month, or an empty type
 * string) chosen from a dialog. setupData binds the activity and group. onCreateView builds the
 * chart once and re-attaches the same chart view whenever the view is recreated. onResume plots
 * through switchTimeType, but only when this page is the pager's current one. Each range's values
 * are fetched once by an AnalyseSummaryTask and cached in its own list, so later switches plot
 * from memory. A Handler-posted runnable can step a line toward queued points, sharing
 * currentPoint, targetPoint, step and skipRemove with nextPoint.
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

import com.jalvenix.activity.GroupAppraiseActivity;
import com.jalvenix.base.AnalyseSummaryTask;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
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

public class AppraiseChartFragment extends SmartCoverBaseFragment {

	private GroupInfoContent.GroupInfo groupInfo;
	private RelativeLayout chartRoot;
	private RelativeLayout perfectBg, goodBg;

	private LayoutInflater inflater = null;

	/**
	 * The dataset, renderer and chartView fields outlive onDestroyView, so the chart and its
	 * series are reused when the view is recreated.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = null;

	private XYSeries series;
	private org.achartengine.b_2 chartView;
	private TextView selectTimeText;
	private RelativeLayout selectTimeRoot;
	private RelativeLayout tipLayout;
	private LoadingView loadingView;

	@SuppressWarnings("unused")
	private boolean ready = true;
	private String timeType = null;
	private ArrayList<String> dayItems, monthItems, allItems;

	private AnalyseSummaryTask loadTask = null;
	/**
	 * Animation state: currentPoint moves by step on each tick until its x reaches targetPoint.
	 */
	PointF currentPoint = null, targetPoint = null;
	PointF step = new PointF();
	/**
	 * Set when nextPoint has just added a fixed point, so the next tick does not remove it as if
	 * it were the moving tip.
	 */
	boolean skipRemove = false;

	Handler handler = new Handler();
	/**
	 * Queue of points the animation walks through in order; index 0 is always the next target.
	 */
	private ArrayList<PointF> pendingPoints;

	public AppraiseChartFragment() {
		pendingPoints = new ArrayList<PointF>();
		renderer = null;
	}

	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int index, TabPagerAdapter adapter) {
		// Must run before onCreateView, because configureChart passes activity to the chart and
		// switchTimeType reads groupInfo.
		super.bindActivity(activity, index, adapter);

		this.groupInfo = (GroupInfoContent.GroupInfo) data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pages that are not visible skip the refresh.
		if (this.activity.getCurrentPageIndex() == this.pageIndex) {
			this.activity.onCurrentPageResumed();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View resultView = this.inflater.inflate(R.layout.page_group_appraise_complete, container, false);
		bindViews(resultView);

		// The renderer is created only on the first view creation. Later calls just re-add the
		// chartView that onDestroyView detached from the old chartRoot.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			configureChart();
		} else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return resultView;
	}

	private void configureChart() {
		// 设置图标中的文字大小
		renderer.setAxisTitleTextSize(UiUtils.dip2px(12));
		renderer.setChartTitleTextSize(UiUtils.dip2px(14));
		renderer.setLabelsTextSize(UiUtils.dip2px(12));
		renderer.setLegendTextSize(UiUtils.dip2px(14));
		renderer.setLabelsColor(Color.BLACK);

		// 设置是否显示图例
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);

		// achartengine reads margins as top, left, bottom, right.
		renderer.setMargins(new int[] { UiUtils.dip2px(20), UiUtils.dip2px(20), UiUtils.dip2px(20), UiUtils.dip2px(10) });

		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);

		// 设置X轴的显示范围
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		// The pan limits let the user drag left as far as x = -30, about a month of daily points.
		// Panning is horizontal only and the Y range stays fixed.
		renderer.setPanLimits(new double[] { -30, 0.1, 0.1, 100.1 });

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);

		renderer.setGridColor(0xFFD4D1CA);
		renderer.setShowGrid(true);

		// Seven labels match the seven-unit window from -6.9 to 0.1, one for each point at x = 0,
		// -1, …, -6.
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);

		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setFitLegend(false);
		renderer.setInScroll(true);

		// Built once and kept in a field, so the series added below stays attached to this same
		// view across view recreation.
		chartView = org.achartengine.a_2.a(activity, dataset, renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);

		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);

		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		chartView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the chart, the ViewPager may not intercept, so a
				// horizontal pan does not turn the page.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupAppraiseActivity) activity).getViewPager().requestDisallowInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					((GroupAppraiseActivity) activity).getViewPager().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false leaves the event to the chart's own touch handling.
				return false;
			}
		});

		// Requires chartView to exist, because addSeries calls e() on it.
		addSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the kept chart so it can be added to the next inflated chartRoot.
		chartRoot.removeView(chartView);
		// Clearing timeType makes the next refreshData go through switchTimeType("DAY") again,
		// which re-plots from the cached dayItems.
		timeType = null;
	}

	@Override
	public void refreshData(boolean animate) {
		// animate is not read.
		if (timeType == null) {
			switchTimeType("DAY");
		} else {
			chartView.e();
			updateTipVisibility();
		}
	}

	private Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			// Empty queue and no target: the runnable does not repost itself, so the loop stops.
			if (targetPoint == null && pendingPoints.size() == 0) {

			} else {
				if (targetPoint == null) {
					nextPoint();
					handler.postDelayed(animationRunnable, 30);
				} else {
					// Replaces the previous tip point with one moved by step. When skipRemove is
					// set, the last point is the fixed one from nextPoint and is kept.
					currentPoint.x += step.x;
					currentPoint.y += step.y;
					if (skipRemove) {
						skipRemove = false;
					} else {
						series.remove(series.getItemCount() - 1);
					}
					// Once x reaches or passes the target, nextPoint adds the target itself as a
					// fixed point instead of an overshooting tip.
					if (currentPoint.x >= targetPoint.x) {
						nextPoint();
					} else {
						addPoint(currentPoint.x, currentPoint.y);
					}
					handler.postDelayed(animationRunnable, 30);
				}
			}
		}
	};

	private void nextPoint() {
		// Precondition: pendingPoints is not empty, otherwise get(0) throws.
		currentPoint = pendingPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pendingPoints.remove(0);
		skipRemove = true;
		if (pendingPoints.size() != 0) {
			targetPoint = pendingPoints.get(0);
			// 每100像素走1秒,至少0.5秒
			float duration = Math.abs(targetPoint.y - currentPoint.y) / 100;
			if (duration < 0.5f) {
				duration = 0.5f;
			}
			// With about 33 ms per tick, the step covers the gap in duration seconds. For (0,20)
			// to (1,80): duration = 60/100 = 0.6, step.x = 1/0.6*0.033 ≈ 0.055, step.y =
			// 60/0.6*0.033 = 3.3, about 18 ticks.
			step.x = (targetPoint.x - currentPoint.x) / duration * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / duration * 0.033f;
		} else {
			targetPoint = null;
		}
	}

	private void setLayoutHeightPercent(RelativeLayout layout, int percent) {
		// A percent of a 140 dp height in pixels; 100 gives the full 140 dp.
		int height = (int) (percent / 100.0f * UiUtils.dip2px(140));
		// The cast requires the layout's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
	}

	private void bindViews(View resultView) {
		loadingView = (LoadingView) resultView.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);

		perfectBg = (RelativeLayout) resultView.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) resultView.findViewById(R.id.good_bg);
		setLayoutHeightPercent(perfectBg, 100);
		chartRoot = (RelativeLayout) resultView.findViewById(R.id.chart_root);

		selectTimeText = (TextView) resultView.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout) resultView.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChoiceDialog.create(activity, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							switchTimeType("DAY");
						} else if (which == 1) {
							switchTimeType("");
						} else if (which == 2) {
							switchTimeType("TYPE_MONTH");
						}
					}

				}).show();
			}
		});
		tipLayout = (RelativeLayout) resultView.findViewById(R.id.tip_root);
		tipLayout.setVisibility(View.INVISIBLE);
		tipLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching the tip hides it and stores the choice, so updateTipVisibility
					// keeps it hidden afterwards.
					AppConfigs.setShowChartTip(activity, false);
					tipLayout.setVisibility(View.INVISIBLE);
				}
				// Returning false lets the touch continue to the views below.
				return false;
			}
		});
	}

	private void updateTipVisibility() {
		if (AppConfigs.isShowChartTip(activity)) {
			tipLayout.setVisibility(View.VISIBLE);
		} else {
			tipLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}

	private void addSeries() {
		// Numbered from the current count, so the first series is "Series 1". The legend is
		// hidden, so the title is not shown.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries newSeries = new XYSeries(seriesTitle);
		dataset.addSeries(newSeries);
		series = newSeries;
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		// The local renderer shadows the field. It is added as the dataset gains the series, so
		// both stay paired by position.
		this.renderer.addSeriesRenderer(renderer);
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(false);
		renderer.setPointStrokeWidth(3);
		renderer.setColor(0xFF35B5E6);
		renderer.setLineWidth(3);
		chartView.e();
	}

	private void switchTimeType(String type) {
		// Choosing the current type again does nothing.
		if (!type.equals(timeType)) {
			timeType = type;
			chartView.setDayChartType(timeType);
			// Cancels an unfinished load from the previous type before starting another.
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			if (timeType.equals("DAY")) {
				selectTimeText.setText("");
				// Plots the cache at once. A null cache clears the series and gives a Y axis of
				// 0.1 to 10.1 while the load runs.
				plotItems(dayItems);
				// Only a null cache triggers a request. The cached lists are set only in onResult,
				// so each type is fetched at most once per fragment instance, unless a load fails.
				if (dayItems == null) {
					loadTask = new AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "complete_count", "day", "", 1, new AnalyseSummaryTask.LoadCallback() {

						@Override
						public void onStart() {
							tipLayout.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper data) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if (data != null) {
								dayItems = data.getItems();
								plotItems(dayItems);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			} else if (timeType.equals("")) {
				selectTimeText.setText("");
				plotItems(allItems);
				if (allItems == null) {
					loadTask = new AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "complete_count", "", "", 1, new AnalyseSummaryTask.LoadCallback() {

						@Override
						public void onStart() {
							tipLayout.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper data) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if (data != null) {
								allItems = data.getItems();
								plotItems(allItems);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			} else if (timeType.equals("TYPE_MONTH")) {
				selectTimeText.setText("");
				plotItems(monthItems);
				if (monthItems == null) {
					loadTask = new AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "complete_count", "month", "", 1, new AnalyseSummaryTask.LoadCallback() {

						@Override
						public void onStart() {
							tipLayout.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper data) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if (data != null) {
								monthItems = data.getItems();
								plotItems(monthItems);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		}
	}

	private void updateYAxis(ArrayList<String> items) {

		float maxValue = 0.0f;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				float value = UiUtils.parseFloat(items.get(i), 0.0f);
				if (value > maxValue) {
					maxValue = value;
				}
			}
		}

		renderer.setYAxisMin(0.1f);
		// The float is cut to an int before the modulo. For a max of 47.3: (int) 47.3 = 47, 47 %
		// 10 = 7.
		int hundred = (int)maxValue % 10;
		// Rounds up to the next multiple of 10 plus any fraction: 10 + 47.3 - 7 = 50.3, giving an
		// axis top of 50.4. A max of 0 gives 10.
		maxValue = 10 + maxValue - hundred;
		renderer.setYAxisMax(maxValue + 0.1f);
	}

	private void plotItems(ArrayList<String> items) {
		series.clear();
		if (items != null) {
			// Item i goes to x = -i, so item 0 sits at the right edge (x = 0). Adding from the
			// highest index keeps x values ascending in the series.
			for (int i = items.size() - 1; i >= 0; i--) {
				float yValue = UiUtils.parseFloat(items.get(i), 0.0f);
				// Unparsable values plot as 0.
				series.add(-i, yValue);
			}
		}
		updateYAxis(items);
		chartView.e();
		updateTipVisibility();
	}
}
