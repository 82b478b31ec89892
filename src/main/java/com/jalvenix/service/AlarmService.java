package com.jalvenix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service of the task reminders, started at launch (InitActivity); it keeps
 * running while the app is signed in. Reminder dialogs (JobExpireDialog) use it as their context.
 */
public class AlarmService extends Service {
	/** The running service, null while it is stopped. */
	public static AlarmService instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		reminderHandler.post(reminderCheck);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		reminderHandler.removeCallbacks(reminderCheck);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** The alarm sound now ringing (a reminder or the end of a pomodoro), or null. */
	protected static android.media.MediaPlayer alarmPlayer = null;

	/** Silences the ringing alarm, if any. */
	public static synchronized void stopAlarm() {
		if (alarmPlayer != null) {
			try {
				alarmPlayer.stop();
			} catch (IllegalStateException e) {
				// never started or already stopped
			}
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	// ---- task reminders ----

	/** How often the reminders are checked. */
	static final long REMINDER_CHECK_MILLIS = 30 * 1000;
	private final android.os.Handler reminderHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	/** Reminders already shown, as task id and moment. */
	private final java.util.HashSet<String> reminded = new java.util.HashSet<String>();
	private long lastReminderCheck = System.currentTimeMillis() - REMINDER_CHECK_MILLIS;
	private final Runnable reminderCheck = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			showDueReminders(lastReminderCheck, now);
			lastReminderCheck = now;
			reminderHandler.postDelayed(this, REMINDER_CHECK_MILLIS);
		}
	};

	/**
	 * Shows the reminder (JobExpireDialog) of each of the user's open tasks whose alarm time fell
	 * in (from, to]: its end time less one of its reminders' minutes ("0" is at the end time).
	 */
	void showDueReminders(long from, long to) {
		com.jalvenix.content.UserProfile me = com.jalvenix.base.UserSession.getCurrentUser();
		if (me == null) {
			return;
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
		for (com.jalvenix.content.JobListContent.JobItemContent job : DataService.getInstance().getJobList()) {
			com.jalvenix.content.GroupInfoContent.GroupUser owner = job.findOwner(me.getId());
			if (job.isJobComplete() || owner == null || com.jalvenix.base.AppConstants.PRIORITY_COMPLETE_KEY.equals(owner.getStatu())
					|| job.getNotice_set() == null || job.getEnd_date_normal().length() < 19) {
				continue;
			}
			long end;
			try {
				end = format.parse(job.getEnd_date_normal()).getTime();
			} catch (java.text.ParseException e) {
				continue;
			}
			for (String notice : job.getNotice_set()) {
				int minutes = com.jalvenix.base.UiUtils.parseInt(notice, -1);
				long at = end - minutes * 60000L;
				if (minutes < 0 || at <= from || at > to || !reminded.add(job.getId() + "@" + at)) {
					continue;
				}
				new com.jalvenix.custom.JobExpireDialog(this, job, minutes > 0 ? com.jalvenix.custom.JobExpireDialog.FLAG_IMPORTANT
						: com.jalvenix.custom.JobExpireDialog.FLAG_NORMAL).show();
			}
		}
	}
}
