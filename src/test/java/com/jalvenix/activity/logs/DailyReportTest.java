/*
 * Checks the work log table. Records for a department are submitted through the API and the
 * organization is reloaded; the log, opened through ActivityNavigator, must then show the
 * department's count in that department's row. rowOf finds the row among the screen's groups, and
 * each check draws a new cell from the adapter. The first test also opens the department log from
 * a cell and hands its result back, expecting the count to rise to 3. The second test holds the
 * server's lock while picking two days one after the other.
 */
package com.jalvenix.activity.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.DatePicker;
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
import org.robolectric.shadows.ShadowDialog;

import hirondelle.date4j.DateTime;
import java.util.TimeZone;

/**
 * Daily report: a department's work records of today are counted; its cell opens its log,
 * whose newer count (request 41) comes back into the table.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest extends ColleaguesTestBase {
	/** Opens the work log through the router. */
	private static WorkLogActivity openLog() {
		// A plain activity receives the router's start, and its next started intent builds the
		// work log, made visible so its cells can be clicked.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openLog(home);
		return Robolectric.buildActivity(WorkLogActivity.class, Shadows.shadowOf(home).getNextStartedActivity())
				.setup().visible().get();
	}

	/** The table row of the department gid. */
	private static int rowOf(WorkLogActivity screen, String gid) {
		// Returns the index of the last group whose id equals gid, or -1 when none does.
		int row = -1;
		for (GroupInfo g : screen.getGroups()) {
			if (gid.equals(g.getGroup_id())) {
				row = screen.getGroups().indexOf(g);
			}
		}
		return row;
	}

	@Test
	public void countsTodaysRecords() throws Exception {
		ApiClient.enterCompany(me.getId(), me.getToken(), me.getCom_info().getId());
		String gid = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "研发").getData().getGroup_id();
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Visited Acme", "[]", "", "", "");
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Called Beta", "[]", "", "", "");
		DataService.getInstance().reloadOrganization();

		WorkLogActivity screen = openLog();
		final ListView list = (ListView) screen.findViewById(R.id.user_log_list);
		final int at = rowOf(screen, gid);
		// Polls a newly drawn cell until column 1 shows 2, the two records submitted today.
		waitFor(() -> {
			android.view.View cell = list.getAdapter().getView(at, null, list);
			return "2".equals(((TextView) cell.findViewById(R.id.log_score_text_1)).getText().toString());
		});
		// The cell is drawn with the shown list as its parent before its first column is clicked,
		// and the intent this starts must carry the department id.
		android.view.View cell = list.getAdapter().getView(at, null, PhoneScreen.shown(list));
		cell.findViewById(R.id.log_score_root_1).performClick();
		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(gid, next.getStringExtra("INTENT_GROUP_ID_KEY"));

		// The third record is submitted before the group log is built, so the count it loads
		// includes it; its result is then passed back to the work log with receiveResult.
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Mailed Gamma", "[]", "", "", "");
		GroupLogActivity log = Robolectric.buildActivity(GroupLogActivity.class, next).setup().visible().get();
		waitFor(() -> Shadows.shadowOf(log).getResultCode() == Activity.RESULT_OK);
		Shadows.shadowOf(screen).receiveResult(next, Activity.RESULT_OK, Shadows.shadowOf(log).getResultIntent());
		waitFor(() -> "3".equals(((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.log_score_text_1)).getText().toString()));
	}

	/** Picks day in the third column's date picker. */
	private static void pick(WorkLogActivity screen, DateTime day) {
		// Opens the third column's picker dialog, whose content holds the date picker as child 0
		// and the confirm button as child 1. date4j months start at 1 and DatePicker months at 0,
		// so March (3) becomes 2.
		PhoneScreen.tap(screen.findViewById(R.id.log_score_root_3));
		android.view.ViewGroup dialog = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.content)).getChildAt(0);
		((DatePicker) dialog.getChildAt(0)).updateDate(day.getYear(), day.getMonth() - 1, day.getDay());
		((Button) dialog.getChildAt(1)).performClick();
	}

	@Test
	public void aDayPickedWhileAnotherLoadsGetsItsCount() throws Exception {
		ApiClient.enterCompany(me.getId(), me.getToken(), me.getCom_info().getId());
		String gid = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "研发").getData().getGroup_id();
		ApiClient.submitRecord(me.getId(), me.getToken(), gid, "", "Visited Acme", "[]", "", "", "");
		// Records are dated six days back, so after the next day and then this day are picked,
		// column 3 must show 1.
		DateTime picked = DateTime.today(TimeZone.getDefault()).minusDays(6);
		for (com.alibaba.fastjson.JSONObject record : server.rows("crm_records")) {
			// Rewrites created on every crm_records row to 10:00 on the picked day, in YYYY-MM-DD
			// form.
			record.put("created", picked.format("YYYY-MM-DD") + " 10:00:00");
		}
		DataService.getInstance().reloadOrganization();

		WorkLogActivity screen = openLog();
		final ListView list = (ListView) screen.findViewById(R.id.user_log_list);
		final int at = rowOf(screen, gid);
		// Waits for the table root to be visible before any day is picked.
		waitFor(() -> screen.findViewById(R.id.user_log_root).getVisibility() == android.view.View.VISIBLE);
		// The server answers nothing until this block ends, so the first day's load still runs when the second is picked.
		synchronized (server) {
			pick(screen, picked.plusDays(1));
			pick(screen, picked);
		}
		waitFor(() -> "1".equals(((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.log_score_text_3)).getText().toString()));
	}
}
