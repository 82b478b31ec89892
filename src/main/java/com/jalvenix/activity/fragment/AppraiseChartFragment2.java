/*
 * Draws a single-line chart of one group member's "complete_count" figures and lets the user
 * switch between three time groupings through a choice dialog. setupData must run first because it
 * supplies the user whose id every load sends. Each grouping keeps its own cached list (dayData,
 * completeData, monthData); switchChartType plots the cached list at once and fetches with
 * AnalyseSummaryTask only while that list is still null. plotData then refills the one XYSeries
 * that createSeries made and rescales the Y axis through updateYAxis. The renderer, dataset and
 * chart view outlive the fragment's view, so a recreated view reattaches the same chart.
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
import com.jalvenix.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ChoiceDialog;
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

public class AppraiseChartFragment2 extends SmartCoverBaseFragment{

	private LoadingView loadingView;
	private RelativeLayout perfectBg, goodBg;
	private RelativeLayout chartRoot;
	
	private TextView selectTimeText;
	private RelativeLayout selectTimeRoot;
	private UserProfile profile;
	
	private LayoutInflater inflater = null;
	
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer = null;
	private GraphicalView chartView;
	
	private GroupUser user = null;
	
	private boolean firstLoad = true;
	
	private String chartType = null;
	
	/**
	 * Cached item lists per grouping; null means not fetched yet, and a successful fetch is kept
	 * for the life of the fragment.
	 */
	private ArrayList<String> monthData,dayData,completeData;
	
	/**
	 * The fetch in flight, if any; switchChartType cancels it before starting another, and each
	 * callback sets it back to null.
	 */
	private AnalyseSummaryTask loadTask = null;
	
	PointF current = null;
	PointF target = null;
	PointF step = new PointF();
	boolean moved = false;
	
	Handler handler = new Handler();
	
	/**
	 * 开始绘制曲线
	 */
	private Runnable animator = new Runnable() {

		@Override
		public void run() {
			if (target != null || points.size() != 0) {
				if (target == null) {
					advancePoint();
					handler.postDelayed(animator, 30);
				} else {
					current.x += step.x;
					current.y += step.y;

					if (moved) {
						moved = false;
					} else {
						series.remove(series.getItemCount() - 1);
					}

					if (current.x >= target.x) {
						advancePoint();
					} else {
						addPoint(current.x, current.y);
					}
					handler.postDelayed(animator, 30);
				}
			}
		}
	};

	/**
	 * 存储动态加的点的临时数据列表
	 */
	private ArrayList<PointF> points = new ArrayList<PointF>();

	/**
	 * Must run before any fetch, since the loads read user.getUser_id(); data has to be a
	 * GroupUser or the cast throws.
	 */
	@Override
	public void setupData(GroupsBaseActivity act, Object data, int pageIndex,
			TabPagerAdapter tab) {
		super.bindActivity(act, pageIndex, tab);
		user = (GroupUser)data;
	}

	@Override
	public void refreshData(boolean sync) {
		// chartType is null on first use and again after onDestroyView, so a new view starts on
		// the day grouping, drawn from cached dayData if there is any.
		if (chartType == null) {
			switchChartType("DAY");
		}
		else {
			chartView.e();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		profile = UserSession.getUserProfile();
		// Only refreshes when the host activity flagged this page, and clears the flag so the
		// refresh happens once.
		if(activity.getRefreshPageIndex() == pageIndex){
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
		View content = this.inflater.inflate(R.layout.page_group_user_appraise_complete, container, false);
		// bindViews has to run first, because both branches below add the chart to the chartRoot
		// it finds.
		bindViews(content);
		//设置表格绘图
		if(renderer == null)
        {
           // First view creation: build the renderer, the chart view and the series once.
           renderer = new XYMultipleSeriesRenderer();
           configureChart();
        }else{
        	// Later creations reuse the chart view made earlier; onDestroyView removed it from the
        	// old root, since Android does not let a view with a parent be added to another.
        	chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
		return content;
	}
	/**
	 * 表格样式设置
	 */
	private void configureChart() {
		// Must run after bindViews (it adds to chartRoot) and before any plot, since createSeries
		// at its end sets the series field that plotData and addPoint write to.
		renderer.setAxisTitleTextSize(UiUtils.dip2px(12));
        renderer.setChartTitleTextSize(UiUtils.dip2px(14));
        renderer.setLabelsTextSize(UiUtils.dip2px(12));
        renderer.setLegendTextSize(UiUtils.dip2px(14));
        renderer.setLabelsColor(Color.BLACK);
        renderer.setShowLabels(true);
        renderer.setShowLegend(false);
        renderer.setShowTickMarks(false);
        renderer.setLegendHeight(0);
        renderer.setMargins(new int[] { UiUtils.dip2px(20), UiUtils.dip2px(20), UiUtils.dip2px(20), UiUtils.dip2px(10) });
        renderer.setZoomButtonsVisible(false);
        renderer.setPointSize(8f);
        // The X window from -6.9 to 0.1 shows seven whole points, x = -6 through 0, which matches
        // the seven X labels set below.
        renderer.setXAxisMax(0.1f);
        renderer.setXAxisMin(-6.9f);
        renderer.setYAxisMax(100.1);
        renderer.setYAxisMin(0.1);
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(true, false); 
        // Limits are xMin, xMax, yMin, yMax; with panning on for X only, the user can drag back as
        // far as x = -30, that is 31 points, but not past the newest point at 0.
        renderer.setPanLimits(new double[]{-30,0.1,0.1,100.1});
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setMarginsColor(Color.TRANSPARENT);
        renderer.setGridColor(0xffd4d1ca);
        renderer.setShowGrid(true);
        renderer.setXLabels(7);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabels(5);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setFitLegend(false);
        renderer.setInScroll(true);
        //围标和表格相连接
        chartView = ChartFactory.a(activity, dataset, renderer, "");
        
        chartView.setBackgroundColor(Color.TRANSPARENT);
        
        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(10);
        chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // On press the enclosing ViewPager is told not to steal the gesture, so a horizontal drag
        // pans the chart instead of changing page; release or cancel hands control back. This cast
        // assumes the host is GroupOneUserAppraiseActivity.
        chartView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(true);
		        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
		                || event.getAction() == MotionEvent.ACTION_UP) {
		        	((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(false);
		        }
				// Returning false leaves the event for the chart's own pan handling.
				return false;
			}
		});
        createSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the chart so the next onCreateView can add it to the new root, and clears
		// chartType so refreshData selects a grouping again.
		chartRoot.removeView(chartView);
		chartType = null;
	}

	/**
	 * 取出下一个点并计算移向其后目标点的步长
	 */
	private void advancePoint() {
		current = points.get(0);
		addPoint(current.x, current.y);
		points.remove(0);
		moved = true;
		if (points.size() != 0) {
			target = points.get(0);
			float distance = Math.abs(target.y - current.y) / 100F;
			if (distance < 0.5F) {
				distance = 0.5F;
			}
			step.x = (target.x - current.x) / distance * 0.033F;
			step.y = (target.y - current.y) / distance * 0.033F;
		} else {
			target = null;
		}
	}

	/**
	 * 页面绑定
	 * @param view
	 */
	private void bindViews(View view) {
		// Runs on every view creation and replaces all view references, so older views are no
		// longer touched.
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);
		// Fixes this bar at its full 140dp height; goodBg is found but not resized.
		setBarHeight(perfectBg, 100);
		
		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
		selectTimeText = (TextView) view.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout) view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChoiceDialog.create(activity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Dialog positions 0, 1 and 2 map to the three groupings; any other value
						// is ignored.
						if (which == 0) {
							switchChartType("DAY");
						}
						else if (which == 1) {
							switchChartType("");
						}
						else if (which == 2) {
							switchChartType("TYPE_MONTH");
						}
					}
				}).show();
				
			}
		});
	}
	
	
	/**
	 * 切换图表类型
	 * @param type
	 */
	private void switchChartType(final String type) {
		
		// Picking the grouping already shown does nothing; a null chartType never equals the
		// argument, so the first call always goes through.
		if (!type.equals(chartType)) {
			chartType = type;
			chartView.setDayChartType(type);
			// Cancel any earlier fetch before a new one can start, so at most one
			// AnalyseSummaryTask is in flight.
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			
			if (chartType.equals("DAY")) {
				selectTimeText.setText("");
				// Plotting before the null check means a grouping with no cache is drawn empty at
				// once, with the Y axis reset to 0 to 10, while the fetch runs.
				plotData(dayData);
				if(dayData == null){
					// The loading view replaces the chart while the fetch runs; onResult restores
					// the chart even when the result is null, and in that case the cache stays
					// null so the next switch to this grouping fetches again.
					loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), 
							"complete_count", "day", user.getUser_id(),1, new AnalyseSummaryTask.LoadCallback() {
						
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContentWrapper object) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if(object != null){
								dayData = object.getItems();
								plotData(dayData);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR,new Void[]{});
				}
			}
			else if (chartType.equals("")) {
				selectTimeText.setText("");
				plotData(completeData);
				if(completeData == null){
					loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), 
							"complete_count", "", user.getUser_id(),1, new AnalyseSummaryTask.LoadCallback() {
						
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContentWrapper object) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if(object != null){
								completeData = object.getItems();
								//对集合取反向后的集合添加值到X轴
								plotData(completeData);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR,new Void[]{});
				}
			}
			else if (chartType.equals("TYPE_MONTH")) {
				selectTimeText.setText("");
				plotData(monthData);
				if(monthData == null){
					loadTask = new AnalyseSummaryTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), 
							"complete_count", "month", user.getUser_id(),1, new AnalyseSummaryTask.LoadCallback() {
						
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContentWrapper object) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							loadTask = null;
							if(object != null){
								monthData = object.getItems();
								plotData(monthData);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR,new Void[]{});
				}
			}
		}
	}

	/**
	 * 对表格进行填充数据
	 * @param data
	 */
	private void plotData(ArrayList<String> data) {
		// Each call starts from an empty series, so a switch never mixes groupings.
		series.clear();
		
		if (data != null) {
			int size = data.size();
			float number = 0;
			// Item i is placed at x = -i, so item 0 sits at the right edge, x = 0. With three
			// items the loop adds x = -2, -1, then 0, leaving the series sorted by rising x.
			for (int i = size - 1; i >= 0; i--) {
				number = UiUtils.parseFloat(data.get(i), 0);
				series.add(-i, number);
			}
		}
		
		// Runs with null too, which gives the default 0 to 10 scale.
		updateYAxis(data);
		
		chartView.e();
	}

	/**
	 * 更新Y轴数据
	 * @param data 
	 */
	private void updateYAxis(ArrayList<String> data) {
		float number = 0;
		float maxNumber = 0;
		if (data != null) {
			int size = data.size();
			for (int i = 0; i< size; i++) {
				number = UiUtils.parseFloat(data.get(i), 0);
				if (number > maxNumber) {
					maxNumber = number;
				}
			}
		}
		
		// Raises the largest value to the next multiple of 10, always adding headroom: 37 becomes
		// 40, 40 becomes 50 and 0 (empty or null data) becomes 10.
		maxNumber = maxNumber + 10 - ((int)maxNumber % 10);
		
		
		// The 0.1 offsets on both ends match the bounds set in configureChart.
		renderer.setYAxisMin(0.1f);
		renderer.setYAxisMax(maxNumber + 0.1f);
	}
	
	/**
	 * 添加一个点
	 * 
	 * @param x
	 * @param y
	 */
	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}
	
	/**
	 * 表格添加新的series
	 */
	private void createSeries() {
		// The title counts the series already in the dataset, so the first call yields "Series 1";
		// the legend is hidden, so the title is not shown.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries mSeries = new XYSeries(seriesTitle);
		dataset.addSeries(mSeries);
		series = mSeries;

		XYSeriesRenderer mRenderer = new XYSeriesRenderer();
		// Series renderers pair with dataset series by order, so this renderer styles the series
		// just added.
		renderer.addSeriesRenderer(mRenderer);

		// 配置曲线显示的样式
		mRenderer.setPointStyle(PointStyle.CIRCLE);
		mRenderer.setFillPoints(false);
		mRenderer.setPointStrokeWidth(3f);
		mRenderer.setColor(0xff35b5e6);
		mRenderer.setLineWidth(3f);
		chartView.e();
	}
	
	/**
	 * 对象高度的设置和视图更新
	 * @param view
	 * @param percent 高的百分比
	 */
	private void setBarHeight(RelativeLayout view, int percent) {
		// Scales a 140dp full height by percent: 100 gives 140dp and 50 gives 70dp. The view's
		// layout parameters must be LinearLayout ones or the cast throws.
		float height = percent / 100F * UiUtils.dip2px(140);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.height = (int) height;
		view.setLayoutParams(lp);
	}
	
}
