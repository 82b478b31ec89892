/*
 * Shows the user's score history as an animated line chart, with two background bands sized from
 * the perfect and good score ranges, a hint sentence and a WeChat share button. setupData must run
 * before onCreateView, because binding the views and setting up the chart both read the analysis
 * it stores. The first refresh while this page is current and not scrolling turns the scores into
 * a point queue. It then starts a handler loop that draws the line segment by segment every 30 ms.
 * After a share succeeds elsewhere, onResume clears the shared success flag and reports the share
 * in the background.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.AppraiseActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.WeChatShareHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserAnalysisContent.Score;
import com.jalvenix.content.UserAnalysisContent.UserAnalysis;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.groups.wxapi.WXEntryActivity;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraiseScoreFragment3 extends SmartCoverBaseFragment
{
	private RelativeLayout chartContainer;
    private GraphicalView chartView;
    private LayoutInflater inflater = null;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = null;
    private TextView scoreHint;
    private RelativeLayout perfectBg;
    private RelativeLayout goodBg;
    private LinearLayout shareWeixinBtn;
    private TextView shareWeixinBtnText;
    
    private UserProfile userProfile;
    private UserAnalysis analysis = null;
    
    /**
     * True until the first non-scrolling refresh; keeps the point queue from being filled and the
     * animation from being started more than once.
     */
    private boolean firstLoad = true;//标记是否第一次打开page3
    
    
    @Override
    public void setupData(GroupsBaseActivity paramActivity, Object paramObject,int paramInt1,TabPagerAdapter paramTabPagerAdapter)
    {
    	// The activity, page index and adapter go to the base class; the object is cast without a
    	// check, so it must be a UserAnalysis.
    	super.bindActivity(paramActivity,paramInt1,paramTabPagerAdapter);
        analysis = (UserAnalysis)paramObject;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The profile is read on each resume, so the share link and the share report use the
        // profile current at that moment.
        userProfile = UserSession.getUserProfile();
        // Only the page currently shown in the pager marks itself shown and refreshes; other pages
        // wait until they become current.
        if( activity.getCurrentPage() == pageIndex )
    	{
        	activity.markPageShown();
        	refreshData(false);
    	}
        if( WXEntryActivity.shareSucceeded)
        {
        	// The flag is cleared before the report starts, so one successful share is reported
        	// once even if the fragment resumes again.
        	WXEntryActivity.shareSucceeded = false;
        	new FetchDataTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle)
    {
        super.onViewCreated(paramView, paramBundle);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        this.inflater = paramLayoutInflater;
        View localView = this.inflater.inflate(R.layout.page_appraise_score, paramViewGroup, false);
        // Views must be bound before setupChart, which resizes the band layouts and adds the chart
        // to chartContainer.
        bindViews(localView);
        // The renderer survives view recreation, so the same instance is configured again when the
        // view is rebuilt.
        if (renderer == null) {
            renderer = new XYMultipleSeriesRenderer();
        }
        setupChart();
        return localView;
    }

    private void setupChart()
    {
        renderer.setAxisTitleTextSize(UiUtils.dipToPx(12.0F));
        renderer.setChartTitleTextSize(UiUtils.dipToPx(14.0F));
        renderer.setLabelsTextSize(UiUtils.dipToPx(12.0F));
        renderer.setLegendTextSize(UiUtils.dipToPx(14.0F));
        renderer.setLabelsColor(Color.BLACK);
        renderer.setShowLabels(true);
        renderer.setShowLegend(false);
        renderer.setShowTickMarks(false);
        renderer.setLegendHeight(0);
        renderer.setMargins(new int[]{UiUtils.dipToPx(20.0F)
            , UiUtils.dipToPx(20.0F), UiUtils.dipToPx(20.0F), UiUtils.dipToPx(10.0F)});
        renderer.setZoomButtonsVisible(false);
        renderer.setPointSize(8.0F);

        // The x range -6.9 to 0.1 fits seven points at x = -6 through 0, oldest to newest, with a
        // small margin; y covers scores 0 to 100.
        renderer.setXAxisMax(0.1F);
        renderer.setXAxisMin(-6.9F);
        renderer.setYAxisMax(100.1D);
        renderer.setYAxisMin(0.1D);
        
        this.adjustBgHeights();
        
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(false);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setMarginsColor(Color.TRANSPARENT);

        renderer.setGridColor(0xffd4d1ca);
        renderer.setShowGrid(true);

        renderer.setXLabels(7);
        renderer.setXLabelsAlign(Align.CENTER);

        renderer.setYLabels(5);
        renderer.setYLabelsAlign(Align.RIGHT);

        renderer.setFitLegend(false);
        renderer.setInScroll(true);

        
        // The chart view is created only after the renderer is configured, and it must exist
        // before initSeries runs.
        chartView = ChartFactory.getTimeChartView(activity, dataset, renderer, "");
        chartView.setBackgroundColor(Color.TRANSPARENT);
        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(10);
        
        this.chartContainer.addView(chartView, new ViewGroup.LayoutParams(-1, -1));
        // While a finger is down on the chart, the ViewPager is told not to intercept, so dragging
        // on the chart does not switch pages; up or cancel hands the gesture back to the pager.
        chartView.setOnTouchListener(new OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                	((AppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(true);
                }
                else if( event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                {
                	((AppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the chart view's own handling.
                return false;
            }
            
        });
        
        this.initSeries();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void refreshData(boolean isMainPageScrolling)
    {
    	// Nothing happens while the main pager is scrolling.
    	if( !isMainPageScrolling )
    	{
    		if( firstLoad )
    		{
    			firstLoad = false;
    	    	// buildHintText reads index 1 as the previous score, so walking from the end
    	    	// queues points oldest first; with three scores the queue holds x = -2, -1, 0.
    	    	for(int i=analysis.getScores().size()-1;i>=0;i--)
    	    	{
    	    		Score s = analysis.getScores().get(i);
    	    		PointF p = new PointF(-i,UiUtils.parseInt(s.getToday_score(), 0));
    	    		points.add(p);
    	    	}
    	    	// The animation starts one second later; with an empty score list the first tick
    	    	// finds nothing to play and stops.
    	    	handler.postDelayed(animRunnable, 1000);
    		}
    		else
    		{
    			chartView.e();
    		}
    	}
    }

    /**
     * Starts as the point just taken off the queue and moves by step on each tick.
     */
    PointF currentPoint = null;//当前点
    PointF targetPoint = null;//当前目标点
    PointF step = new PointF();//每次移动的步长
    /**
     * Set right after a queued point is added as a fixed point, so the next tick keeps it instead
     * of removing the series' last item.
     */
    boolean skipRemove = false;
    /**
     * Posts the animation ticks on the thread that created the fragment.
     */
    Handler handler = new Handler();
    private Runnable animRunnable = new Runnable(){
		@Override
		public void run() {
			if( targetPoint == null && points.size() == 0)//动画已经播完
				return;
			
			// No segment in progress: take the next queued point as the start of a new one.
			if( targetPoint == null )
			{
				advanceAnimation();
				handler.postDelayed(animRunnable, 30);
			}
			else
			{
				currentPoint.x += step.x;
				currentPoint.y += step.y;
				// Each tick removes the temporary end point added by the previous tick, so at most
				// one moving point sits beyond the fixed ones.
				if( skipRemove )
					skipRemove = false;
				else
					series.remove(series.getItemCount()-1);
				
				// Once the moving point reaches or passes the target's x, advanceAnimation adds
				// the target itself as a fixed point and sets up the next segment; otherwise a new
				// temporary end point is drawn.
				if( currentPoint.x >= targetPoint.x)
					advanceAnimation();
				else
					addPoint(currentPoint.x, currentPoint.y);
				handler.postDelayed(animRunnable, 30);
			}
		}
    };
    
    /**
     * Moves the head of the queue into the series as a permanent point and computes the per-tick
     * step toward the next queued point; when the queue is now empty it clears targetPoint, so the
     * next tick stops.
     */
    private void advanceAnimation()
    {        
    	currentPoint = points.get(0);
    	addPoint(currentPoint.x,currentPoint.y);
    	points.remove(0);
    	skipRemove = true;
		if( points.size() != 0)
		{
			targetPoint = points.get(0);
			
			// A segment spans |dy|/100 of a time unit, at least 0.5, and each 30 ms tick covers
			// 0.033 of it. Example: from (-6, 40) to (-5, 90), dy = 50 gives 0.5, so step =
			// (0.066, 3.3) and the target x is reached after 16 ticks; dy = 100 gives 1.0 and
			// about 31 ticks.
			float totalsteps = Math.abs(targetPoint.y - currentPoint.y) / 100f;
			// The clamp keeps a flat or nearly flat segment from finishing at once or dividing by
			// zero; such segments take about 16 ticks.
			if( totalsteps < 0.5f) totalsteps = 0.5f;
	        step.x = (targetPoint.x - currentPoint.x) / totalsteps * 0.033f;
	        step.y = (targetPoint.y - currentPoint.y) / totalsteps * 0.033f;	        
		}
		else
		{
			targetPoint = null;
		}
    }
    
    /**
     * Queue of fixed points not yet drawn, oldest first; filled once by refreshData and consumed
     * from the front.
     */
    private ArrayList<PointF> points = new ArrayList<PointF>();
    
    
    /**
     * Sets a band's height to 140 dp times rate; the params are cast to LinearLayout.LayoutParams,
     * so the band's parent must be a LinearLayout. Example: rate 0.2 gives 28 dp.
     */
    private void setLayoutHeight(RelativeLayout layout,float rate)
    {
    	int originHeight = UiUtils.dipToPx(140.0F);
    	LayoutParams linearParams = (LayoutParams) layout.getLayoutParams();
    	int height = (int)(originHeight*rate);
    	linearParams.height = height;
    	
    	layout.setLayoutParams(linearParams);
    }
    
    private void bindViews(View paramView)
    {
    	perfectBg = (RelativeLayout) paramView.findViewById(R.id.perfect_bg);
    	goodBg = (RelativeLayout) paramView.findViewById(R.id.good_bg);
    	
    	scoreHint = (TextView) paramView.findViewById(R.id.score_hint);
    	// Reads the analysis, so setupData must have run before the view is created.
    	scoreHint.setText(buildHintText());
    	
        chartContainer = (RelativeLayout)paramView.findViewById(R.id.chart_root);
        
        
        shareWeixinBtn = (LinearLayout)paramView.findViewById(R.id.share_weixin_btn);
        shareWeixinBtnText = (TextView)paramView.findViewById(R.id.share_weixin_btn_text);
        
        shareWeixinBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WeChatShareHelper weChatShareHelper = new WeChatShareHelper(activity);
				// The hint text serves as both the title and the description of the shared page.
				weChatShareHelper.shareBitmapWebpage(createShareBitmap(), scoreHint.getText().toString(), scoreHint.getText().toString(), getShareUrl(), true);
			}
		});

    }
    
    private String getShareUrl()
    {
    	// Built from the profile id and the share code held by UserSession.
    	return "http://share.example/show/" + userProfile.getId() + "/" + UserSession.getShareCode();
    }
    
    /**
     * Starts with a fixed prefix and today's score string. When at least two scores exist, it
     * compares today with the score at index 1: a higher score appends one phrase, a lower score
     * another, and an equal score adds nothing. Unparsable values count as 0.
     */
    private String buildHintText()
    {
    	float todayScore = UiUtils.parseFloat(analysis.getToday_score(), 0.0F);
    	float perfectScore = UiUtils.parseFloat(analysis.getPerfect_min(), 0.0F);
    	float goodScore = UiUtils.parseFloat(analysis.getGood_min(), 0.0F);
    	
    	String hintContent = "";
    	hintContent += "你的执行力指数" + analysis.getToday_score();
    	
    	if (todayScore > perfectScore) {
    		hintContent += "";
    		
    	} else if (todayScore > goodScore) {
    		hintContent += "";
    	} else {
    		hintContent += "";
    	}
    	
		if (analysis.getScores().size() >= 2) 
    	{
    		float yesScore = UiUtils.parseFloat(analysis.getScores().get(1).getToday_score(), 0.0F);
    		if (todayScore > yesScore) {
    			hintContent += ",比昨天进步了";
    		} else if (todayScore == yesScore) {
    			hintContent += "";
    		} else {
    			hintContent += ",比昨天退步了";
    		}
    	}
		
    	return hintContent;
    }
    
    /**
     * Every series change made by the animation goes through here.
     */
    private void addPoint(double x, double y)
    {
    	series.add(x, y);
        chartView.e();
    }
    
    /**
     * Kept across view recreation and created on first use.
     */
    private XYSeries series;
    private void initSeries()
    {
        // The title counts the series already in the dataset, giving "Series 1" for an empty
        // dataset.
        String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
        if( series == null)
        	series = new XYSeries(seriesTitle);
        
        dataset.addSeries(series);

        // One renderer per series, added to the shared multi-renderer in the same order as the
        // series so they pair up by index.
        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
        renderer.addSeriesRenderer(currentRenderer);

        currentRenderer.setPointStyle(PointStyle.CIRCLE);
        currentRenderer.setFillPoints(false);
        currentRenderer.setPointStrokeWidth(3.0f);
        currentRenderer.setColor(0xff35b5e6);
        currentRenderer.setLineWidth(3.0f);
        
        chartView.e();
    }
    
    /**
     * Each band's height comes from the width of its range as a fraction of 100. Example: perfect
     * 80 to 100 gives rate 0.2 and a 28 dp band. Unparsable bounds count as 0.
     */
    private void adjustBgHeights()
    {
    	float perfect_min = UiUtils.parseInt(analysis.getPerfect_min(), 0);
    	float perfect_max = UiUtils.parseInt(analysis.getPerfect_max(), 0);
    	float good_min = UiUtils.parseInt(analysis.getGood_min(), 0);
    	float good_max = UiUtils.parseInt(analysis.getGood_max(), 0);
    	
    	float perfectRate = (perfect_max - perfect_min) * 0.01f;
    	float goodRate = (good_max - good_min) * 0.01f;
    	
    	setLayoutHeight(perfectBg, perfectRate);
    	setLayoutHeight(goodBg, goodRate);
    }
    
    
    /**
     * Builds a 100 by 100 pixel square filled with one of three colors by score band, with today's
     * score centered in white. The comparisons are strict: a score of 80 with perfect_min 80 falls
     * through to the good check.
     */
    private Bitmap createShareBitmap()
    {
    	float todayScore = UiUtils.parseFloat(analysis.getToday_score(), 0.0F);
    	float perfectScore = UiUtils.parseFloat(analysis.getPerfect_min(), 0.0F);
    	float goodScore = UiUtils.parseFloat(analysis.getGood_min(), 0.0F);
    	
    	int color;
    	if (todayScore > perfectScore) {
    		color = 0xFF5BC3EA;
    	} else if (todayScore > goodScore) {
    		color = 0xFFFDC75B;
    	} else {
    		color = 0xFFFE6869;
    	}
    	
    	Bitmap bmp = null;
    	try
    	{
    		bmp = Bitmap.createBitmap(100, 100, Config.ARGB_8888);
    		Canvas canvas = new Canvas(bmp);
    		canvas.drawColor(color);
    		
    		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		textPaint.setTextAlign(Align.CENTER);
    		textPaint.setColor(Color.WHITE);
    		textPaint.setTextSize(UiUtils.dipToPx(18.0F));
    		Paint.FontMetrics fm = textPaint.getFontMetrics();  
    		// Centers the text box vertically: with top -20 and bottom 5, the text is 25 px tall
    		// and the baseline lands at 100 - 37.5 - 5 = 57.5.
    		float y = 100-(100-(fm.bottom- fm.top))/2 - fm.bottom;
    		
    		canvas.drawText(analysis.getToday_score(), 50, y, textPaint);
    		
    	}catch(java.lang.OutOfMemoryError e)
    	{
    		// If the bitmap cannot be allocated, the error is logged and null is returned.
    		e.printStackTrace();
    	}
    	return bmp;
    }
    
    
	/**
	 * Reports a completed share to the server off the main thread and hands the reply to
	 * UiUtils.checkResult on the main thread.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, Void>
    {
    	private BaseContent result = null;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Without a profile no request is made, and result stays null when it is checked.
			if( userProfile != null)
			{
				result = ApiClient.reportShare(userProfile.getId(), userProfile.getToken());
		    }
			
			return null;
		}

		@Override
    	protected void onPostExecute(Void voids)
    	{
    		super.onPostExecute(voids);
    		if( UiUtils.checkResult(result, activity, false) )
    		{
    		}
    	}
    }	
}
