/*
 * Saves an all-day rule and submits a forced punch at the office with the current time through
 * ApiClient. It then opens CompanyCheckinStateActivity and waits until the first row shows that
 * punch. The duty starts at 00:00:00, so the punch is late, and its time must be drawn in
 * 0xFFEA6363. The punch's location name "总部" must appear beside the time.
 */
package com.jalvenix.activity.checkin;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.CompanyCheckinStateActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The company attendance board of today, a late punch in red. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceBoardTest extends CheckinTestBase {

	@Test
	public void latePunchIsRedOnTheBoard() throws Exception {
		saveRule("00:00:00", "23:59:59");
		// The organization is reloaded so the board can see the company's members.
		DataService.getInstance().reloadOrganization();
		CheckinItemContent item = new CheckinItemContent();
		item.setType("1");
		item.setIs_force("1");
		// The time uses the same "yyyy-MM-dd HH:mm:ss" layout that saveRule uses for duty times,
		// set to now.
		item.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		item.setLat(OFFICE.split(",")[0]);
		item.setLng(OFFICE.split(",")[1]);
		item.setLocation("总部");
		// The submission must report status "1" before the board is read.
		assertEquals("1", ApiClient.submitCheckin(item).getStatus());

		CompanyCheckinStateActivity activity = Robolectric.buildActivity(CompanyCheckinStateActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.user_checkin_list);
		// The rows load asynchronously, and until the punch arrives the first row reads "未上班".
		waitFor(() -> list.getChildCount() > 0 && !((TextView) list.getChildAt(0).findViewById(R.id.checkin_time_text_1)).getText().toString().equals("未上班"));
		TextView time = PhoneScreen.shown((TextView) list.getChildAt(0).findViewById(R.id.checkin_time_text_1));
		assertEquals(0xFFEA6363, time.getCurrentTextColor());
		assertEquals("总部", ((TextView) list.getChildAt(0).findViewById(R.id.checkin_location_text_1)).getText().toString());
	}
}
