/*
 * Shows how a user's tasks split into finished on time, finished late and not finished, as three
 * arcs that fill one after another, plus a hint sentence about the user's workload. setupData must
 * run before the view is created, because initViews reads the UserAnalysis to choose which panel
 * to show, and refreshData needs the views that initViews looks up. onResume calls
 * refreshData(false) only when the host activity's pending page position equals this page, then
 * clears that position. The three percentage fields are shared with the animation callbacks:
 * completeArc's callback starts delayArc, whose callback starts notCompleteArc, and each callback
 * reveals its own labels.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserAnalysisContent.UserAnalysis;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ArcView;
import com.jalvenix.custom.ArcView.AnimationEndListener;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.text.DecimalFormat;

public class AppraiseCompleteFragment extends SmartCoverBaseFragment {
	private android.view.LayoutInflater inflater = null;
	private LinearLayout notJobRoot;
	private LinearLayout completeRoot;
	private ArcView notJobArc; // 未派发任务
	private ArcView completeArc; // 按时完成
	private ArcView delayArc; // 延迟完成
	private ArcView notCompleteArc; // 未完成
	
	private TextView notCompletePercent; 
    private TextView notCompleteNum;
    private TextView delayPercent; 
    private TextView delayNum;
    private TextView completePercent;
    private TextView completeNum;
    private TextView completeHint;
	
	private UserProfile userProfile = null;
	private UserAnalysis analysis = null;

	/**
	 * True until the first refreshData pass, so only that pass animates the arcs. initViews clears
	 * it early when the user has no tasks of their own, so nothing animates in that case.
	 */
	private boolean firstRun = true;
	
	/**
	 * Computed in refreshData and read later by the arc callbacks, which may run after a delay, so
	 * they must stay fields rather than locals.
	 */
	private float completePercentValue = 0;
	private float delayPercentValue = 0;
	private float notCompletePercentValue = 0;
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object data,
			int pageIndex, TabPagerAdapter parentTabPagerAdapter) {
		super.bindActivity(activity, pageIndex, parentTabPagerAdapter);
		analysis = (UserAnalysis) data;
	}

	@Override
	public void onResume() {
		super.onResume();
		userProfile = UserSession.getCurrent();
		
		if (activity.getPagePosition() == pageIndex) {
			activity.clearPagePosition();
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
		View layoutView = inflater.inflate(
				R.layout.page_appraise_complete, container, false);
		initViews(layoutView);
		return layoutView;
	}
	
	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	}

	private int roundToInt(float value){
		int valueInt = (int)value;
		float valueAfterPoint = value - valueInt;
		
		if(valueAfterPoint >= 0.5f){
			valueInt++;
		}
		
		return valueInt;
	}
	
	// 刷新数据
	@Override
	public void refreshData(boolean refresh) {
		// Only the false case does any work; a true argument leaves the view unchanged.
		if (!refresh) {
			int totalTaskCount = UiUtils.getIntOrDefault(analysis.getTotal_count(), 0),
					onTimeCount = UiUtils.getIntOrDefault(analysis.getOn_time_count(), 0),
					afterTimeCount = UiUtils.getIntOrDefault(analysis.getAfter_time_count(), 0),
					notCompleteCount = UiUtils.getIntOrDefault(analysis.getNot_complete_count(), 0);
			
			// With no tasks, the on-time and late arcs stay empty and the not-finished arc is
			// drawn full, which also avoids dividing by zero.
			if(totalTaskCount == 0){
				completePercentValue = 0f;
				delayPercentValue = 0f;
				notCompletePercentValue = 100f;
			}else{
				// Each count is scaled against the total on its own. For example, a total of 3
				// with 1 on time gives 33.333…, which the "#.#" pattern below shows as "33.3%"; 0
				// shows as "0%" and 100 as "100%".
				completePercentValue = (onTimeCount * 100.f / totalTaskCount);
				delayPercentValue = (afterTimeCount * 100.f / totalTaskCount);
				notCompletePercentValue = (notCompleteCount * 100.f / totalTaskCount);
			}
			
			DecimalFormat myformat = new DecimalFormat(); 
			myformat.applyPattern("#.#"); 
			
	        completePercent.setText(myformat.format(completePercentValue)+"%"); 
	        completeNum.setText("按时完成");
	        
	        delayPercent.setText(myformat.format(delayPercentValue)+"%"); 
	        delayNum.setText("延迟完成");
	        
	        notCompletePercent.setText(myformat.format(notCompletePercentValue)+"%"); 
	        notCompleteNum.setText("未完成");
	        
	        // Only the first arc is started here; the others follow through completeCallback and
	        // delayCallback. firstRun is cleared right after, so later refreshes redraw without
	        // animation.
	        completeArc.setPercent(completePercentValue, firstRun, completeCallback);
	        firstRun = false;
		}
	}
	
	private void initViews(View view) {
        notJobRoot = (LinearLayout) view.findViewById(R.id.not_job_root);
        completeRoot = (LinearLayout) view.findViewById(R.id.complete_root);
        
        notJobArc = (ArcView) view.findViewById(R.id.not_job_arc);
        // This grey arc is drawn full once, without animation and without a callback. Its panel
        // stays visible only when the user has no tasks of their own.
        notJobArc.setColor(0xffc5c5c5);
        notJobArc.setPercent(100f, false, null);
        
        completeArc = (ArcView) view.findViewById(R.id.complete_arc);
        completeArc.setColor(0xff34b4e5);
        
        completeNum = (TextView) view.findViewById(R.id.complete_num);
        // Labels start invisible and are shown by their arc's end callback, so each text appears
        // only after its arc is drawn.
        completeNum.setVisibility(View.INVISIBLE);
        
        completePercent = (TextView) view.findViewById(R.id.complete_percent);
        completePercent.setVisibility(View.INVISIBLE);
        
        delayArc = (ArcView) view.findViewById(R.id.dealy_complete_arc);
        delayArc.setColor(0xffffbb34);
        
        delayNum = (TextView) view.findViewById(R.id.dealy_complete_num);
        delayNum.setVisibility(View.INVISIBLE);
        
        delayPercent = (TextView) view.findViewById(R.id.dealy_complete_percent);
        delayPercent.setVisibility(View.INVISIBLE);
        
        notCompleteArc = (ArcView) view.findViewById(R.id.not_complete_arc);
        notCompleteArc.setColor(0xffff4342);
        
        notCompleteNum = (TextView) view.findViewById(R.id.not_complete_num);
        notCompleteNum.setVisibility(View.INVISIBLE);
        
        notCompletePercent = (TextView) view.findViewById(R.id.not_complete_percent);
        notCompletePercent.setVisibility(View.INVISIBLE);
        
        completeHint = (TextView) view.findViewById(R.id.complete_hint);
        
        // With zero own tasks, the breakdown panel is hidden and the grey arc is kept. Otherwise
        // the grey panel is hidden, and the hint lists the user's own tasks, the number of people
        // assigned work and the number of tasks assigned.
        if (UiUtils.getIntOrDefault(analysis.getSelf_task_count(), 0) == 0) {
        	completeHint.setText("你最近七天累计需要完成0个任务");
        	firstRun = false;
        	
        	completeRoot.setVisibility(View.INVISIBLE);
        } else {
        	String hint = "你最近七天累计需要完成" + analysis.getSelf_task_count() + "个任务,为" + analysis.getAssign_user_count() + "个人分配了" + analysis.getAssign_task_count() + "个任务。";
        	completeHint.setText(hint);
        	
	        notJobRoot.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Reveals the on-time labels, then starts the late arc. After an animated run it waits 300 ms,
	 * posted on a view of this layout, so the arcs fill in turn; after a non-animated run it
	 * starts the next arc at once.
	 */
	private ArcView.AnimationEndListener completeCallback = new AnimationEndListener(){
		@Override
		public void onAnimationEnd(boolean isAnimation) {
			completeNum.setVisibility(View.VISIBLE);
			completePercent.setVisibility(View.VISIBLE);
		
			if(isAnimation){
				completePercent.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						delayArc.setPercent(delayPercentValue, true,  delayCallback);
					}
				}, 300);
			}else{
				delayArc.setPercent(delayPercentValue, false,  delayCallback);
			}
		}
	};
	
	/**
	 * Second link of the chain: reveals the late labels, then starts the not-finished arc, with
	 * the same 300 ms gap when animated.
	 */
	private ArcView.AnimationEndListener delayCallback = new AnimationEndListener(){
		@Override
		public void onAnimationEnd(boolean isAnimation) {
			delayNum.setVisibility(View.VISIBLE);
			delayPercent.setVisibility(View.VISIBLE);
		
			if(isAnimation){
				completePercent.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						notCompleteArc.setPercent(notCompletePercentValue, true,  notCompleteCallback);
					}
				}, 300);
			}else{
				notCompleteArc.setPercent(notCompletePercentValue, false,  notCompleteCallback);
			}
		}
	};
	
	/**
	 * End of the chain: it only reveals the not-finished labels.
	 */
	private ArcView.AnimationEndListener notCompleteCallback = new AnimationEndListener(){
		@Override
		public void onAnimationEnd(boolean isAnimation) {
			notCompleteNum.setVisibility(View.VISIBLE);
			notCompletePercent.setVisibility(View.VISIBLE);
		}
	};
}
