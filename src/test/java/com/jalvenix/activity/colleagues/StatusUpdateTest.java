/*
 * Drives the status-update screen and the statuses board against the test server. open builds
 * UpdateUserStatusActivity from a plain intent. waitPosted waits until the screen sets RESULT_OK,
 * runs the main looper for a second and then expects the screen to be finishing. The first test
 * posts a preset status and then a free-text one, checking the users row on the server each time
 * and checking that the second post ends a running pomodoro. The second test checks the board's
 * grid layout row by row.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.AllUserStatusAcitivty;
import com.jalvenix.activity.UpdateUserStatusActivity;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A preset and a free-text status are posted (a plain status ends the running pomodoro too); the statuses board. */
@RunWith(RobolectricTestRunner.class)
public class StatusUpdateTest extends ColleaguesTestBase {

	private UpdateUserStatusActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateUserStatusActivity.class);
		return Robolectric.buildActivity(UpdateUserStatusActivity.class, intent).setup().get();
	}

	private void waitPosted(UpdateUserStatusActivity screen) throws Exception {
		// Posting is asynchronous, so this polls until the result code is set.
		waitFor(() -> Shadows.shadowOf(screen).getResultCode() == Activity.RESULT_OK);
		// Running one second of main-looper time lets callbacks posted after setResult run before
		// isFinishing is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void postsPresetAndFreeTextStatuses() throws Exception {
		UpdateUserStatusActivity screen = open();
		assertEquals("抽烟", ((TextView) screen.findViewById(R.id.status_text_8)).getText().toString());
		PhoneScreen.shown(screen.findViewById(R.id.status_root_8)).performClick();
		waitPosted(screen);
		assertEquals("你今天抽的第1只烟,请注意健康", ShadowToast.getTextOfLatestToast());
		// The row object is fetched once and read again after the second post, so the server must
		// update this same JSONObject in place.
		JSONObject user = server.table("users").get(me.getId());
		assertEquals("22-smoking", user.getString("statu"));

		TomatoTaskContent tomato = new TomatoTaskContent();
		tomato.setId("job1");
		// Setting a task with an id on the current user is enough for PomodoroState to report
		// active, as the next assertion checks.
		me.setTomato_task(tomato);
		UserSession.setCurrentUser(me, false);
		assertTrue(PomodoroState.isActive());
		screen = open();
		PhoneScreen.shown((EditText) screen.findViewById(R.id.edit_text)).setText("写周报");
		// Once text has been typed, the title bar's right button is expected to show the confirm
		// label.
		assertEquals("确定", ((TextView) screen.findViewById(R.id.groups_titlebar_right_text)).getText().toString());
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		waitPosted(screen);
		assertEquals("25-other", user.getString("statu"));
		assertEquals("写周报", user.getString("status_content"));
		// Posting a plain free-text status must clear the running pomodoro.
		assertFalse(PomodoroState.isActive());
	}

	@Test
	public void statusesBoardShowsACellPerItemSixToARow() {
		AllUserStatusAcitivty board = Robolectric.buildActivity(AllUserStatusAcitivty.class).setup().get();
		assertFalse(PhoneScreen.shown((TextView) board.findViewById(R.id.status_time)).getText().toString().isEmpty());
		ListView list = (ListView) board.findViewById(R.id.status_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each status is named by its position followed by its item count.
			int items = Integer.parseInt(((TextView) row.findViewById(R.id.status_name)).getText().toString().substring(String.valueOf(i).length()));
			ViewGroup grid = (ViewGroup) row.findViewById(R.id.status_root);
			int shown = 0;
			for (int c = 0; c < grid.getChildCount(); c++) {
				shown += grid.getChildAt(c).getVisibility() == View.VISIBLE ? 1 : 0;
			}
			assertEquals(items, shown);
			// The grid holds whole rows of six cells. For example, 7 items give (7+5)/6*6 = 12
			// cells, 7 visible and 5 hidden, and 0 items give 0 cells.
			assertEquals((items + 5) / 6 * 6, grid.getChildCount());
		}
	}
}
