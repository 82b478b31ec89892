/*
 * Shows CheckinDialog on a bare GroupsBaseActivity. The callback passed in by open only records
 * onCheckinDone's success flag in an AtomicBoolean. At the office, with a duty starting at
 * 23:59:58, the punch must report rank 1 and a streak of 1 day. Away from the office with a rule,
 * the dialog shows the distance, and choosing "here" stores a forced punch. With no rule at all,
 * it suggests a photo instead.
 */
package com.jalvenix.activity.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalvenix.activity.CheckinRecordActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.custom.CheckinDialog;
import com.jalvenix.base.LocationBase.LocationContent;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** The Today page's check-in prompt, at the office and away from it. */
@RunWith(RobolectricTestRunner.class)
public class CheckinDialogTest extends CheckinTestBase {

	private CheckinDialog open(AtomicBoolean done) {
		GroupsBaseActivity activity = Robolectric.buildActivity(GroupsBaseActivity.class).setup().get();
		// onCheckinResult is left empty, because these tests read the dialog's views and the
		// server.
		CheckinDialog dialog = new CheckinDialog(activity, new CheckinDialog.CheckinCallback() {
			@Override
			public void onCheckinDone(boolean success) {
				done.set(success);
			}

			@Override
			public void onCheckinResult(String file, CheckinItemContent item, LocationContent fix, LocationContent location) {
			}
		}, null);
		dialog.show();
		return dialog;
	}

	@Test
	public void punchAtTheOfficeShowsRankAndStreak() throws Exception {
		saveRule("23:59:58", "23:59:59");
		at(OFFICE);
		AtomicBoolean done = new AtomicBoolean();
		CheckinDialog dialog = open(done);
		TextView order = (TextView) dialog.findViewById(R.id.index_order_text);
		// The wait lasts until ApiClient.fetchIndexCheckList answers with non-null data.
		waitFor(() -> ApiClient.fetchIndexCheckList() != null);
		PhoneScreen.tap(dialog.findViewById(R.id.index_check_btn_root));
		waitFor(done::get);
		String text = order.getText().toString();
		// The text is passed as the assertion message, so a failure shows what the dialog said.
		assertTrue(text, text.contains("今日排名 1") && text.contains("已连续 1 天"));
		assertEquals("开启新的一天", ((TextView) dialog.findViewById(R.id.index_check_btn)).getText().toString());
	}

	@Test
	public void awayFromTheOfficeFailsThenChecksInHere() throws Exception {
		saveRule("00:00:00", "23:59:59");
		at(AWAY);
		// An unforced punch (is_force "0") at AWAY is refused by the server with OUT_OF_RANGE. The
		// point is 0.01 degrees of latitude north, roughly 1.1 km, against a 300 m range.
		CheckinItemContent item = new CheckinItemContent();
		item.setType("1");
		item.setIs_force("0");
		item.setLat("39.9100");
		item.setLng("116.4000");
		CheckinContent refused = ApiClient.submitCheckin(item);
		assertEquals("OUT_OF_RANGE", refused.getErrorcode());

		CheckinDialog dialog = open(new AtomicBoolean());
		PhoneScreen.tap(dialog.findViewById(R.id.index_check_btn_root));
		View failRoot = dialog.findViewById(R.id.index_check_fail_root);
		waitFor(() -> failRoot.getVisibility() == View.VISIBLE);
		String tip = ((TextView) dialog.findViewById(R.id.index_tip_fail_text)).getText().toString();
		// The distance tip begins with "11", matching roughly 1.1 km expressed in metres.
		assertTrue(tip, tip.startsWith("当前位置距离办公室11"));
		// Choosing to check in here stores a punch that the server marks as forced.
		PhoneScreen.tap(dialog.findViewById(R.id.index_fail_here_root));
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		waitFor(() -> ApiClient.getCheckinList(today).getData().size() == 1);
		assertTrue(ApiClient.getCheckinList(today).getData().get(0).isForce());
	}

	@Test
	public void withoutAttendanceRulesOffersAPhoto() throws Exception {
		// No saveRule call is made here, so the company has no check-in location.
		at(AWAY);
		CheckinDialog dialog = open(new AtomicBoolean());
		PhoneScreen.tap(dialog.findViewById(R.id.index_check_btn_root));
		View failRoot = dialog.findViewById(R.id.index_check_fail_root);
		waitFor(() -> failRoot.getVisibility() == View.VISIBLE);
		assertEquals("还没有设置考勤地点，请尝试拍照说明。", ((TextView) dialog.findViewById(R.id.index_tip_fail_text)).getText().toString());
	}
}
