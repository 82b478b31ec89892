/*
 * Shows a rotating one-line strip of either update hints or job items, inflating one child view
 * per entry from the same layout and tagging each view with its entry. setHints and setJobs first
 * clear every child and then add views, while upsertHint and removeHint edit the hint views in
 * place. After each change, flipping restarts when more than one entry is present; otherwise
 * showNext is called to show the single child. Clicks go to the FlipperItemListener as onHintClick
 * or onJobClick, with the entry bound to that view.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.HomeHeaderContent;
import com.jalvenix.content.HomeHeaderContent.UpdateHintContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class AutoSwitchViewFlipper extends ViewFlipper {
	private Context context;
	private FlipperItemListener listener = null;
	/**
	 * Mirrors the hint views that are currently added. setJobs does not touch this list, so
	 * getCount reports hints only.
	 */
	private ArrayList<UpdateHintContent> hints = new ArrayList<HomeHeaderContent.UpdateHintContent>();
	private ArrayList<JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();

	public AutoSwitchViewFlipper(Context context) {
		super(context);
		initView(context);
	}

	public AutoSwitchViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	/**
	 * Entries slide up in and out, the first child appears without animation, and children switch
	 * every 5000 ms while flipping.
	 */
	private void initView(Context context){
		this.context = context;

		setInAnimation(this.context, R.anim.push_up_in);
		setOutAnimation(this.context, R.anim.push_up_out);
		setAnimateFirstView(false);
		setFlipInterval(5000);
	}
	
	private void addHints(ArrayList<UpdateHintContent> hints){
		this.hints.clear();
		this.hints.addAll(hints);
		
		for(final UpdateHintContent hc : this.hints){
			addHintView(hc);
		}
	}
	
	private void addHintView(final UpdateHintContent hc){
		// The context is cast to Activity to get its inflater, so the flipper must be built with
		// an Activity context or this line throws ClassCastException.
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.homepage_new_header_flipper, null);
		
		TextView flipperText = (TextView) view.findViewById(R.id.flipper_text);
		ImageView flipperUpdateIcon = (ImageView) view.findViewById(R.id.flipper_update_icon);
		flipperUpdateIcon.setVisibility(View.VISIBLE);
		
		Log.i("AlarmService", "Flipper " + hc.getContent());
		
		flipperText.setText(hc.getContent());
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onHintClick(hc);
			}
		});
		// The tag is the entry object itself, and removeHintView matches on it by reference.
		view.setTag(hc);
		addView(view);
	}
	
	private void addJobView(final JobItemContent item) {
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.homepage_new_header_flipper, null);
		
		TextView flipperText = (TextView) view.findViewById(R.id.flipper_text);
		ImageView flipperUpdateIcon = (ImageView) view.findViewById(R.id.flipper_update_icon);
		flipperUpdateIcon.setVisibility(View.GONE);
		flipperText.setText(buildJobText(item));
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onJobClick(item);
			}
		});
		view.setTag(item);
		addView(view);
	}
	
	private Spannable buildJobText(JobItemContent job) {
		String desc = job.getContent();
		// A job with empty text but at least one resource is labeled by its first resource.
		// UiUtils.isVoiceFile picks the voice label; any other resource gets the picture label.
		if (job.getContent().equals("") && job.getResource() != null && !job.getResource().isEmpty()) {
			boolean isVoice = UiUtils.isVoiceFile(job.getResource().get(0));
			if (isVoice)
				desc = "[语音]";
			else
				desc = "[图片]";
		}
		
		String date = job.getEnd_date_normal();
		// descLen marks where the description ends, before the date is appended. Example: a
		// 10-character description and a 5-character date make a 17-character string, so
		// characters 0 to 10 get 16dip black and 10 to 17 get 12dip grey. With no date, the second
		// pair of spans covers an empty range.
		int descLen = desc.length();
		if (!date.equals(""))
			desc += "  " + date;
		
		Spannable spannable = new SpannableString(desc);
		spannable.setSpan(new AbsoluteSizeSpan(UiUtils.dipToPx(16)), 0, descLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new AbsoluteSizeSpan(UiUtils.dipToPx(12)), descLen, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, descLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(0xffaaaaaa), descLen, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannable;
	}
	
	private void removeHintView(UpdateHintContent hc){
		for(int i = 0; i < getChildCount(); i++){
			View v = getChildAt(i);
			
			// Matches by identity, so only the exact instance that was added is removed, and at
			// most one view goes.
			if(v.getTag() != null && v.getTag() == hc){
				removeView(v);
				break;
			}
		}
	}
	
	public void upsertHint(UpdateHintContent hc){
		stopFlipping();
		
		// Replaces an existing hint that has the same task id. Breaking right after the remove
		// stops the for-each loop from continuing over the changed list.
		for(UpdateHintContent _hc : hints){
			if(_hc.getTask_id().equals(hc.getTask_id())){
				hints.remove(_hc);
				
				removeHintView(_hc);
				break;
			}
		}
		
		hints.add(hc);
		addHintView(hc);
		
		// Counts children rather than hints.
		if(getChildCount() > 1){
			startFlipping();
		}else{
			showNext();
		}
		
		
	}
	
	public void removeHint(UpdateHintContent hc){
		stopFlipping();
		
		removeHintView(hc);
		
		hints.remove(hc);
		
		if(hints.size() > 1){
			startFlipping();
		}else{
			showNext();
		}
	}
	
	public void setHints(ArrayList<UpdateHintContent> hints){
		clearViews();
		
		addHints(hints);
		
		if(hints.size() > 1){
			startFlipping();
		}else{
			showNext();
		}
	}

	public void setJobs(ArrayList<JobItemContent> jobs) {
		clearViews();
		for (int i = 0; i < jobs.size(); i++)
			addJobView(jobs.get(i));
		
		if (jobs.size() > 1)
			startFlipping();
		else
			showNext();
	}
	
	public void clearViews(){
		stopFlipping();
		removeAllViews();
	}
	
	public void setOnItemClickListener(FlipperItemListener listener) {
		this.listener = listener;
	}
	
	public int getCount(){
		return hints == null ? 0 : hints.size();
	}
	
	public interface FlipperItemListener {
		void onHintClick(UpdateHintContent hint);
		
		void onJobClick(JobItemContent job);
	}
}
