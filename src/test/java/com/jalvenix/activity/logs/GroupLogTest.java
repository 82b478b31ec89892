/*
 * Exercises a department's day log: a record is submitted for a new department, today's pager
 * screen must list it, and the detail screen's like, unlike and comment buttons must change the
 * test server's rows. Assertions read server.table and server.rows, and the key built from the
 * group id and today's date ties the screens to those rows.
 */
package com.jalvenix.activity.logs;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.GroupLogActivity;
import com.jalvenix.activity.GroupLogDetailActivity;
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

/** A department's log: the day's records show; like, unlike and a comment are stored. */
@RunWith(RobolectricTestRunner.class)
public class GroupLogTest extends ColleaguesTestBase {
	@Test
	public void likesAndComments() throws Exception {
		ApiClient.enterCompany(me.getId(), me.getToken(), me.getCom_info().getId());
		String gid = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "研发").getData().getGroup_id();
		// The record is filed under gid, so it shows in this department's log for today.
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Visited Acme", "[]", "", "", "");
		DataService.getInstance().reloadOrganization();
		// One DateTime is passed to the screen and also used for the key, so both refer to the
		// same day in the default time zone.
		DateTime today = DateTime.today(TimeZone.getDefault());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupLogActivity.class)
				.putExtra("INTENT_GROUP_ID_KEY", gid).putExtra("INTENT_DATETIME_KEY", today);
		GroupLogActivity pager = Robolectric.buildActivity(GroupLogActivity.class, intent).setup().visible().get();
		final ListView records = (ListView) pager.findViewById(R.id.day_log_list);
		waitFor(() -> records != null && records.getAdapter().getCount() == 1);
		// The pager screen must have set RESULT_OK by this point.
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(pager).getResultCode());
		pager.findViewById(R.id.day_log_detail_btn).performClick();

		GroupLogDetailActivity screen = Robolectric.buildActivity(GroupLogDetailActivity.class,
				Shadows.shadowOf(pager).getNextStartedActivity()).setup().visible().get();
		// The key is the group id, an underscore and the day in YYYY-MM-DD form; log_likes and
		// comment rows are matched on it.
		String key = gid + "_" + today.format("YYYY-MM-DD");
		// The detail list must reach three rows before the buttons are used.
		waitFor(() -> ((ListView) screen.findViewById(R.id.log_list)).getAdapter().getCount() == 3);
		ListView log = (ListView) screen.findViewById(R.id.log_list);
		// The last row's content view is taken once, and the waits below poll its text as the like
		// state changes.
		TextView liked = (TextView) log.getAdapter().getView(log.getAdapter().getCount() - 1, null, log).findViewById(R.id.content);
		screen.findViewById(R.id.record_zan_btn).performClick();
		// After the first click the like row must list me and the row text must end with 点了赞
		// ("liked").
		waitFor(() -> likes(key).contains(me.getId()) && liked.getText().toString().endsWith("点了赞"));
		screen.findViewById(R.id.record_zan_btn).performClick();
		// A second click undoes the like: me leaves the server row and the row text becomes empty.
		waitFor(() -> !likes(key).contains(me.getId()) && liked.getText().length() == 0);

		screen.findViewById(R.id.record_comment_btn).performClick();
		((EditText) screen.findViewById(R.id.comment_edit)).setText("Nice work");
		PhoneScreen.tap(screen.findViewById(R.id.comment_send_btn));
		// The comment reaches the server's comments table under identify_id equal to the key.
		waitFor(() -> server.rows("comments").stream().anyMatch(c -> key.equals(c.getString("identify_id"))));
		// Through the API exactly one comment must exist for this group and day.
		assertTrue(ApiClient.fetchThreeStrings(me.getId(), me.getToken(), "", gid, today.format("YYYY-MM-DD")).getData().getComments().size() == 1);
	}

	private java.util.List<Object> likes(String key) {
		com.alibaba.fastjson.JSONObject row = server.table("log_likes").get(key);
		// A missing row gives an empty list, so contains checks can be polled before the first
		// like.
		return row == null ? new java.util.ArrayList<Object>() : row.getJSONArray("users");
	}
}
