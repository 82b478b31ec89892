/*
 * Drives the check-in rule screen and the project-creation screen through their member and
 * department pickers, then checks that each picked value shows on the screen that asked for it.
 * The pick helper joins a caller to the picker it just started: it takes the caller's pending
 * for-result request, builds the picker from that intent, lets a lambda act on it, checks the
 * picker's result code and feeds the result back to the caller. tapMember and tapDepartment find
 * rows by their data, not by a fixed position. Both tests first call newDepartmentWithBob, which
 * creates a department and reloads the organization so the pickers can see it.
 */
package com.jalvenix.activity.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.activity.CreateProjectActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.SelectGroupUserActivity;
import com.jalvenix.activity.SettingCheckInActivity;
import com.jalvenix.activity.UserPickerActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/** Members and departments picked for a check-in rule and for a project come back to their screen. */
@RunWith(RobolectricTestRunner.class)
public class RulePickTest extends ColleaguesTestBase {

	/** Builds the picker the caller started (of type), lets use pick, and hands its result (resultCode) back. */
	private static <T extends Activity> T pick(Activity caller, Class<T> type, int resultCode, Consumer<T> use) {
		// This takes the caller's most recent startActivityForResult, so each pick call must
		// follow the click that opened that picker.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
		// The test fails here if the click opened a different screen than the one expected.
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		T picker = Robolectric.buildActivity(type, request.intent).setup().get();
		use.accept(picker);
		// The result code is checked before it is passed back, so a picker that finished the wrong
		// way fails at this point rather than through a wrong label later.
		assertEquals(resultCode, Shadows.shadowOf(picker).getResultCode());
		// The request's own intent is reused so that the caller's onActivityResult gets the
		// request code it started with, together with the picker's result intent.
		Shadows.shadowOf(caller).receiveResult(request.intent, resultCode, Shadows.shadowOf(picker).getResultIntent());
		return picker;
	}

	/** Taps userId's avatar in the first department row that shows it, then "确定" when confirm. */
	private static void tapMember(SelectGroupUserActivity picker, String userId, boolean confirm) {
		ListView list = (ListView) picker.findViewById(R.id.member_list);
		// The loop has no end condition and only stops on a match, so userId must appear in some
		// department row.
		for (int i = 0; ; i++) {
			GroupInfo group = (GroupInfo) list.getAdapter().getItem(i);
			for (int j = 0; j < group.getGroup_users().size(); j++) {
				if (group.getGroup_users().get(j).getUser_id().equals(userId)) {
					// A new row view is built from the adapter with no convertView. The grid's
					// children are taken to be in the same order as group_users, so child j is the
					// cell for user j.
					ViewGroup grid = (ViewGroup) list.getAdapter().getView(i, null, list).findViewById(R.id.group_root);
					grid.getChildAt(j).findViewById(R.id.member_avatar).performClick();
					if (confirm) {
						// With confirm set to false the selection can be toggled without closing
						// the picker, which the first test uses to deselect bob.
						PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
					}
					return;
				}
			}
		}
	}

	/** Taps the department name in the chooser's tree. */
	private static void tapDepartment(ChooseOrganizationActivity chooser, String name) {
		ListView tree = (ListView) chooser.findViewById(R.id.tree);
		// populateItems lays out the rows so that performItemClick has child views to click.
		Shadows.shadowOf(tree).populateItems();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			// Items that are not GroupInfo are skipped. Every item with a matching name is
			// clicked, not only the first one.
			if (item instanceof GroupInfo && ((GroupInfo) item).getGroup_name().equals(name)) {
				Shadows.shadowOf(tree).performItemClick(i);
			}
		}
	}

	/**
	 * Creates a department as me and adds account 13900000022 to it; the tests then pick that
	 * account as bob. Reloading makes DataService's organization include the new department before
	 * any picker reads it. Neither caller uses the returned group id.
	 */
	private String newDepartmentWithBob() {
		String companyId = me.getCom_info().getId();
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", devId);
		DataService.getInstance().reloadOrganization();
		return devId;
	}

	@Test
	public void picksANewCheckinRulesMembersAndDepartments() throws Exception {
		newDepartmentWithBob();
		// This is an existing rule whose members already include bob. Picking bob for the new rule
		// should then raise the duplicate-member dialog.
		CheckinSettingContent field = new CheckinSettingContent();
		field.setAtd_name("外勤");
		field.setAtd_uids(new ArrayList<String>(Arrays.asList(bob.getId())));
		SelectCheckRuleContent rules = new SelectCheckRuleContent();
		rules.getAtd_configs().add(field);
		// A bare Activity starts the rule screen so that its for-result intent can be replayed
		// into a real SettingCheckInActivity.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openCheckinRule(list, rules, -1);
		ActivityController<SettingCheckInActivity> controller = Robolectric.buildActivity(SettingCheckInActivity.class,
				Shadows.shadowOf(list).getNextStartedActivityForResult().intent).setup();
		SettingCheckInActivity rule = controller.get();

		rule.findViewById(R.id.setting_check_personal_root).performClick();
		// Bob's confirm is refused with a dialog and the picker stays open. Tapping bob again
		// without confirming deselects him, and then me is picked and confirmed.
		pick(rule, SelectGroupUserActivity.class, 60, picker -> {
			tapMember(picker, bob.getId(), true);
			assertEquals("外勤中已经存在Bob", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertFalse(picker.isFinishing());
			tapMember(picker, bob.getId(), false);
			tapMember(picker, me.getId(), true);
		});
		rule.findViewById(R.id.setting_check_department_root).performClick();
		// In the rule flow the department choice needs a confirm tap on the title bar. The project
		// flow at the next test returns as soon as the department is tapped.
		pick(rule, ChooseOrganizationActivity.class, Activity.RESULT_OK, chooser -> {
			tapDepartment(chooser, "研发");
			PhoneScreen.tap(chooser.findViewById(R.id.groups_titlebar_right_btn));
		});
		// The labels are checked only after a pause and resume of the rule screen.
		controller.pause().resume();
		// "Amy" is the display name expected for me.
		assertEquals("Amy", ((TextView) rule.findViewById(R.id.setting_check_personal_text)).getText().toString());
		assertEquals("研发", ((TextView) rule.findViewById(R.id.setting_check_department_text)).getText().toString());
	}

	@Test
	public void picksAProjectsDepartmentMembersAndFollowers() throws Exception {
		newDepartmentWithBob();
		Activity projects = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openCreateProject(projects, "", false);
		CreateProjectActivity create = Robolectric.buildActivity(CreateProjectActivity.class,
				Shadows.shadowOf(projects).getNextStartedActivityForResult().intent).setup().get();
		create.findViewById(R.id.create_project_group_root).performClick();
		// No confirm tap is needed here: tapping the department alone makes the chooser return
		// RESULT_OK.
		pick(create, ChooseOrganizationActivity.class, Activity.RESULT_OK, chooser -> tapDepartment(chooser, "研发"));
		assertEquals("研发", ((TextView) create.findViewById(R.id.create_project_group_name)).getText().toString());
		PhoneScreen.tap(create.findViewById(R.id.create_project_member_root));
		pick(create, UserPickerActivity.class, 3, picker -> {
			ListView users = (ListView) picker.findViewById(R.id.user_picker_list);
			Shadows.shadowOf(users).populateItems();
			// The list holds two users in no fixed order, so the row holding "Bob" is chosen by
			// its text.
			Shadows.shadowOf(users).performItemClick(users.getAdapter().getItem(0).equals("Bob") ? 0 : 1);
			PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		});
		assertEquals("Bob", ((TextView) create.findViewById(R.id.create_project_member_text)).getText().toString());

		// A second create screen is opened with the flag set to true, and its follower row is then
		// tapped. Followers go through SelectGroupUserActivity, which returns 58.
		ActivityNavigator.openCreateProject(projects, "", true);
		create = Robolectric.buildActivity(CreateProjectActivity.class,
				Shadows.shadowOf(projects).getNextStartedActivityForResult().intent).setup().get();
		PhoneScreen.tap(create.findViewById(R.id.create_project_follower_root));
		pick(create, SelectGroupUserActivity.class, 58, picker -> tapMember(picker, bob.getId(), true));
		assertEquals("Bob", ((TextView) create.findViewById(R.id.create_project_follower_text)).getText().toString());
	}
}
