/*
 * Runs the pomodoro timer on a task twice. First the user's status is set to doing the task and
 * the timer opens with a start time 26 minutes ago; its stop button must read as a harvest, and a
 * tap must store one record in the tomatos table and finish the screen. Second, a timer started
 * now is stopped early, which must set the user's status to "16-free" without adding a record.
 * Last, opening the guide screen must store its seen flag.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.activity.TomatoGuideActivity;
import com.jalvenix.activity.TomatoTimerActivity;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A pomodoro on a task is harvested when its 25 minutes are over, or stopped for a rest. */
@RunWith(RobolectricTestRunner.class)
public class PomodoroTest extends TaskTestBase {
	@Test
	public void harvestAndStop() throws Exception {
		String taskId = task("Write report", "", "").getId();
		// Sets the user's status to doing this task, and "1" confirms it; the timer opens only
		// afterwards.
		assertEquals("1", ApiClient.updateStatus(me.getId(), me.getToken(), "01-do_task", "Write report", "", "", "", taskId).getStatus());
		// 26 × 60 × 1000 = 1,560,000 ms before now, one minute past the 25-minute length, so the
		// timer opens already complete.
		TomatoTimerActivity timer = open(taskId, System.currentTimeMillis() - 26 * 60 * 1000L);
		TextView stop = PhoneScreen.shown((TextView) timer.findViewById(R.id.tomato_stop));
		// The stop button must show the harvest label once the time is over.
		assertEquals("收获", stop.getText().toString());
		assertEquals("Write report", PhoneScreen.shown((TextView) timer.findViewById(R.id.tomato_content)).getText().toString());
		PhoneScreen.tap(stop);
		waitUntil(() -> server.rows("tomatos").size() == 1);
		assertTrue(timer.isFinishing());

		// The status is set to doing the task again before the second timer starts.
		ApiClient.updateStatus(me.getId(), me.getToken(), "01-do_task", "Write report", "", "", "", taskId);
		timer = open(taskId, System.currentTimeMillis());
		// A start time of now means the session is still running, and the shared pomodoro state
		// must report it as active.
		assertTrue(PomodoroState.isActive());
		PhoneScreen.tap(timer.findViewById(R.id.tomato_stop));
		waitUntil(() -> "16-free".equals(server.table("users").get(me.getId()).getString("statu")));
		// Still one record, so stopping early adds none.
		assertEquals(1, server.rows("tomatos").size());

		Robolectric.buildActivity(TomatoGuideActivity.class).setup();
		assertEquals("1", PomodoroState.get("TOMATO_GUIDE_SEEN_KEY"));
	}

	/**
	 * Builds the timer with the task id, the task text and the start time in milliseconds, then
	 * idles once so posted view updates, such as the button label, are applied before anything is
	 * read.
	 */
	private static TomatoTimerActivity open(String taskId, long start) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TomatoTimerActivity.class)
				.putExtra("INTENT_JOB_ID_KEY", taskId).putExtra("INTENT_JOB_CONTENT_KEY", "Write report")
				.putExtra("INTENT_TOMATO_START_TIME_KEY", start);
		TomatoTimerActivity timer = Robolectric.buildActivity(TomatoTimerActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return timer;
	}

	/**
	 * Polls up to 2000 rounds of 10 ms while idling the main looper, then asserts the condition
	 * one last time.
	 */
	private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
