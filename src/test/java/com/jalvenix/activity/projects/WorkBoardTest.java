/*
 * Tests the work-time board end to end. A company and a task are created through the API and a
 * fixed position is set through a system property. The board is then waited on until its idle
 * prompt and a today total appear. Picking the task is done by feeding a chosen-value result
 * straight into onActivityResult, after which the server's works table must hold one row for it.
 * Tapping stop must close that row, and a fresh board must show a month total of 1.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.activity.WorkTimeCountBoardActivity;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.alibaba.fastjson.JSONObject;

/** Start timing a task on the work board, stop it; the day's totals show. */
@RunWith(RobolectricTestRunner.class)
public class WorkBoardTest extends TaskTestBase {
	@After
	public void clearLocation() {
		// Removes the position property that startAndStopWork sets, so later tests do not see it.
		System.clearProperty(LocationManagerProxy.POSITION_PROPERTY);
	}

	@Test
	public void startAndStopWork() throws Exception {
		me.setCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		// A fixed position string through the location proxy's property, cleared again in
		// clearLocation.
		System.setProperty(LocationManagerProxy.POSITION_PROPERTY, "31.2,121.4");
		String taskId = task("Board task", "", "").getId();
		WorkTimeCountBoardActivity board = Robolectric.buildActivity(WorkTimeCountBoardActivity.class).setup().visible().get();
		TextView taskName = (TextView) board.findViewById(R.id.task_name);
		TextView today = (TextView) board.findViewById(R.id.work_today);
		// Both texts are filled asynchronously. The board counts as ready only when the prompt is
		// shown and the today text starts with "今日 ".
		waitUntil(() -> taskName.getText().toString().equals("你现在正在做什么任务?") && today.getText().toString().startsWith("今日 "));

		ShenpiCustomValueContent picked = new ShenpiCustomValueContent();
		picked.setValue(taskId);
		picked.setValue_name("Board task");
		// Calls the result handler directly with request code 79 and the picked value, instead of
		// launching a chooser screen.
		board.onActivityResult(79, Activity.RESULT_OK, new Intent().putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", picked));
		waitUntil(() -> taskName.getText().toString().equals("Board task"));
		PhoneScreen.shown(board.findViewById(R.id.progress_bar));
		// The row object is kept. The wait after the stop tap polls this same object's end field
		// until it becomes positive.
		JSONObject work = server.rows("works").get(0);
		assertEquals(taskId, work.getString("task_id"));

		PhoneScreen.tap(board.findViewById(R.id.stop_btn));
		waitUntil(() -> work.getLongValue("end") > 0 && taskName.getText().toString().equals("你现在正在做什么任务?"));
		// Stopping must close the existing row, not add a second one.
		assertEquals(1, server.rows("works").size());

		// A new board instance is built so its month total is loaded again from the server.
		WorkTimeCountBoardActivity reopened = Robolectric.buildActivity(WorkTimeCountBoardActivity.class).setup().visible().get();
		TextView month = (TextView) reopened.findViewById(R.id.work_month);
		waitUntil(() -> month.getText().toString().equals("本月 1"));
	}

	private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each pass, so a condition that is already true returns
		// at once. There are at most 2000 passes of 10 ms each.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Fails the test if the condition never held within the passes.
		assertTrue(done.getAsBoolean());
	}
}
