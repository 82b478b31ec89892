/*
 * Runs a full-screen 25-minute tomato countdown for one job. onCreate takes the group, project,
 * job and start time from intent extras and passes them to UiUtils.scheduleTomato. Each onResume
 * that finds a task on the inherited user starts a Handler loop. That loop re-reads the task from
 * the session profile once per second and updates the remaining-time text and progress bar. When
 * the time runs out, the stop button becomes a harvest button. Stop, harvest and an upward fling
 * all end the screen, and the first two report to ApiClient on an AsyncTask after the activity has
 * already finished.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.PomodoroManager;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.TomatoTaskListContent;
import com.jalvenix.content.UpdateStausResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.SquareProgressbar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.AlarmService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class TomatoTimerActivity extends GroupsBaseActivity implements
		OnGestureListener, OnTouchListener {
	
	/**
	 * Length of one tomato in minutes; the tick compares elapsed seconds against 25 * 60 = 1500,
	 * and the remaining-time text is counted down from the same value.
	 */
	public static final int TOMATO_DURATION_MINUTES = 25;

	private SquareProgressbar progressBar;
	private RelativeLayout rootLayout;
	private TextView timeView;
	private TextView stopView;
	private TextView contentView;
	private LinearLayout obtainLayout;
	private TextView closeTipView;

	private String groupId = "";
	private String projectId = "";
	private Long startTime = 0l;
	private String jobId = "";
	private String jobContent = "";
	/**
	 * Set in onPause and cleared in onResume; a tick that arrives while it is set returns without
	 * queuing another, so the loop stays stopped until requestUpdate sends a fresh message.
	 */
	private boolean paused = false;

	/**
	 * Receives every touch on the root layout through onTouch; this activity is its listener, so
	 * taps reach onSingleTapUp and flings reach onFling.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);
	
	public static final String ACTION_NOTIFY_TOMATO = "action.notify.tomato";

	/**
	 * Refresh loop driven by what == 0 messages; each tick overwrites the group, project, start
	 * time, job and content fields with the session profile's task, replacing the values read from
	 * the intent.
	 */
	Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if(paused){
				return;
			}

			UserProfile profile = UserSession.getUserProfile();

			// With no profile or no tomato task there is nothing to time, so the screen closes
			// instead of drawing.
			if (profile == null) {
				finish();
				return;
			}

			TomatoTaskListContent.TomatoTaskContent tomato_task = profile.getTomato_task();
			if (tomato_task == null) {
				finish();
				return;
			}

			groupId = tomato_task.getFrom_group_id();
			projectId = tomato_task.getProject_id();
			startTime = UiUtils.parseTimeMillis(tomato_task.getClock_start(), System.currentTimeMillis());
			jobId = tomato_task.getId();
			jobContent = tomato_task.getContent();

			showContent();

			int seconds = elapsedSeconds();

			// Example: 600 s elapsed shows "15:00" and progress 600 * 100 / 1500 = 40, then queues
			// the next tick one second later.
			if (seconds < TOMATO_DURATION_MINUTES * 60f) {
				timeView.setText(formatRemaining(seconds));
				progressBar.setProgress(seconds * 100 / (TOMATO_DURATION_MINUTES * 60f));
				Message m = obtainMessage();
				m.what = 0;
				this.sendMessageDelayed(m, 1000);
			} else {
				// At 1500 s or more, any pending tick is dropped so the loop ends, the countdown
				// hides, the bar fills, and the button is rebound from stopTomato to obtainTomato.
				this.removeMessages(0);
				timeView.setVisibility(View.GONE);
				progressBar.setProgress(100f);
				obtainLayout.setVisibility(View.VISIBLE);
				stopView.setText("收获");
				stopView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						obtainTomato();
					}
				});
				progressBar.startBlinking();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView, which comes a few lines
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_tomato_timer);

		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		projectId = getIntent().getStringExtra(
				"INTENT_PROJECT_ID_KEY");

		// A missing or zero start-time extra is read as 0, and that value means the tomato starts
		// now.
		startTime = getIntent().getLongExtra(
				"INTENT_TOMATO_START_TIME_KEY", 0l);
		if (startTime == 0l) {
			startTime = System.currentTimeMillis();
		}

		jobId = getIntent().getStringExtra(
				"INTENT_JOB_ID_KEY");
		jobContent = getIntent().getStringExtra(
				"INTENT_JOB_CONTENT_KEY");
		
		UiUtils.scheduleTomato(groupId, projectId, jobId, jobContent, startTime);

		// Views are looked up here; showContent and the tick depend on them, and the tick is first
		// triggered from onResume.
		initViews();

	}

	/**
	 * Hides PomodoroManager's floating tomato while this screen shows the timer, then sends an
	 * immediate tick to start the loop.
	 */
	public void requestUpdate() {
		PomodoroManager.getInstance().hideTomato();

		Message msgA = new Message();
		msgA.what = 0;
		refreshHandler.sendMessage(msgA);
	}

	public void stopTomato(){
		AlarmService.stopAlarm();
		new StartBreakTask().execute();
	}

	public void obtainTomato(){
		AlarmService.stopAlarm();
		new ObtainTomatoTask().execute();
	}

	/**
	 * Sends a status update through ApiClient.updateStatus; onPreExecute has already returned to
	 * the group and finished the activity, so the result is never shown here.
	 */
	public class StartBreakTask extends AsyncTask<Void, Void, Void>{

		UpdateStausResultContent statusResult;

		@Override
		protected void onPreExecute() {
			UiUtils.backToGroup(groupId);
			finish();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			statusResult = ApiClient.updateStatus(
					user.getId(), user.getToken(), "16-free", "休息", "", "", "", "");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}

	}

	/**
	 * Reports the tomato for jobId as finished; onPreExecute leaves the screen and shows a toast
	 * first, and only a result accepted by UiUtils.checkResult refreshes the session profile.
	 */
	public class ObtainTomatoTask extends AsyncTask<Void, Void, Void>{

		private BaseContent contentResult;

		@Override
		protected void onPreExecute() {
			UiUtils.backToGroup(groupId);
			finish();
			UiUtils.showToast("现在放空你的大脑,休息一会儿吧,待会儿再启动另一个番茄钟吧", 10);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			contentResult = ApiClient.finishTomato(true, user.getId(), user.getToken(),
					jobId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (UiUtils.checkResult(contentResult, null, false)) {
				UserSession.refreshUserProfile();
			}
		}

	}

	/**
	 * Whole seconds since startTime, truncated; for example 90,500 ms gives 90. A zero start time
	 * is reset to now and reports 0.
	 */
	public int elapsedSeconds() {
		int n = 0;

		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		} else {
			n = (int) ((System.currentTimeMillis() - startTime) * 0.001);
		}

		return n;
	}

	/**
	 * Remaining time as mm:ss with each part zero-padded; for example 90 elapsed leaves 1410,
	 * which is 23 min 30 s, giving "23:30", and 1441 elapsed leaves 59, giving "00:59".
	 */
	public String formatRemaining(final int elapsed) {
		int remaining = TOMATO_DURATION_MINUTES * 60 - elapsed;
		int min = remaining / 60;
		int sec = remaining % 60;

		StringBuilder sb = new StringBuilder();
		if (min < 10) {
			sb.append("0" + min);
		} else {
			sb.append(min);
		}
		sb.append(":");

		if (sec < 10) {
			sb.append("0" + sec);
		} else {
			sb.append(sec);
		}

		return sb.toString();
	}

	public void initViews() {
		progressBar = (SquareProgressbar) findViewById(R.id.progress);
		progressBar.setColor(0xff2bba2a);
		rootLayout = (RelativeLayout) findViewById(R.id.tomato_root);
		// The root layout passes raw touches to the gesture detector and is made clickable and
		// long-clickable.
		rootLayout.setOnTouchListener(this);
		rootLayout.setClickable(true);
		rootLayout.setLongClickable(true);
		gestureDetector.setIsLongpressEnabled(true);
		timeView = (TextView) findViewById(R.id.tomato_time);
		stopView = (TextView) findViewById(R.id.tomato_stop);
		closeTipView = (TextView) findViewById(R.id.tomato_close_tip);
		// Initial binding to stopTomato; the handler replaces this listener with obtainTomato once
		// time is up.
		stopView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopTomato();
			}
		});
		contentView = (TextView)findViewById(R.id.tomato_content);

		obtainLayout = (LinearLayout) findViewById(R.id.tomato_obtain_root);

	}

	/**
	 * Empty content is replaced with a fixed label. Text size steps down with
	 * UiUtils.getTextLength: up to 30 gives 32dip, 31–60 gives 28, 61–90 gives 24, and anything
	 * longer gives 20.
	 */
	public void showContent(){
		if(jobContent.equals("")){
			jobContent = "附件";
		}
		contentView.setText(jobContent);
		int length = UiUtils.getTextLength(jobContent);
		if(length <= 30){
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
		}else if(length <= 60){
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		}else if(length <= 90){
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		}else{
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;

		// Checks the inherited user's task, while the tick reads the task from UserSession's
		// profile.
		if (user.getTomato_task() == null) {
			finish();
			return;
		} else {
			requestUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Clearing queued ticks along with the paused flag keeps a hidden screen from refreshing.
		refreshHandler.removeMessages(0);
		AlarmService.stopAlarm();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen is left through stop, harvest or an upward
		// fling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Only an enter animation of slide_right_in passes through; every other transition gets no
		// enter animation and a slide_top_out exit.
		if (enterAnim == R.anim.slide_right_in) {
			super.overridePendingTransition(enterAnim, exitAnim);
		} else {
			super.overridePendingTransition(0, R.anim.slide_top_out);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// While running, a tap shakes the screen and shows the close tip. At exactly 100, which
		// the handler sets on completion, a tap only silences the alarm.
		if(progressBar.getProgress() < 100){
			playShakeAnimation();
		}else if(progressBar.getProgress() == 100){
			AlarmService.stopAlarm();
		}else{
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
			float distanceY) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX,
			float velocityY) {
		// An upward fling counts when the start y exceeds the end y by more than 80 px, for
		// example 500 to 400. Before completion it hands the tomato to PomodoroManager's floating
		// view and finishes. After completion the fling is not handled.
		if (startEvent.getY() - endEvent.getY() > 80){
			if(progressBar.getProgress() < 100){
				AlarmService.stopAlarm();
				PomodoroManager.getInstance().showTomato(groupId, projectId, jobId, jobContent, startTime);
				finish();
			}else{
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * The root moves up 120 px over 400 ms, then a bouncing 120 px downward translation runs from
	 * 400 ms for 600 ms. AnimationSet(false) lets each part keep its own interpolator.
	 */
	public void playShakeAnimation() {
		TranslateAnimation fadeIn = new TranslateAnimation(0, 0, 0, -120);  
		fadeIn.setDuration(400);
		
		TranslateAnimation fadeOut = new TranslateAnimation(0, 0, 0, 120);
		fadeOut.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));
		fadeOut.setDuration(600);
		fadeOut.setStartOffset(400);

		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		
		rootLayout.startAnimation(animation);
		showCloseTip();
	}
	public void showCloseTip(){
		// Skipped while the tip is visible, so repeated taps do not restart it. The tip fades in
		// over 1 s and starts fading out at 2 s for 1 s, and the listener shows it at the start
		// and hides it at the end.
		if(closeTipView.getVisibility() != View.VISIBLE){
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(1000);

			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(1000);
			fadeOut.setStartOffset(2000);
			
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			animation.addAnimation(fadeOut);
			animation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					closeTipView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					closeTipView.setVisibility(View.INVISIBLE);
				}
			});
			closeTipView.startAnimation(animation);
		}
	}
	
	@Override
	public void onResult(int requestCode, Object result) {
		super.onResult(requestCode, result);
		
		// A result for request code 1 closes the timer screen.
		if (requestCode == 1) {
			finish();
		}
	}

	@Override
	public void onStatusChanged(boolean status) {
		
	}

	@Override
	public boolean onMessage(Object msg) {
		return false;
	}

}
