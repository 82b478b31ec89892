/*
 * Follows a member's own day log from the list to the editor. A record is submitted, the day
 * screen is opened for the signed-in user's id and a like is placed. The detail screen is opened
 * next, and the summary is edited in LogContentEditActivity. Each screen is built from the intent
 * the previous one started, and results are checked against the server's log_likes table and
 * ApiClient.fetchThreeStrings.
 */
package com.jalvenix.activity.logs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvenix.activity.LogContentEditActivity;
import com.jalvenix.activity.UserDayLogActivity;
import com.jalvenix.activity.UserLogDetailActivity;
import com.jalvenix.activity.colleagues.ColleaguesTestBase;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.TimeZone;

/** A member's log: the day's records show, a like is stored, the owner edits the summary. */
@RunWith(RobolectricTestRunner.class)
public class MemberLogTest extends ColleaguesTestBase {
	@Test
	public void likeAndEditSummary() throws Exception {
		ApiClient.enterCompany(me.getId(), me.getToken(), me.getCom_info().getId());
		// The group id is empty, so the record belongs to the member's own log.
		ApiClient.submitRecord(me.getId(), me.getToken(), "", "", "Wrote the spec", "[]", "", "", "");
		DataService.getInstance().reloadOrganization();
		// The same day string is used for the like key and for the final fetch.
		String day = DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD");

		// Opening the log of me.getId() makes the viewer its owner, which the summary edit below
		// relies on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDayLogActivity.class)
				.putExtra("INTENT_ANOTHER_USER_ID_KEY", me.getId())
				.putExtra("INTENT_DATETIME_KEY", DateTime.today(TimeZone.getDefault()));
		UserDayLogActivity pager = Robolectric.buildActivity(UserDayLogActivity.class, intent).setup().visible().get();
		waitFor(() -> ((ListView) pager.findViewById(R.id.day_log_list)).getAdapter().getCount() == 1);
		pager.findViewById(R.id.day_log_zan_btn).performClick();
		// The like row is keyed by the user id, an underscore and the day.
		waitFor(() -> server.table("log_likes").get(me.getId() + "_" + day) != null);
		pager.findViewById(R.id.day_log_detail_btn).performClick();

		UserLogDetailActivity detail = Robolectric.buildActivity(UserLogDetailActivity.class,
				Shadows.shadowOf(pager).getNextStartedActivity()).setup().visible().get();
		// Waits for three rows, as the department detail screen does.
		waitFor(() -> ((ListView) detail.findViewById(R.id.log_list)).getAdapter().getCount() == 3);
		detail.findViewById(R.id.head_user_comment_root).performClick();
		LogContentEditActivity editor = Robolectric.buildActivity(LogContentEditActivity.class,
				Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) editor.findViewById(R.id.log_content_edit)).setText("Spec done");
		editor.findViewById(R.id.log_content_save).performClick();
		// Saving closes the editor, so its finishing flag signals that the save went through.
		waitFor(editor::isFinishing);
		// Fetching with the user id, an empty group id and the day must return the edited summary.
		assertEquals("Spec done", ApiClient.fetchThreeStrings(me.getId(), me.getToken(), me.getId(), "", day).getData().getContent());
	}
}
