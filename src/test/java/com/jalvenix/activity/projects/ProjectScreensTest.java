/*
 * Covers creating, editing, opening and settling a project through its screens, checking the
 * server's tables at each step. The first test puts a one-field custom template in the data
 * service and checks the empty-name and empty-field toasts. It then fills the field, feeds the
 * group and member choices straight into onActivityResult, picks a start date and saves, reads the
 * project back by title, and reopens it in the same screen to rename it. The second test opens a
 * project's detail, checks the intents of its buttons, binds an app, posts a comment, then
 * archives, unarchives and deletes it in settings.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.AddConfigAppActivity;
import com.jalvenix.activity.CreateProjectActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.ProjectDetailActivity;
import com.jalvenix.activity.SettingProjectActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Create a project with a group, a member, a start date and a custom field (an empty name or field is refused), edit it; its detail (add a task, bind table apps, comments, folder); archive, unarchive and delete it in its settings. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest extends TaskTestBase {
	/**
	 * The template lives on the shared data service singleton, so it is reset after every test,
	 * including one that fails midway.
	 */
	@After
	public void clearTemplate() {
		DataService.getInstance().setExtInfo(null);
	}

	/**
	 * Polls up to 2000 rounds of 10 ms while idling the main looper; the latest toast text becomes
	 * the failure message.
	 */
	private void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(ShadowToast.getTextOfLatestToast(), true, done.call());
	}

	/**
	 * Looks a project up by title through the server search and returns the first match, or null
	 * when none is found; callers wait on null for creation and use it to prove a rename.
	 */
	private ProjectItemContent find(String title) {
		ArrayList<ProjectItemContent> found = ApiClient.getProjects(me.getId(), me.getToken(), title, false).getData();
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void createsAndEditsProject() throws Exception {
		// One custom field with key budget, is_option "0" and value type "1"; the form must refuse
		// to save while it is empty.
		ShenpiCustomItemContent budget = new ShenpiCustomItemContent();
		budget.setKey("budget");
		budget.setName("预算");
		budget.setIs_option("0");
		budget.getValue().setType("1");
		ArrayList<ShenpiCustomItemContent> template = new ArrayList<ShenpiCustomItemContent>();
		template.add(budget);
		DataService.getInstance().setExtInfo(template);
		CreateProjectActivity create = Robolectric.buildActivity(CreateProjectActivity.class).setup().visible().get();
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		// The first save, with no name, must stop at the name check.
		assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.project_name_edit)).setText("Alpha");
		((EditText) create.findViewById(R.id.project_desc_edit)).setText("First");
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		// With a name but the custom field empty, the save must stop at the field check, whose
		// toast asks for the budget field.
		assertEquals("请填写预算", ShadowToast.getTextOfLatestToast());
		// The form's first child in content_root is taken as the field's row, and that row's
		// second child as its input.
		ViewGroup field = (ViewGroup) ((ViewGroup) create.findViewById(R.id.content_root)).getChildAt(0);
		((EditText) field.getChildAt(1)).setText("1000");
		// The group and member pickers are not run; their results go straight to onActivityResult
		// with request code 32 for the group and 36, with result code 60, for one member.
		create.onActivityResult(32, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_GROUP_ID_KEY", "g1"));
		ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> members = new ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>();
		members.add(owner(other));
		create.onActivityResult(36, 60, new Intent().putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", members));
		PhoneScreen.tap(create.findViewById(R.id.create_project_start_root));
		// Accepts the date dialog's preset and idles so the date reaches the form; the saved
		// project must then have a non-empty start date.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		PhoneScreen.tap(create.findViewById(R.id.groups_titlebar_right_btn));
		await(() -> find("Alpha") != null);
		assertEquals("1000", find("Alpha").getExt_info().get(0).getValue().getValue());
		assertEquals("g1", find("Alpha").getFrom_group_id());
		assertEquals(other.getId(), find("Alpha").getMember_uids().get(0));
		assertEquals(false, find("Alpha").getDate_start().isEmpty());
		// Waits until the new project is also in the local cache before checking that the screen
		// started its detail.
		await(() -> DataService.getInstance().getProject(find("Alpha").getId()) != null);
		Intent detail = shadowOf(create).getNextStartedActivity();
		assertEquals(ProjectDetailActivity.class.getName(), detail.getComponent().getClassName());

		// Passing the project as the detail extra opens the same screen prefilled, as the
		// description check shows.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), CreateProjectActivity.class)
				.putExtra("INTENT_PROJECT_DETAIL_KEY", (Parcelable) find("Alpha"));
		CreateProjectActivity editor = Robolectric.buildActivity(CreateProjectActivity.class, edit).setup().visible().get();
		assertEquals("First", ((EditText) editor.findViewById(R.id.project_desc_edit)).getText().toString());
		((EditText) editor.findViewById(R.id.project_name_edit)).setText("Beta");
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		await(() -> find("Beta") != null);
		// The rename must replace the title, so a search for the old one now finds nothing.
		assertEquals(null, find("Alpha"));
	}

	@Test
	public void detailAndArchive() throws Exception {
		ProjectItemContent project = ApiClient.createProject("", me.getId(), me.getToken(), "", "Gamma", "About", "", "", "", "", "", "[]").getData();
		ArrayList<ProjectItemContent> cached = new ArrayList<ProjectItemContent>();
		cached.add(project);
		DataService.getInstance().saveProjectList(cached);
		// The comment target is "project_" plus the project id, so the detail's comment count
		// should start at 1.
		ApiClient.addComment(me.getId(), me.getToken(), "project_" + project.getId(), "Old note");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class)
				.putExtra("INTENT_PROJECT_ID_KEY", project.getId());
		ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class, open).setup().visible().get();
		assertEquals("Gamma", ((TextView) detail.findViewById(R.id.project_detail_name_text)).getText().toString());
		// "0/0" is what a project with no tasks shows.
		assertEquals("0/0", ((TextView) detail.findViewById(R.id.project_detail_doing_task_num)).getText().toString());
		PhoneScreen.tap(detail.findViewById(R.id.project_detail_add_task_root));
		assertEquals(project.getId(), shadowOf(detail).getNextStartedActivity().getStringExtra("INTENT_PROJECT_ID_KEY"));
		PhoneScreen.tap(detail.findViewById(R.id.project_detail_bind_config_app_root));
		Intent bind = shadowOf(detail).getNextStartedActivity();
		assertEquals(AddConfigAppActivity.class.getName(), bind.getComponent().getClassName());
		ArrayList<ApplicationConfigItem> apps = new ArrayList<ApplicationConfigItem>();
		apps.add(new ApplicationConfigItem());
		// The bind screen is answered with result code 69 and one empty app item, and the count
		// label must then read 1.
		shadowOf(detail).receiveResult(bind, 69, new Intent().putExtra("PROJECT_CONFIG_RESULT_TO_DETAIL", apps));
		assertEquals("1", ((TextView) detail.findViewById(R.id.config_app_num)).getText().toString());
		TextView comments = (TextView) detail.findViewById(R.id.project_detail_bottom_feed_num);
		await(() -> "1".equals(comments.getText().toString()));
		// Tapping the bottom bar reaches the comment input; sending must add a second row to the
		// comments table.
		PhoneScreen.tap(detail.findViewById(R.id.project_detail_bottom));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("New note");
		PhoneScreen.tap(detail.findViewById(R.id.comment_send_btn));
		await(() -> server.rows("comments").size() == 2);
		assertEquals(2, ApiClient.getProjectDetail(me.getId(), me.getToken(), project.getId()).getData().getComments().size());
		PhoneScreen.tap(detail.findViewById(R.id.project_detail_file_root));
		// The folder screen must receive a folder whose id equals the project id.
		assertEquals(project.getId(), ((com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent) shadowOf(detail)
				.getNextStartedActivity().getParcelableExtra("INTENT_FOLDER_KEY")).getId());
		PhoneScreen.tap(detail.findViewById(R.id.groups_titlebar_right_btn));
		Intent settings = shadowOf(detail).getNextStartedActivity();
		assertEquals(SettingProjectActivity.class.getName(), settings.getComponent().getClassName());

		SettingProjectActivity screen = Robolectric.buildActivity(SettingProjectActivity.class, settings).setup().visible().get();
		assertEquals("进行中", ((TextView) screen.findViewById(R.id.setting_project_statu)).getText().toString());
		PhoneScreen.tap(screen.findViewById(R.id.setting_project_adjust_statu_root));
		// Confirming the status dialog archives the project: the label must change and is_archive
		// must become "1"; the same two steps then unarchive it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "已归档".equals(((TextView) screen.findViewById(R.id.setting_project_statu)).getText().toString()));
		assertEquals("1", server.table("projects").get(project.getId()).getString("is_archive"));
		PhoneScreen.tap(screen.findViewById(R.id.setting_project_adjust_statu_root));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "0".equals(server.table("projects").get(project.getId()).getString("is_archive")));

		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		// The title-bar button opens a popup; the first list inside its content is found and item
		// 0 is clicked, which asks for confirmation before deleting.
		shadowOf(first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> screen.isFinishing());
		// The settings screen must finish with result code 51, and the project row must be gone
		// from the server.
		assertEquals(51, shadowOf(screen).getResultCode());
		assertEquals(null, server.table("projects").get(project.getId()));
	}

	/**
	 * Depth-first search for the first ListView in a view tree, checking the view itself first; a
	 * view that is not a group ends the loop at once, and null means none was found.
	 */
	private static android.widget.ListView first(android.view.View view) {
		if (view instanceof android.widget.ListView) {
			return (android.widget.ListView) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.widget.ListView found = first(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
