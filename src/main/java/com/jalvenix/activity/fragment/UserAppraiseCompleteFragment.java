/*
 * Plots the items fetched for the metric "complete_count" as a line chart on a pager page, with a
 * choice dialog that switches between three time types. Each type's items are fetched once through
 * AnalyseDetailTask and cached in their own list, so later switches redraw from the cache. The
 * chart object, dataset and renderer are built on the first onCreateView and live as long as the
 * fragment; each later view only re-attaches the chart, and onDestroyView detaches it. onResume
 * calls onVisible only when this page is the pager's current one, and onVisible selects DAY the
 * first time. A Handler-driven routine can also step an interpolated point through pendingPoints
 * on the same series.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.UserCompanyAppraiseActivity;
import com.jalvenix.base.AnalyseDetailTask;
import com.jalvenix.base.AnalyseDetailTask.LoadCallback;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ChoiceDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;

import org.achartengine.a_2;
import org.achartengine.b_2;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UserAppraiseCompleteFragment extends AbstractAppraiseFragment {

	private UserCompanyAppraiseActivity activity = null;
	
	private LayoutInflater inflater = null;
	
	/**
	 * Index of this page in the host's pager; onResume compares it with activity.getCurrentPage()
	 * so that only the page on screen reacts.
	 */
	private int position = 0;
	
	private LoadingView loadingView;
	private RelativeLayout chartRoot;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	
	/**
	 * Created once in initChart and kept across view recreations; it is moved from the old
	 * chartRoot to the new one rather than rebuilt.
	 */
	private b_2 chartView;
	
	/**
	 * Holds the single series that addSeries creates.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	/**
	 * Null until the first onCreateView; the null check there decides whether the chart must be
	 * built or only re-attached.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	
	private GroupUser groupUser = null;
	
	private UserProfile userProfile;
	
	
	private boolean isFirst = true;
	
	/**
	 * Cached items for the three time types, newest first; null means not loaded yet or the last
	 * load returned no wrapper, which lets switchTimeType fetch again.
	 */
	private ArrayList<String> defaultItems;
	private ArrayList<String> dayItems;
	private ArrayList<String> monthItems;
	
	
	/**
	 * Selected time type, or null when none has been applied; onVisible treats null as the cue to
	 * make the first selection, and onDestroyView resets it so the next view plots again.
	 */
	private String currentType = null;
	
	@Override
	public void init(Activity activity, Object extra, int position) {
		this.activity = (UserCompanyAppraiseActivity)activity;
		this.position = position;
		groupUser = (GroupUser)extra;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		userProfile = UserSession.getUserProfile();
		// Pages kept alive by the pager but not on screen stay idle until they become current.
		if (activity.getCurrentPage() == position) {
			activity.notifyPageShown();
			onVisible(false);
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
		View view = this.inflater.inflate(R.layout.page_group_user_appraise_complete,
				container, false);
		
		// Views are bound first because both initChart and the re-attach branch add to chartRoot.
		bindViews(view);
		
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			initChart();
		}
		else {
			// A later view creation reuses the chart object; Android requires it to have no
			// parent, which onDestroyView ensures by removing it from the old chartRoot.
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
		}
		
		return view;
	}
	
	private void initChart() {
		renderer.setAxisTitleTextSize(UiUtils.dipToPx(12));
		renderer.setChartTitleTextSize(UiUtils.dipToPx(14));
		renderer.setLabelsTextSize(UiUtils.dipToPx(12));
		renderer.setLegendTextSize(UiUtils.dipToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		
		renderer.setMargins(new int[] { UiUtils.dipToPx(20), UiUtils.dipToPx(20), UiUtils.dipToPx(20), UiUtils.dipToPx(10) });
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		// The X window from -6.9 to 0.1 fits the seven points at x = -6..0 that plotData places,
		// with a small pad; panning is horizontal only and stops at x = -30, which is the 31st
		// item.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		// Placeholder Y bounds; updateYAxis replaces them on every plot.
		renderer.setYAxisMax(100.1d);
		renderer.setYAxisMin(0.1d);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[]{-30, 0.1, 0.1, 100.1});
		
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xFFD4D1CA);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Align.RIGHT);
		
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		
		// The chart object is created only after the renderer is configured; click handling is
		// then turned off on the same renderer instance.
		chartView = a_2.a(activity, dataset, renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// While a finger is down on the chart, the pager is asked not to intercept, so a
		// horizontal drag pans the chart instead of turning the page; the request is released on
		// up or cancel.
		chartView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					activity.getPager().requestDisallowInterceptTouchEvent(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					activity.getPager().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false leaves the event unconsumed, so the chart view's own touch
				// handling still runs.
				return false;
			}
		});
		
		// Must come after the chart is created because addSeries calls chartView.e(); it also sets
		// the series field that plotData clears.
		addSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaching here lets the next onCreateView add the same chart to a new chartRoot.
		chartRoot.removeView(chartView);
		currentType = null;
	}

	@Override
	public void onVisible(boolean firstTimeVisible) {
		// The firstTimeVisible argument is not read; the choice rests on currentType alone.
		if (currentType == null) {
			switchTimeType("DAY");
		}
		else {
			chartView.e();
		}
	}
	
	/**
	 * Plots the head of pendingPoints as the new current point and aims at the next one, so
	 * pendingPoints must not be empty. The divisor grows with vertical distance: a rise of 20
	 * gives 0.2, which is raised to the floor of 0.5, so each tick covers 0.066 of the gap (about
	 * 15 ticks); a rise of 300 gives 3, so each tick covers 0.011 of the gap.
	 */
	private void moveToNextPoint(){
		currentPoint = pendingPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pendingPoints.remove(0);
		// Tells animRunnable not to remove this freshly added point on its next tick.
		justStarted = true;
		if(pendingPoints.size() != 0){
			targetPoint = pendingPoints.get(0);
			float step = Math.abs(targetPoint.y - currentPoint.y) / 100;
			if(step < 0.5f)
				step = 0.5f;
			this.step.x = (targetPoint.x - currentPoint.x)/step * 0.033f;
			this.step.y = (targetPoint.y - currentPoint.y)/step * 0.033f;
		}else{
			targetPoint = null;
		}
	}
	
	private void setBarHeight(RelativeLayout layout, int height) {
		// height is a percentage of 140 dp: 100 gives the full dipToPx(140) and 50 gives half,
		// truncated to an int. The cast below requires the bar's parent to be a LinearLayout.
		int realHeight = (int)(((float)height/(float)100) * (float)UiUtils.dipToPx(140));
		LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)layout.getLayoutParams();
		params.height = realHeight;
		layout.setLayoutParams(params);
	}
	
	private void bindViews(View view) {
		loadingView = (LoadingView)view.findViewById(R.id.wait_loading);
		perfectBg = (RelativeLayout)view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)view.findViewById(R.id.good_bg);
		// Only the perfect bar is sized here, to the full 140 dp; goodBg keeps its layout height.
		setBarHeight(perfectBg, 100);
		
		chartRoot = (RelativeLayout)view.findViewById(R.id.chart_root);
		selectTimeText = (TextView)view.findViewById(R.id.select_time_text);
		
		selectTimeRoot = (RelativeLayout)view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The choice index maps to a time type: 0 to DAY, 1 to the empty-string type and 2
				// to TYPE_MONTH; any other index does nothing.
				ChoiceDialog.create(activity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							switchTimeType("DAY");
						}
						else if (which == 1) {
							switchTimeType("");
						}
						else if (which == 2) {
							switchTimeType("TYPE_MONTH");
						}
					}
				}).show();
			}
		});
	}
	
	private void switchTimeType(String type) {
		// Choosing the current type again does nothing and starts no reload; type is never null
		// here, so a null currentType compares unequal.
		if (type.equals(currentType)) {
			return;
		}

		currentType = type;
		// The chart object is told the new type before any data is plotted.
		chartView.setDayChartType(currentType);
		
		// Cancels the load for the previous type, so at most one task is pending.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (currentType.equals("DAY")) {
			selectTimeText.setText("");
			// Cached items are drawn at once, or an empty series when the cache is null; the fetch
			// below runs only in that null case.
			plotData(dayItems);
			if (dayItems == null) {
				// Requests the "complete_count" metric with range "day" for the group and user of
				// the GroupUser passed to init.
				loadTask = new AnalyseDetailTask(
						activity,
						groupUser.getGroup_id(),
						"complete_count",
						"day",
						groupUser.getUser_id(),
						1,
						new LoadCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}
							
							@Override
							public void onResult(AnalyseDetailContentWrapper wrapper) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								
								// Clearing loadTask marks that nothing is pending; a null wrapper
								// leaves dayItems null, so the next switch to DAY fetches again.
								loadTask = null;
								if (wrapper != null) {
									dayItems = wrapper.getItems();
									plotData(dayItems);
								}
							}
						});
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
		else if (currentType.equals("")) {
			selectTimeText.setText("");
			plotData(defaultItems);
			if (defaultItems == null) {
				// Same request with an empty range; the result is cached in defaultItems.
				loadTask = new AnalyseDetailTask(
						activity,
						groupUser.getGroup_id(),
						"complete_count",
						"",
						groupUser.getUser_id(),
						1,
						new LoadCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}
							
							@Override
							public void onResult(AnalyseDetailContentWrapper wrapper) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								
								loadTask = null;
								if (wrapper != null) {
									defaultItems = wrapper.getItems();
									plotData(defaultItems);
								}
							}
						});
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
		else if (currentType.equals("TYPE_MONTH")) {
			selectTimeText.setText("");
			plotData(monthItems);
			if (monthItems == null) {
				// Same request with range "month"; the result is cached in monthItems.
				loadTask = new AnalyseDetailTask(
						activity,
						groupUser.getGroup_id(),
						"complete_count",
						"month",
						groupUser.getUser_id(),
						1,
						new LoadCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}
							
							@Override
							public void onResult(AnalyseDetailContentWrapper wrapper) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								
								loadTask = null;
								if (wrapper != null) {
									monthItems = wrapper.getItems();
									plotData(monthItems);
								}
							}
						});
				loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
	}
	
	/**
	 * The load in progress, or null; it is set before execution and cleared in onResult or by the
	 * next switch.
	 */
	private AnalyseDetailTask loadTask = null;
	
	/**
	 * Rebuilds the series in reverse index order with x = -i: for items a, b, c the points are
	 * (-2, c), (-1, b) and (0, a), so item 0 sits at the right edge. Each string goes through
	 * UiUtils.parseFloat with 0 as the fallback argument, and a null list leaves the series empty.
	 */
	private void plotData(ArrayList<String> items) {
		series.clear();
		
		if (items != null) {
			for (int i=items.size()-1; i>=0; i--) {
				float date = UiUtils.parseFloat(items.get(i), 0f);
				series.add(-i, date);
			}
		}
		
		updateYAxis(items);
		
		chartView.e();
	}
	
	/**
	 * Takes the largest parsed value, starting from 0, so a null, empty or all-negative list gives
	 * 0.
	 */
	private void updateYAxis(ArrayList<String> items) {
		float maxY = 0.0f;
		if (items != null) {
			for (int i=0; i<items.size(); i++) {
				float date = UiUtils.parseFloat(items.get(i), 0f);
				if (date > maxY) {
					maxY = date;
				}
			}
		}
		// lift the axis top above the largest value by up to ten units
		int y = (int)maxY;
		// For a maximum of 37.5: y = 37 and 37 % 10 = 7, so the top becomes 10 + 37.5 - 7 = 40.5
		// and the axis max 40.6; a maximum of 40 gives 50, and no items give 10.
		maxY = 10.0f + maxY - y % 10;
		
		renderer.setYAxisMin(0.1f);
		renderer.setYAxisMax(maxY + 0.1f);
	}
	
	/**
	 * Animation state shared by animRunnable and moveToNextPoint: the moving point, the pending
	 * point it heads for, and the increment per tick.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	
	PointF step = new PointF();
	
	boolean justStarted = false;
	
	/**
	 * Built with no Looper argument, so it posts to the thread that constructed the fragment.
	 */
	Handler handler = new Handler();
	
	/**
	 * Each tick, 30 ms apart, moves currentPoint by step and replaces the last series point with
	 * it; once it reaches the target's x, moveToNextPoint takes over. Posting stops when there is
	 * no target and no pending point.
	 */
	private Runnable animRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(targetPoint == null && pendingPoints.size() == 0){
				return;
			}
			
			if(targetPoint == null){
				moveToNextPoint();
				handler.postDelayed(animRunnable, 30);
			}else{
				currentPoint.x += step.x;
				currentPoint.y += step.y;
				
				if(justStarted){
					justStarted = false;
				}else{
					// Drops the interpolated point from the previous tick, so only one moving
					// point is in the series at a time.
					series.remove(series.getItemCount()-1);
				}
				
				// Progress is judged on x alone, so a target whose x lies left of the start is
				// reached on the first tick.
				if(currentPoint.x >= targetPoint.x){
					moveToNextPoint();
				}else{
					addPoint(currentPoint.x, currentPoint.y);
				}
				
				handler.postDelayed(animRunnable, 30);
			}
		}
	};
	
	private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();
	
	private void addPoint(double x, double y) {
			series.add(x, y);
			chartView.e();
	}
	
	/**
	 * The title counts the existing series, so the first is "Series 1". The series renderer is
	 * added right after the series so that their indexes in dataset and renderer line up.
	 */
	private void addSeries() {
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		this.renderer.addSeriesRenderer(renderer);

		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(false);
		renderer.setPointStrokeWidth(3f);
		renderer.setColor(0xFF35B5E6);
		renderer.setLineWidth(3f);
		
		
		chartView.e();
	}

	
}
