/*
 * Offers twelve preset delays for a job and sends the shifted start and end times to the server
 * through DelayRequestTask. Each button carries its delay as a view tag taken from delayValues by
 * index; a tap dismisses the dialog and computes new dates from the job's current ones. For cycle
 * jobs it first asks through ConfirmDialog, whose choice is sent with the request. The request's
 * callback writes any returned dates and notices onto the job, saves it through DataService and
 * reports success to ResultCallback; the root area opens the full job time settings screen
 * instead.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DelayRequestTask;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskDelayDialog extends Dialog {

	private static final String NO_END = "NO_END";
	private static final String MONTH = "MONTH";
	
	public interface ResultCallback
	{
		public void onResult(boolean isOk);
	}
	
	private Activity activity = null;
	private Window window = null;
	
	/**
	 * Indices line up with delayValues; both hold twelve entries, one per button bound in
	 * bindViews.
	 */
	private LinearLayout[] timeButtons = new LinearLayout[12];
	
	/**
	 * Numeric entries are minute counts added to a calendar; MONTH adds one calendar month and
	 * NO_END clears both dates.
	 */
	private String[] delayValues = new String[]{"15","30","45","60","120","240","1440","2880","4320","10080",MONTH,NO_END};
	
	private LinearLayout setTimeRoot = null;
	
	private JobListContent.JobItemContent job = null;
	
	private UserProfile user = null;

	private ResultCallback callback = null;
	
	public TaskDelayDialog(Activity activity, JobListContent.JobItemContent job, ResultCallback callback)
	{
		super(activity, R.style.dialog);
		this.job = job;
		this.callback = callback;
		
		user = UserSession.getCurrentUser();
		
		setup(activity);
	}
	
	private void setup(Activity activity)
	{
		this.activity = activity;
				
		setContentView(R.layout.dialog_task_delay);
		window = getWindow();
		
		WindowManager.LayoutParams attributes = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		attributes.width = (int) (UiUtils.getScreenWidth((Context)this.activity, 0)*0.9f);
		window.setAttributes(attributes);
		
		bindViews();
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	private void bindViews()
	{
		timeButtons[0] = (LinearLayout)findViewById(R.id.set_job_time_btn1);
		bindTimeButton(timeButtons[0], 0);
		
		timeButtons[1] = (LinearLayout)findViewById(R.id.set_job_time_btn2);
		bindTimeButton(timeButtons[1], 1);
		
		timeButtons[2] = (LinearLayout)findViewById(R.id.set_job_time_btn3);
		bindTimeButton(timeButtons[2], 2);
		
		timeButtons[3] = (LinearLayout)findViewById(R.id.set_job_time_btn4);
		bindTimeButton(timeButtons[3], 3);
		
		timeButtons[4] = (LinearLayout)findViewById(R.id.set_job_time_btn5);
		bindTimeButton(timeButtons[4], 4);
		
		timeButtons[5] = (LinearLayout)findViewById(R.id.set_job_time_btn6);
		bindTimeButton(timeButtons[5], 5);
		
		timeButtons[6] = (LinearLayout)findViewById(R.id.set_job_time_btn7);
		bindTimeButton(timeButtons[6], 6);
		
		timeButtons[7] = (LinearLayout)findViewById(R.id.set_job_time_btn8);
		bindTimeButton(timeButtons[7], 7);
		
		timeButtons[8] = (LinearLayout)findViewById(R.id.set_job_time_btn9);
		bindTimeButton(timeButtons[8], 8);
		
		timeButtons[9] = (LinearLayout)findViewById(R.id.set_job_time_btn10);
		bindTimeButton(timeButtons[9], 9);
		
		timeButtons[10] = (LinearLayout)findViewById(R.id.set_job_time_btn11);
		bindTimeButton(timeButtons[10], 10);
		
		timeButtons[11] = (LinearLayout)findViewById(R.id.set_job_time_btn12);
		bindTimeButton(timeButtons[11], 11);
		
		setTimeRoot = (LinearLayout)findViewById(R.id.set_job_time_root);
		setTimeRoot.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
				
				// ownerValid is true when the user read at construction is found as an owner of
				// the job.
				boolean ownerValid = job.findOwner(user.getId()) != null;
				
				ActivityNavigator.openJobTimeSetting(activity, job.getId(), job.getEnd_date_normal(), job.getStart_date(), null, job.getNotice_set(), job.getIs_cycle(), true, ownerValid, false);
			}
		});
	}
	
	private void bindTimeButton(LinearLayout button, int index)
	{
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
				
				String tagStr = (String)v.getTag();
				
				String start_date = job.getStart_date();
				String end_date = job.getEnd_date_normal();
				
				String diffMin = null;
				
				// Dates are exchanged as yyyy-MM-dd HH:mm strings, and an empty string marks a
				// date as unset.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				if (tagStr.equals(NO_END))
				{
					start_date = "";
					end_date = "";
				}else if (start_date.equals("") && end_date.equals("")) 
				{
					// With neither date set, the new end is now plus the delay and start is passed
					// as null.
					GregorianCalendar date = new GregorianCalendar();
					if (tagStr.equals(MONTH)){
						date.add(GregorianCalendar.MONTH , 1);
					}else{
						// parseInt falls back to 0, so an unparseable tag adds no time.
						date.add(GregorianCalendar.MINUTE, UiUtils.parseInt(tagStr,0));
					}
					start_date = null;
					end_date = sdf.format(date.getTime());
				}else if (!start_date.equals("") && end_date.equals("")) 
				{
					GregorianCalendar date = new GregorianCalendar();
					// A job that has already started is pushed from the current time, otherwise
					// from its stored start; if parsing fails the stack trace is printed and the
					// current time is used.
					if (!job.isJobStart()) {
						try {
							date.setTime(sdf.parse(start_date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (tagStr.equals(MONTH)){
						date.add(GregorianCalendar.MONTH , 1);
					}else{
						date.add(GregorianCalendar.MINUTE, UiUtils.parseInt(tagStr,0));
					}
					start_date = sdf.format(date.getTime());
					end_date = null;
				}else if (start_date.equals("") && !end_date.equals("")) 
				{
					GregorianCalendar date = new GregorianCalendar();
					// Likewise an expired job's end is pushed from now, and an unexpired one from
					// its stored end.
					if (!job.isJobExired()) {
						try {
							date.setTime(sdf.parse(end_date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (tagStr.equals(MONTH)){
						date.add(GregorianCalendar.MONTH , 1);
					}else{
						date.add(GregorianCalendar.MINUTE, UiUtils.parseInt(tagStr,0));
					}
					end_date = sdf.format(date.getTime());
					start_date = null;
				}else if(!start_date.equals("") && !end_date.equals(""))
				{
					// 计算出时间差
					try {
						Date start = sdf.parse(start_date);
						Date end = sdf.parse(end_date);
						
						// Keeps the original length: start 09:00, end 11:00, a job not yet started
						// and tag 30 give minutes 120, a new start of 09:30, a new end of 11:30
						// and diffMin "120". If either date fails to parse, both strings stay
						// unchanged and diffMin stays null.
						int minutes = (int) ((end.getTime() - start.getTime()) / (1000 * 60));
						diffMin = "" + minutes;
						
						GregorianCalendar sDate = new GregorianCalendar();
						GregorianCalendar eDate = new GregorianCalendar();
						if (!job.isJobStart()) {
							try {
								sDate.setTime(sdf.parse(start_date));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (tagStr.equals(MONTH)){
							sDate.add(GregorianCalendar.MONTH , 1);
						}else{
							sDate.add(GregorianCalendar.MINUTE, UiUtils.parseInt(tagStr,0));
						}
						// The end is rebuilt from the new start plus the old length, so only the
						// start's base depends on whether the job has begun.
						eDate.setTime(sDate.getTime());
						eDate.add(GregorianCalendar.MINUTE, minutes);
						
						start_date = sdf.format(sDate.getTime());
						end_date = sdf.format(eDate.getTime());
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
					
				}
				
				// Cycle jobs confirm first and send the button index chosen in ConfirmDialog as a
				// string, while other jobs send an empty string.
				if (job.getIs_cycle().equals("1"))
				{
					final String endDate = end_date;
					final String start = start_date;
					final String diffMinutes = diffMin;
					
					ConfirmDialog.create(activity, false, false, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							DelayRequestTask delayRequestTask = new DelayRequestTask(activity, job.getId(), start, endDate, diffMinutes, null, "" + which, new DelayRequestTask.Callback() {
								
								@Override
								public void onResult(boolean error, String message, String start_date, String end_date,
										ArrayList<String> notice) {
									
									// Only non-null values from the response replace the job's
									// fields before it is saved.
									if (start_date != null) job.setStart_date(start_date);
									
									if (end_date != null) job.setEnd_date_normal(end_date);
																	
									if (notice != null) job.setNotice_set(notice);
									
									DataService.getInstance().updateJob(job);
									
									if (callback != null)
									{
										// The flag passed is the success flag, so true means the
										// request succeeded.
										callback.onResult(!error);
									}
									
								}
							});
							
							// Runs on BaseRequestTask.EXECUTOR with an empty argument array.
							delayRequestTask.executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[0]);
						}
					}).show();
				}else{	
					DelayRequestTask delayRequestTask = new DelayRequestTask(activity, job.getId(), start_date, end_date, diffMin, null, "", new DelayRequestTask.Callback() {
						
						@Override
						public void onResult(boolean error, String message, String start_date, String end_date,
								ArrayList<String> notice) {
							
							// Same handling as the cycle path: non-null fields are applied, the
							// job is saved and the callback gets the negated error flag.
							if (start_date != null) job.setStart_date(start_date);
							
							if (end_date != null) job.setEnd_date_normal(end_date);
															
							if (notice != null) job.setNotice_set(notice);
							
							DataService.getInstance().updateJob(job);
							
							if (callback != null)
							{
								callback.onResult(!error);
							}
							
						}
					});
					
					delayRequestTask.executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[0]);
				}
				
			}
		});
		
		// The tag is read only when the button is clicked, so setting it after the listener is
		// enough.
		button.setTag(delayValues[index]);
	}
}
