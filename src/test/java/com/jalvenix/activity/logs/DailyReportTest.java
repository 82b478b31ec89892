package com.jalvenix.activity.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.GroupLogActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.activity.colleagues.ColleaguesTestBase;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 1 (daily report): a department's work records of today are counted; its cell opens its log,
 * whose newer count (request 41) comes back into the table.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest extends ColleaguesTestBase {
	@Test
	public void countsTodaysRecords() throws Exception {
		ApiClient.enterCompany(me.getId(), me.getToken(), me.getCom_info().getId());
		String gid = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "研发").getData().getGroup_id();
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Visited Acme", "[]", "", "", "");
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Called Beta", "[]", "", "", "");
		DataService.getInstance().reloadOrganization();

		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openLog(home);
		WorkLogActivity screen = Robolectric.buildActivity(WorkLogActivity.class, Shadows.shadowOf(home).getNextStartedActivity())
				.setup().visible().get();
		int row = -1;
		for (GroupInfo g : screen.getGroups()) {
			if (gid.equals(g.getGroup_id())) {
				row = screen.getGroups().indexOf(g);
			}
		}
		final ListView list = (ListView) screen.findViewById(R.id.user_log_list);
		final int at = row;
		waitFor(() -> {
			android.view.View cell = list.getAdapter().getView(at, null, list);
			return "2".equals(((TextView) cell.findViewById(R.id.log_score_text_1)).getText().toString());
		});
		android.view.View cell = list.getAdapter().getView(at, null, PhoneScreen.shown(list));
		cell.findViewById(R.id.log_score_root_1).performClick();
		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(gid, next.getStringExtra("INTENT_GROUP_ID_KEY"));

		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Mailed Gamma", "[]", "", "", "");
		GroupLogActivity log = Robolectric.buildActivity(GroupLogActivity.class, next).setup().visible().get();
		waitFor(() -> Shadows.shadowOf(log).getResultCode() == Activity.RESULT_OK);
		Shadows.shadowOf(screen).receiveResult(next, Activity.RESULT_OK, Shadows.shadowOf(log).getResultIntent());
		waitFor(() -> "3".equals(((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.log_score_text_1)).getText().toString()));
	}
}
