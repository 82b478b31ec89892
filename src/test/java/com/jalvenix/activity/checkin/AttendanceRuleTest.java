/*
 * Drives CheckinRuleListActivity and SettingCheckInActivity. open starts the editor for a list row
 * or for a new rule, then builds the editor from the intent the list started for a result. save
 * taps the title-bar button and waits for the editor to finish. The test edits the default rule,
 * adds a second rule for a single member, then deletes that rule. After each step it checks
 * ApiClient.getCheckRules and the current user's company config.
 */
package com.jalvenix.activity.checkin;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvenix.activity.CheckinRuleListActivity;
import com.jalvenix.activity.SettingCheckInActivity;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Attendance rules from the rule list: edit the default, add one for a member, delete it. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRuleTest extends CheckinTestBase {

	/** Opens rule position (-1: a new one) from the list screen. */
	private SettingCheckInActivity open(CheckinRuleListActivity list, int position) throws Exception {
		ListView rules = (ListView) list.findViewById(R.id.checkin_rule_list);
		// The rules load asynchronously. Position 0 is only valid once at least one rule is shown.
		waitFor(() -> rules.getAdapter().getCount() > 0);
		if (position < 0) {
			list.findViewById(R.id.checkin_rule_add).performClick();
		} else {
			// The item click passes no view and uses the position as the id.
			rules.performItemClick(null, position, position);
		}
		// The list starts the editor for a result, so the editor's intent is taken from the
		// for-result queue.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingCheckInActivity.class, intent).setup().get();
	}

	private void save(SettingCheckInActivity screen) throws Exception {
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(screen::isFinishing);
	}

	@Test
	public void createEditAndDeleteRules() throws Exception {
		CheckinRuleListActivity list = Robolectric.buildActivity(CheckinRuleListActivity.class).setup().get();
		SettingCheckInActivity screen = open(list, 0);
		((EditText) screen.findViewById(R.id.setting_check_name_text)).setText("总部考勤");
		// The assertions below expect this tap to add a second duty starting at "19:00:00".
		PhoneScreen.tap(screen.findViewById(R.id.setting_check_addduty_root));
		// Results are delivered straight to the editor instead of opening pickers. This one
		// carries latitude, longitude and the name "总部", which becomes the rule's first address.
		screen.onActivityResult(53, Activity.RESULT_OK, new Intent().putExtra("INTENT_LOCATION_LAT_KEY", "39.9")
				.putExtra("INTENT_LOCATION_LONG_KEY", "116.4").putExtra("INTENT_LOCATION_NAME_KEY", "总部"));
		// A ScanResult with SSID and BSSID is passed as the Wi-Fi extra. The BSSID is what the
		// saved rule keeps.
		ScanResult wifi = new ScanResult();
		wifi.SSID = "office";
		wifi.BSSID = "aa:bb:cc:dd:ee:ff";
		screen.onActivityResult(76, Activity.RESULT_OK, new Intent().putExtra("INTENT_WIFI_KEY", wifi));
		save(screen);
		CheckinSettingContent saved = ApiClient.getCheckRules().getData().getAtd_configs().get(0);
		assertEquals("总部考勤", saved.getAtd_name());
		assertEquals(2, saved.getDuty_list().size());
		assertEquals("19:00:00", saved.getDuty_list().get(1).getOnduty_time());
		assertEquals("总部", saved.getCompany_address_list().get(0).getName());
		assertEquals("aa:bb:cc:dd:ee:ff", saved.getWifi_list().get(0).getBssid());
		// Saving also updates the company config stored on the current user.
		assertEquals("总部考勤", UserSession.getCurrentUser().getCom_info().getAtd_config().getAtd_name());

		// a second rule for one member; the first save is refused without members
		screen = open(list, -1);
		((EditText) screen.findViewById(R.id.setting_check_name_text)).setText("外勤");
		// A member list holding one GroupUser with me's id is returned as the result. Without it,
		// the first save of this rule is refused.
		GroupUser user = new GroupUser();
		user.setUser_id(me.getId());
		user.setNickname("Me");
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		users.add(user);
		screen.onActivityResult(36, 60, new Intent().putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users));
		save(screen);
		assertEquals(2, ApiClient.getCheckRules().getData().getAtd_configs().size());
		// Me belongs to the new rule, so the current user's config switches to "外勤".
		assertEquals("外勤", UserSession.getCurrentUser().getCom_info().getAtd_config().getAtd_name());

		// A fresh list screen is opened so that it loads both rules. Position 1 is the new one.
		list = Robolectric.buildActivity(CheckinRuleListActivity.class).setup().get();
		screen = open(list, 1);
		PhoneScreen.tap(screen.findViewById(R.id.del_btn));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion completes only after the dialog's positive button is clicked, and then the
		// editor finishes.
		waitFor(screen::isFinishing);
		assertEquals(1, ApiClient.getCheckRules().getData().getAtd_configs().size());
	}
}
