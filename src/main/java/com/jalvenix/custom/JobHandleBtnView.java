/*
 * Inflates a job action bar with a start/stop button and a complete button that can switch to a
 * completed state, and forwards clicks to one listener. Each click hands the listener the trimmed
 * text of the pressed button together with its TextView. Callers can compare that text with the
 * static labels to tell the buttons apart.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardatra.groups.R;

public class JobHandleBtnView extends RelativeLayout implements View.OnClickListener {
	/**
	 * These labels are public and not final. The setters below compare against their current
	 * values, so changing a label changes which state the setters detect.
	 */
	public static String labelStart = "开始";
	public static String labelStop = "停止";
	public static String labelComplete = "完成";
	public static String labelCompleted = "已完成";
	private RelativeLayout doingRoot = null;
	private TextView doingText = null;
	private RelativeLayout completeRoot = null;
	private TextView completeText = null;
	
	
	/**
	 * setCompleteBtn switches between uncompleteRoot and hadCompletedRoot, and only one of them is
	 * visible after each call.
	 */
	private RelativeLayout uncompleteRoot = null;
	private RelativeLayout hadCompletedRoot = null;
	private RelativeLayout completedRoot = null;
	private TextView completedText = null;
	
	private OnJobButtonClickListener jobBtnListener;
	
	public JobHandleBtnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public JobHandleBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public JobHandleBtnView(Context context) {
		super(context);
		initView(context);
	}
	/**
	 * Listeners are registered only on the three clickable roots. The other two roots only change
	 * visibility.
	 */
	private void initView(Context ctx){
		inflate(ctx, R.layout.job_handle_btn_view, this);
		doingRoot = (RelativeLayout) findViewById(R.id.job_doing_root);
		doingText = (TextView) findViewById(R.id.job_doing_text);
		completeRoot = (RelativeLayout) findViewById(R.id.job_complete_root);
		completeText = (TextView) findViewById(R.id.job_complete_text);
		uncompleteRoot = (RelativeLayout) findViewById(R.id.job_uncompelte_root);
		hadCompletedRoot = (RelativeLayout) findViewById(R.id.job_hadcompleted_root);
		
		completedRoot = (RelativeLayout) findViewById(R.id.job_completed_root);
		completedText = (TextView) findViewById(R.id.job_completed_text);
		
		doingRoot.setOnClickListener(this);
		completedRoot.setOnClickListener(this);
		completeRoot.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		// Clicks on any other view are ignored. With no listener set, clicks do nothing.
		switch (view.getId()) {
		case R.id.job_doing_root:
			if(jobBtnListener!=null){
				jobBtnListener.onJobButtonClick(doingText.getText().toString().trim(), doingText);
			}
			break;
		case R.id.job_complete_root:
			if(jobBtnListener!=null){
				jobBtnListener.onJobButtonClick(completeText.getText().toString().trim(), completeText);
			}
			break;
		case R.id.job_completed_root:
			if(jobBtnListener!=null){
				jobBtnListener.onJobButtonClick(completedText.getText().toString().trim(), completedText);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * The background follows the text: exactly labelStop gives the stop background, and any other
	 * text gives the start background.
	 */
	public void setStartBtnOrStopBtnText(String btnText){
		doingText.setText(btnText);
		if(btnText.equals(labelStop)){
			doingText.setBackgroundResource(R.drawable.mission_stop_btn);
		}else{
			doingText.setBackgroundResource(R.drawable.mission_start_btn);
		}
		
	}
	/**
	 * Only an exact match of labelCompleted switches to the completed section. Any other text
	 * shows the uncompleted section and resets its label to labelComplete; the passed text is not
	 * displayed.
	 */
	public void setCompleteBtn(String btnText){
		if(btnText.equals(labelCompleted)){
			uncompleteRoot.setVisibility(View.GONE);
			hadCompletedRoot.setVisibility(View.VISIBLE);
			completedText.setText(labelCompleted);
		}else{
			uncompleteRoot.setVisibility(View.VISIBLE);
			hadCompletedRoot.setVisibility(View.GONE);
			completeText.setText(labelComplete);
		}
	}
	public void setOnclickJobBtnListener(OnJobButtonClickListener btnListener){
		this.jobBtnListener = btnListener;
	}
	public interface OnJobButtonClickListener{
		public void onJobButtonClick(String btnText,TextView btnTextView);
	}
}
