/*
 * Tests CompanyCheckInActivity's own check-in page, using the positions from CheckinTestBase.
 * punchTime searches depth-first for the first visible check_in_time_real TextView, so null means
 * the timeline shows no punch. Away from the office, the button leads to CheckInFailDialog and
 * then the photo path. The test writes a bitmap where the camera intent asked for one, returns the
 * result and fills in CheckinSubmitActivity. It then forwards that screen's result back to the
 * page. At the office, the punch counts at once and is shown as late, and the previous day shows
 * no punch.
 */
package com.jalvenix.activity.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.activity.CheckinSubmitActivity;
import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.custom.CheckInFailDialog;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;

/** Punching in at the office on the own check-in page; a past date. A photo punch away from it shows on the page. The display is a phone's 800 px tall, as the timeline sizes its rows by it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CheckInPageTest extends CheckinTestBase {

	/** The visible punch times of the timeline. */
	private static TextView punchTime(View root) {
		// The view itself is checked before its children, and the first match in child order wins.
		if (root.getId() == R.id.check_in_time_real && root.getVisibility() == View.VISIBLE) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = punchTime(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void photoCheckInAwayFromTheOfficeShowsOnThePage() throws Exception {
		saveRule("00:00:00", "23:59:59");
		at(AWAY);
		CompanyCheckInActivity activity = Robolectric.buildActivity(CompanyCheckInActivity.class).setup().get();
		View page = activity.findViewById(R.id.my_check_in_root);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		PhoneScreen.tap(page.findViewById(R.id.check_in_button));
		// AWAY is about 1.1 km from the office, beyond the rule's 300 m range, so the punch fails
		// into the dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CheckInFailDialog);
		PhoneScreen.shown(ShadowDialog.getLatestDialog().findViewById(R.id.check_in_take_a_photo)).performClick();
		Intent camera = Shadows.shadowOf(activity).getNextStartedActivity();
		android.net.Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The bitmap is written to the output path named in the camera intent, standing in for the
		// photo the camera would save.
		com.jalvenix.base.UiUtils.saveBitmap(shot.getPath(), android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888));
		// Returning RESULT_OK for the camera intent makes the page start the submit screen.
		Shadows.shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		Intent submit = Shadows.shadowOf(activity).getNextStartedActivity();
		CheckinSubmitActivity screen = Robolectric.buildActivity(CheckinSubmitActivity.class, submit).setup().get();
		((TextView) screen.findViewById(R.id.checkin_submit_remark)).setText("拜访客户");
		screen.findViewById(R.id.checkin_submit_btn).performClick();
		waitFor(screen::isFinishing);
		// Robolectric does not pass a finished activity's result back on its own, so the submit
		// screen's result is forwarded to the page by hand.
		Shadows.shadowOf(activity).receiveResult(submit, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
		assertEquals("今日打卡 1 次", ((TextView) activity.findViewById(R.id.check_in_count_text)).getText().toString());
		assertTrue(punchTime(page) != null);
		// Today's stored punch must be forced, carry the photo file and keep the remark.
		CheckinItemContent stored = ApiClient.getCheckinList(CompanyCheckInActivity.today.format("YYYY-MM-DD")).getData().get(0);
		assertTrue(stored.isForce() && stored.getFile() != null && stored.getRemark().equals("拜访客户"));
	}

	@Test
	public void latePunchAtTheOfficeShowsOnTheTimeline() throws Exception {
		saveRule("00:00:00", "23:59:59");
		at(OFFICE);
		CompanyCheckInActivity activity = Robolectric.buildActivity(CompanyCheckInActivity.class).setup().get();
		View page = activity.findViewById(R.id.my_check_in_root);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		// A true visible rect means the button lies inside the 800 dp screen.
		assertTrue(PhoneScreen.shown(page.findViewById(R.id.check_in_button)).getGlobalVisibleRect(new android.graphics.Rect()));
		PhoneScreen.tap(page.findViewById(R.id.check_in_button));
		TextView count = (TextView) activity.findViewById(R.id.check_in_count_text);
		waitFor(() -> count.getText().toString().equals("今日打卡 1 次"));
		TextView time = PhoneScreen.shown(punchTime(page));
		assertTrue(time != null && time.getText().length() > 0);
		// late: the duty began at midnight
		assertEquals(0xFFFB5130, time.getCurrentTextColor());
		// The server holds exactly one punch for today.
		assertEquals(1, ApiClient.getCheckinList(CompanyCheckInActivity.today.format("YYYY-MM-DD")).getData().size());

		// the day before: no punches there
		activity.findViewById(R.id.check_in_prev_day).performClick();
		// Both conditions are needed: the page is shown again, and its timeline has no visible
		// punch time.
		waitFor(() -> page.getVisibility() == View.VISIBLE && punchTime(page) == null);
		assertTrue(((TextView) activity.findViewById(R.id.check_in_date_text)).getText().toString()
				.startsWith(CompanyCheckInActivity.today.minusDays(1).format("YYYY-MM-DD")));
	}
}
