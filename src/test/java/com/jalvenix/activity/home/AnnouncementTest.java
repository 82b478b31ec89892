package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.NewAnnouncementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Post an announcement with a file; it shows in the list. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest extends HomeTestBase {

	@Test
	public void postWithFileThenListed() throws Exception {
		AnnouncementListActivity list = Robolectric.setupActivity(AnnouncementListActivity.class);
		waitFor(() -> list.getAnnouncementCount() == 0 && !list.isFinishing());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(NewAnnouncementActivity.class.getName(), open.getComponent().getClassName());

		NewAnnouncementActivity screen = Robolectric.buildActivity(NewAnnouncementActivity.class, open).setup().get();
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> "请输入公告标题".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) screen.findViewById(R.id.announcement_title_edit)).setText("Holiday");
		((EditText) screen.findViewById(R.id.announcement_content_edit)).setText("Office closed on Friday");
		File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes("UTF-8"));
		screen.findViewById(R.id.announcement_add_file_btn).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(screen::isFinishing);

		JSONObject posted = server.rows("announcements").get(0);
		assertEquals("Holiday", posted.getString("title"));
		assertTrue(posted.getJSONArray("files").toJSONString().contains("plan.txt"));

		Shadows.shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		waitFor(() -> list.getAnnouncementCount() == 1);
	}

	@Test
	public void fileThatFailsToUploadIsNotPosted() throws Exception {
		NewAnnouncementActivity screen = Robolectric.setupActivity(NewAnnouncementActivity.class);
		((EditText) screen.findViewById(R.id.announcement_title_edit)).setText("Holiday");
		File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes("UTF-8"));
		screen.findViewById(R.id.announcement_add_file_btn).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		assertTrue(plan.delete());
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(server.rows("announcements").isEmpty());
	}
}
