/*
 * Drives the task detail screen, opened on a single task id, against the server's jobs row, which
 * is read directly to see every change. Completing a task shows an undo choice, and the status
 * write is held back for a few seconds, so the tests advance the main looper by four seconds
 * before checking the status. The first test covers undo, completion, reopening, postponing by the
 * first preset, and posting a comment. The second checks that leaving the description dialog with
 * back still completes the task.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.util.ArrayList;

/** Complete (and undo), postpone by a preset, and comment from the task detail. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailTest extends TaskTestBase {
	/**
	 * The detail screen takes a list of ids; a list with one id opens just that task.
	 */
	private JobDetaiActivity open(String id) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetaiActivity.class).putStringArrayListExtra("INTENT_JOB_LIST_KEY", ids);
		JobDetaiActivity screen = Robolectric.buildActivity(JobDetaiActivity.class, intent).setup().visible().get();
		return screen;
	}

	@Test
	public void completeUndoPostponeAndComment() throws Exception {
		String id = task("写报告", "2030-01-01 10:00:00", "").getId();
		// The row object is read again in each check, so it shows the server's updates as they
		// happen.
		JSONObject row = server.table("jobs").get(id);
		JobDetaiActivity screen = open(id);
		// The task loads asynchronously; the buttons need it loaded first.
		waitFor(() -> screen.getCurrentJob() != null);
		screen.findViewById(R.id.job_detail_complete).performClick();
		// Cancel on the completion notice stops the completion before it is sent.
		PhoneScreen.tap(screen.findViewById(R.id.complete_toast_cancel_btn));
		// Runs past the delay after which completion would have been sent, proving that cancelling
		// left the status alone.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("2-normal", row.getString("statu"));
		// The complete button is disabled until the screen is ready for another click.
		waitFor(() -> screen.findViewById(R.id.job_detail_complete).isEnabled());
		screen.findViewById(R.id.job_detail_complete).performClick();
		// With no cancel, the held-back completion is sent once this delay passes.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> "5-complete".equals(row.getString("statu")));
		// After completion the same button reads "reopen".
		waitFor(() -> "重新打开".equals(((Button) screen.findViewById(R.id.job_detail_complete)).getText().toString()));
		// The third click on the same button reopens the task.
		screen.findViewById(R.id.job_detail_complete).performClick();
		waitFor(() -> "2-normal".equals(row.getString("statu")));

		screen.findViewById(R.id.job_detail_delay).performClick();
		// The first preset in the postpone dialog only has to move the end date away from its
		// starting value.
		PhoneScreen.tap(ShadowDialog.getLatestDialog().findViewById(R.id.set_job_time_btn1));
		waitFor(() -> !"2030-01-01 10:00:00".equals(row.getString("end_date")));

		((EditText) screen.findViewById(R.id.job_detail_comment)).setText("已经开始写了");
		screen.findViewById(R.id.job_detail_send).performClick();
		// The comment is stored as the task's first feed entry.
		waitFor(() -> row.getJSONArray("feeds").size() == 1);
		assertEquals("已经开始写了", row.getJSONArray("feeds").getJSONObject(0).getString("content"));
		// The pager then shows the comment, prefixed with the author's name.
		waitFor(() -> find(screen.findViewById(R.id.job_detail_pager), "Me: 已经开始写了") != null);
	}

	@Test
	public void descriptionLeftWithBackStillCompletes() throws Exception {
		String id = task("交周报", "2030-01-01 10:00:00", "").getId();
		JSONObject row = server.table("jobs").get(id);
		JobDetaiActivity screen = open(id);
		waitFor(() -> screen.getCurrentJob() != null);
		screen.findViewById(R.id.job_detail_complete).performClick();
		// Opens the completion description dialog instead of cancelling.
		PhoneScreen.tap(screen.findViewById(R.id.complete_toast_desc_btn));
		// Backing out of the dialog does not stop the completion.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> "5-complete".equals(row.getString("statu")));
	}
}
