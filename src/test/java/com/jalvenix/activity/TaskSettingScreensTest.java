/*
 * Creates a task through CreateTaskActvityNew, filling in its time and repeat settings on
 * JobTimeSettingActivity and CycleSettingActivity. Each of those is built separately from the
 * intent the create screen started, and its result code and intent are handed back with
 * receiveResult. Saving must then store the end date, the reminder and the repeat on the server's
 * jobs table.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.next;
import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Through the time-and-reminder and repeat screens: a bad time is refused; the picks reach the new task. */
@RunWith(RobolectricTestRunner.class)
public class TaskSettingScreensTest extends TaskTestBase {
	@Test
	public void timeReminderAndRepeatScreensFeedTheTask() throws Exception {
		CreateTaskActvityNew screen = Robolectric.buildActivity(CreateTaskActvityNew.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateTaskActvityNew.class)).setup().visible().get();
		((EditText) screen.findViewById(R.id.create_job_content)).setText("周会");
		PhoneScreen.tap(screen.findViewById(R.id.create_job_end_date_btn));
		Intent timeIntent = next(screen);
		JobTimeSettingActivity time = Robolectric.buildActivity(JobTimeSettingActivity.class, timeIntent).setup().get();
		View root = time.getWindow().getDecorView();
		// The end-date field is the fifth child (index 4) of the parent of the "截止时间" label, so
		// this lookup depends on that layout.
		EditText end = (EditText) ((ViewGroup) find(root, "截止时间").getParent()).getChildAt(4);
		end.setText("明天");
		find(root, "确定").performClick();
		// Text that is not in yyyy-MM-dd HH:mm:ss form is refused with a toast, and the screen
		// stays open for a corrected value.
		assertEquals("时间格式应为 yyyy-MM-dd HH:mm:ss", ShadowToast.getTextOfLatestToast());
		end.setText("2030-01-02 18:00:00");
		// This reminder choice reaches the server as notice "60".
		find(root, "提前1小时").performClick();
		find(root, "确定").performClick();
		// The time screen's result code and intent are handed back to the create screen as its
		// activity result.
		shadowOf(screen).receiveResult(timeIntent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());

		PhoneScreen.tap(screen.findViewById(R.id.create_job_more_setting));
		// More settings opens a popup window; the repeat button is looked up in the latest popup's
		// content.
		PhoneScreen.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.create_job_repeat_btn));
		Intent repeatIntent = next(screen);
		CycleSettingActivity repeat = Robolectric.buildActivity(CycleSettingActivity.class, repeatIntent).setup().get();
		// This repeat choice reaches the server as cycle_type "every_week".
		find(repeat.getWindow().getDecorView(), "每周").performClick();
		find(repeat.getWindow().getDecorView(), "确定").performClick();
		shadowOf(screen).receiveResult(repeatIntent, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());

		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> !server.table("jobs").isEmpty());
		// Only one task is created in this test, so the first row in the table is that task.
		JSONObject job = server.table("jobs").values().iterator().next();
		assertEquals("2030-01-02 18:00:00", job.getString("end_date"));
		assertEquals("60", job.getJSONArray("notice_set").getString(0));
		assertEquals("every_week", job.getString("cycle_type"));
	}
}
