/*
 * A task is made that is due one hour after an alarm point ten seconds away, with a 60-minute
 * reminder. The jobs are loaded into DataService and AlarmService is started. After the alarm
 * point the JobExpireDialog must be showing, and tapping its complete button must set the task's
 * status on the server.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.service.AlarmService;
import com.jalvenix.service.DataService;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.custom.JobExpireDialog;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** At a task's alarm time the reminder shows, and the task is completed from it. */
@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest extends TaskTestBase {
	@Test
	public void reminderShowsAtItsTimeAndCompletes() throws Exception {
		JobDetailContent job = new JobDetailContent();
		job.setContent("交周报");
		// Example: if now is T, the alarm falls at T+10 s and the task is due at T+10 s+60 min, so
		// the 60-minute reminder falls exactly at the alarm point.
		long alarm = System.currentTimeMillis() + 10000; // a margin for a loaded machine
		job.setEnd_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(alarm + 60 * 60000L)));
		job.getNotice_set().add("60");
		String id = make(me, job).getId();
		DataService.getInstance().setJobs(ApiClient.getJobList(me.getId(), me.getToken(), 100, 1, false, false).getData());
		// Every media source reports 1000 ms of playing time, so the reminder sound can be
		// prepared under Robolectric.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.setupService(AlarmService.class);
		ShadowLooper.idleMainLooper();
		// Before the alarm point no reminder dialog may be showing yet.
		assertFalse(ShadowDialog.getLatestDialog() instanceof JobExpireDialog);
		// Sleeps in real time until half a second after the alarm point, then idles the looper for
		// 30 s of virtual time so the service's scheduled work runs.
		Thread.sleep(Math.max(0, alarm - System.currentTimeMillis()) + 500);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder instanceof JobExpireDialog && reminder.isShowing());
		PhoneScreen.tap(reminder.findViewById(R.id.job_expire_complete));
		// The row object is fetched once and its status is read again on each poll.
		JSONObject row = server.table("jobs").get(id);
		waitFor(() -> "5-complete".equals(row.getString("statu")));
	}
}
