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
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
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
}
