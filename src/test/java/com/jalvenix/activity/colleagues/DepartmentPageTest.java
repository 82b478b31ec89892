/*
 * Seeds one department through the API with `bob` as a member, one task, one project and one file,
 * then opens SettingGroupsActivity for it. It checks the manager name and the member count, which
 * are there right after setup, and the task and project counts, which arrive later. It follows the
 * page's rows into member management, where `bob` is made manager and then set back, and into the
 * task, file and project lists. Each list's result is fed back with receiveResult to show that the
 * counts are refreshed from it. DepartmentListActivity, given a list of ids, then shows the
 * department and opens its page.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.DepartmentListActivity;
import com.jalvenix.activity.SettingGroupsActivity;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The department page shows its managers, members, task and project counts; its task, file and project lists load and hand the counts back; a member is made manager and back. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentPageTest extends ColleaguesTestBase {

	/**
	 * Only the list's attached child views are searched, not every adapter item, so Bob's row must
	 * be on screen. Rows without a contact_name view are skipped, and the prefix match also finds
	 * the label with the manager suffix.
	 */
	private static android.view.View bobRow(ListView list) {
		PhoneScreen.shown(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.contact_name);
			if (name != null && name.getText().toString().startsWith("Bob")) {
				return row;
			}
		}
		throw new AssertionError("no Bob");
	}

	@Test
	public void showsCountsManagersAndOpensRows() throws Exception {
		String companyId = me.getCom_info().getId();
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		// Adding `bob` to the department is what makes the member count "2", together with the
		// creator.
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", devId);
		JobDetailResultContent.JobDetailContent job = new JobDetailResultContent.JobDetailContent();
		job.setContent("写周报");
		job.setFrom_group_id(devId);
		ApiClient.createJob(me.getId(), me.getToken(), job, "");
		ApiClient.createProject("", me.getId(), me.getToken(), devId, "官网改版", "", "", "", "", "", "", "[]");
		ApiClient.addFile(me.getId(), me.getToken(), "http://127.0.0.1/plan.doc", 0, 0, "3", true, devId, false, "files", "plan.doc");
		DataService.getInstance().reloadOrganization();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingGroupsActivity.class).putExtra("INTENT_GROUP_ID_KEY", devId);
		SettingGroupsActivity page = Robolectric.buildActivity(SettingGroupsActivity.class, intent).setup().get();
		assertEquals("Amy", PhoneScreen.shown((TextView) page.findViewById(R.id.setting_group_manager)).getText().toString());
		assertEquals("2", ((TextView) page.findViewById(R.id.setting_group_person_num)).getText().toString());
		TextView tasks = (TextView) page.findViewById(R.id.setting_groups_task_num);
		TextView projectNum = (TextView) page.findViewById(R.id.setting_group_project_num);
		// Both counts are loaded in the background and shown as "(n)", so the test polls until
		// each reads "(1)".
		waitFor(() -> tasks.getText().toString().equals("(1)") && projectNum.getText().toString().equals("(1)"));

		// The member row's intent is only inspected here; the member page actually used is reached
		// through the options page below.
		PhoneScreen.shown(page.findViewById(R.id.setting_groups_member_root)).performClick();
		Intent members = Shadows.shadowOf(page).getNextStartedActivity();
		assertEquals("com.jalvenix.activity.GroupMemberManageActivity", members.getComponent().getClassName());
		assertEquals(devId, members.getStringExtra("INTENT_GROUP_ID_KEY"));
		PhoneScreen.tap(page.findViewById(R.id.groups_titlebar_right_btn));
		android.app.Activity options = Robolectric.buildActivity(com.jalvenix.activity.GroupOptionsActivity.class,
				Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
		PhoneScreen.tap(options.findViewById(R.id.group_options_members));
		android.app.Activity memberPage = Robolectric.buildActivity(com.jalvenix.activity.GroupMemberManageActivity.class,
				Shadows.shadowOf(options).getNextStartedActivity()).setup().get();
		ListView memberList = PhoneScreen.shown((ListView) memberPage.findViewById(R.id.member_list));
		// The role is first set to "2" and then back to "0", and the second pass depends on the
		// first. Each pass taps the admin icon on Bob's row and confirms the dialog.
		for (String role : new String[] {"2", "0"}) {
			PhoneScreen.tap(bobRow(memberList).findViewById(R.id.contact_icon_set_admin));
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// The wait needs both the role stored under Bob's id in the server's members object
			// and the row label ("Bob(负责人)" for "2", plain "Bob" for "0"). bobRow is called on
			// every poll because the list's rows may be rebuilt.
			waitFor(() -> role.equals(server.table("groups").get(devId).getJSONObject("members").getString(bob.getId()))
					&& ((TextView) bobRow(memberList).findViewById(R.id.contact_name)).getText().toString().equals(role.equals("2") ? "Bob(负责人)" : "Bob"));
		}
		page.findViewById(R.id.setting_groups_task_root).performClick();
		Intent taskList = Shadows.shadowOf(page).getNextStartedActivity();
		// visible() attaches the window, and the wait runs until the task list has set its result.
		android.app.Activity taskPage = Robolectric.buildActivity(com.jalvenix.activity.GroupTaskListActivity.class, taskList).setup().visible().get();
		waitFor(() -> Shadows.shadowOf(taskPage).getResultIntent() != null);
		// Blanking the count before the result is delivered proves that the "(1)" read afterwards
		// comes from the returned result, not from the earlier load.
		tasks.setText("");
		taskPage.finish();
		Shadows.shadowOf(page).receiveResult(taskList, Shadows.shadowOf(taskPage).getResultCode(), Shadows.shadowOf(taskPage).getResultIntent());
		assertEquals("(1)", tasks.getText().toString());
		// Files: the department's file is listed; projects: its project, and the count comes back (request 47).
		page.findViewById(R.id.setting_group_file_root).performClick();
		android.app.Activity files = Robolectric.buildActivity(com.jalvenix.activity.GroupFilePicListActivity.class,
				Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
		ListView fileList = (ListView) files.findViewById(R.id.page_groups_chat_file_list);
		// Header and footer rows are subtracted, so exactly one real row must be the department's
		// file.
		waitFor(() -> fileList.getAdapter().getCount() - fileList.getHeaderViewsCount() - fileList.getFooterViewsCount() == 1);
		page.findViewById(R.id.setting_group_project_root).performClick();
		Intent projects = Shadows.shadowOf(page).getNextStartedActivity();
		android.app.Activity projectPage = Robolectric.buildActivity(com.jalvenix.activity.GroupProjectListActivity.class, projects).setup().get();
		// The project list lives in the first support fragment, whose view may not exist yet. Each
		// step tolerates null until the list has exactly one real row.
		waitFor(() -> {
			java.util.List<android.support.v4.app.Fragment> pages = ((android.support.v4.app.FragmentActivity) projectPage).getSupportFragmentManager().getFragments();
			android.view.View view = pages.isEmpty() ? null : pages.get(0).getView();
			ListView list = view == null ? null : (ListView) view.findViewById(R.id.project_list);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
		});
		assertEquals("进行中(1)", ((TextView) projectPage.findViewById(R.id.group_project_tab_doing)).getText().toString());
		// Same blanking as for the task count: the "(1)" must come from the project page's result.
		projectNum.setText("");
		projectPage.finish();
		Shadows.shadowOf(page).receiveResult(projects, Shadows.shadowOf(projectPage).getResultCode(), Shadows.shadowOf(projectPage).getResultIntent());
		assertEquals("(1)", projectNum.getText().toString());

		// The department list of ids (openGroupInfos) lists it and opens its page.
		Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), DepartmentListActivity.class)
				.putStringArrayListExtra("INTENT_GROUP_LIST_KEY", new java.util.ArrayList<String>(java.util.Arrays.asList(devId)));
		// Given a list holding one id, the list shows one row, and clicking it starts a page
		// carrying that same id.
		DepartmentListActivity list = Robolectric.buildActivity(DepartmentListActivity.class, listIntent).setup().get();
		ListView groups = (ListView) list.findViewById(R.id.group_list);
		Shadows.shadowOf(groups).populateItems();
		assertEquals(1, groups.getAdapter().getCount());
		groups.getChildAt(0).performClick();
		assertEquals(devId, Shadows.shadowOf(list).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
