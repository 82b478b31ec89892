/*
 * Creates a task through the create screen, with the picker screens never opened: their answers
 * are fed in by calling onActivityResult directly with the extras each picker would return. The
 * save button is tapped twice. The first tap, on empty content, must be refused without writing to
 * the server; the second must store one job whose fields match every value fed in. PhoneScreen.tap
 * lays the window out at phone size first, so the screen is built visible.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.content.GroupInfoContent.GroupUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Through the create screen: content, due time, owners, followers, importance, repeat and a file; empty content refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskScreenTest extends TaskTestBase {
	@Test
	public void createsTaskFromScreenAndRefusesEmptyContent() throws Exception {
		// visible() attaches the window, which PhoneScreen needs in order to measure and lay out
		// the views it taps.
		CreateTaskActvityNew screen = Robolectric.buildActivity(CreateTaskActvityNew.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateTaskActvityNew.class)).setup().visible().get();
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		// Runs the main looper a short way so the refusal toast is posted before it is read.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("任务内容不能为空", ShadowToast.getTextOfLatestToast());
		// The empty save never reached the server.
		assertTrue(server.table("jobs").isEmpty());

		((EditText) PhoneScreen.shown((android.widget.ListView) screen.findViewById(R.id.create_job_sub_list)).findViewById(R.id.create_job_content)).setText("写周报");
		// Kept so the stored end_date can be compared against exactly the string fed in.
		String due = today("18:00");
		// Stands in for the time picker's answer: an end time with no start time and an empty
		// reminder list, under the codes this screen handles for that result.
		screen.onActivityResult(0, 2, new Intent().putExtra("INTENT_JOB_END_TIME_KEY", due)
				.putExtra("INTENT_JOB_START_TIME_KEY", "").putStringArrayListExtra("INTENT_JOB_REMIND_KEY", new ArrayList<String>()));
		ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		owners.add(owner(other));
		// The owner and follower answers share request code 36 and are told apart by their result
		// codes.
		screen.onActivityResult(36, 3, new Intent().putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners));
		ArrayList<GroupUser> followers = new ArrayList<GroupUser>();
		followers.add(owner(me));
		screen.onActivityResult(36, 48, new Intent().putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", followers));
		// A weekly repeat with an empty end, which is stored as cycle_type "week".
		screen.onActivityResult(75, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_JOB_CYCLE_TYPE_KEY", "week")
				.putExtra("INTENT_JOB_CYCLE_END_KEY", ""));
		// A real temporary file with content, because the screen is given a path it must be able
		// to read and upload.
		File file = File.createTempFile("plan", ".txt");
		java.nio.file.Files.write(file.toPath(), "plan".getBytes());
		screen.onActivityResult(31, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_CHOOSE_FILE_KEY", file.getPath())
				.putExtra("INTENT_CHOOSE_FILE_NAME_KEY", "plan.txt"));
		// Importance is set through two layers: the more-settings popup, then the level dialog
		// that popup opens.
		PhoneScreen.tap(screen.findViewById(R.id.create_job_more_setting));
		PhoneScreen.tap(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.create_job_level_btn));
		PhoneScreen.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.flag_very_important));
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		// The second save is asynchronous, so the test waits for the job row to appear.
		waitFor(() -> !server.table("jobs").isEmpty());
		// The table was empty before this save, so the first value is the new job.
		JSONObject job = server.table("jobs").values().iterator().next();
		assertEquals("写周报", job.getString("content"));
		assertEquals(due, job.getString("end_date"));
		assertEquals("week", job.getString("cycle_type"));
		assertEquals("3-very_important", job.getString("level"));
		// The owner list holds the other user, and the follower list holds the current user.
		assertEquals(other.getId(), job.getJSONArray("owners").getJSONObject(0).getString("user_id"));
		assertTrue(job.getString("followers").contains(me.getId()));
		assertEquals(1, job.getJSONArray("files").size());
		// The screen closes only after the save completes.
		waitFor(() -> screen.isFinishing());
	}
}
