/*
 * Exercises the work plan detail screen and checks what each step stored in the plans and jobs
 * tables of the inherited test server. The first test walks one plan through a status change, an
 * action item added through a faked editor result, that item's status changed in the real editor
 * and then deleted, two rounds of the task picker, and a sub-plan made on the plan creation
 * screen. The second test opens the detail as if from the feed, closes the comment panel, changes
 * the status and checks that the panel stays closed. Other screens are driven by taking the intent
 * the detail started, building that activity and passing its result back with receiveResult.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.PlanActionEditActivity;
import com.jalvenix.activity.PlanDetailActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskPickerActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Detail: a plan's detail shows it; change its status, add an action item, change the item's status and delete it, add tasks picked in the task picker, twice, and see the count grow; add a sub-plan; comments opened from the feed stay closed once closed. */
@RunWith(RobolectricTestRunner.class)
public class PlanDetailTest extends TaskTestBase {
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

	@Test
	public void detailStatusActionsAndTasks() throws Exception {
		// The plan is saved from a JSON body with a name and a month time type, and its id is read
		// from the reply.
		String planId = ApiClient.saveWorkPlan("{\"plan_name\":\"Q plan\",\"time\":{\"type\":\"month\"}}", "").getData().getId();
		String jobId = task("Write report", today("18:00:00"), "").getId();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PlanDetailActivity.class).putExtra("INTENT_WORK_PLAN_ID", planId);
		PlanDetailActivity screen = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().visible().get();
		TextView title = (TextView) screen.findViewById(R.id.plan_title);
		// The title is filled only after the detail loads, so this wait also covers the first
		// load.
		await(() -> "Q plan".equals(title.getText().toString()));

		PhoneScreen.tap(screen.findViewById(R.id.plan_status));
		Dialog filter = ShadowDialog.getLatestDialog();
		ListView items = (ListView) filter.findViewById(R.id.filter_lsitview);
		// Clicks the name of the first option in the status filter dialog; the stored plan status
		// must then become "1".
		items.getAdapter().getView(0, null, items).findViewById(R.id.item_name).performClick();
		await(() -> "1".equals(server.table("plans").get(planId).getString("status")));

		PhoneScreen.tap(screen.findViewById(R.id.add_action_btn));
		// The action editor is not run here: its started intent is answered at once with OK plus
		// the text and type it would return, so only the detail's handling of that result is
		// tested.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("INTENT_EDIT_CONTENT", "Ship it").putExtra("INTENT_PROJECT_TYPE", "actions"));
		// actions stays null on the plan row until the first item is stored.
		await(() -> server.table("plans").get(planId).getJSONArray("actions") != null);
		assertEquals("Ship it", server.table("plans").get(planId).getJSONArray("actions").getJSONObject(0).getString("content"));

		// Waits for the redrawn detail to show the new item before tapping it.
		await(() -> ((android.view.ViewGroup) screen.findViewById(R.id.plan_action_child)).getChildCount() == 1);
		PhoneScreen.tap(((android.view.ViewGroup) screen.findViewById(R.id.plan_action_child)).getChildAt(0).findViewById(R.id.item_root));
		Intent edit = shadowOf(screen).getNextStartedActivity();
		// This time the editor really is built from the intent the detail started, so its radio
		// button and save produce the result intent passed back below.
		PlanActionEditActivity editor = Robolectric.buildActivity(PlanActionEditActivity.class, edit).setup().get();
		((android.widget.RadioButton) editor.findViewById(R.id.plan_action_status_3)).setChecked(true);
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		// Keeps the current row view so the next wait can tell when the list has been redrawn
		// after the edit, and delete is then tapped on the new row.
		android.view.View edited = ((android.view.ViewGroup) screen.findViewById(R.id.plan_action_child)).getChildAt(0);
		await(() -> "3".equals(server.table("plans").get(planId).getJSONArray("actions").getJSONObject(0).getString("status")));
		await(() -> ((android.view.ViewGroup) screen.findViewById(R.id.plan_action_child)).getChildAt(0) != edited);
		PhoneScreen.tap(((android.view.ViewGroup) screen.findViewById(R.id.plan_action_child)).getChildAt(0).findViewById(R.id.action_delete));
		await(() -> server.table("plans").get(planId).getJSONArray("actions").isEmpty());

		PhoneScreen.tap(screen.findViewById(R.id.add_task_btn));
		// The add-task button opens a chooser; item 1 is the choice that starts the task picker.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(screen).getNextStartedActivity();
		// The server's current job list, up to 100 jobs, is put into the data service before the
		// picker is built.
		com.jalvenix.service.DataService.getInstance().setJobs(ApiClient.getJobList(me.getId(), me.getToken(), 100, 1, false, false).getData());
		TaskPickerActivity pick = Robolectric.buildActivity(TaskPickerActivity.class, picker).setup().get();
		((ListView) pick.findViewById(R.id.task_picker_list)).setItemChecked(0, true);
		PhoneScreen.tap(pick.findViewById(R.id.groups_titlebar_right_btn));
		// Forwards the picker's own result code and intent, so the detail handles exactly what the
		// picker returned.
		shadowOf(screen).receiveResult(picker, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// Also waits for the progress indicator to go away, so the count check below does not race
		// the screen's reload.
		await(() -> planId.equals(server.table("jobs").get(jobId).getString("workplan_id")) && !screen.isProgressShowing());
		assertEquals("1", ApiClient.getWorkPlanDetail(planId, "0").getData().getTask_count());
		// A second task gives the next round a new job to pick.
		String otherId = task("Call back", today("19:00:00"), "").getId();
		PhoneScreen.tap(screen.findViewById(R.id.add_task_btn));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent again = shadowOf(screen).getNextStartedActivity();
		com.jalvenix.service.DataService.getInstance().setJobs(ApiClient.getJobList(me.getId(), me.getToken(), 100, 1, false, false).getData());
		TaskPickerActivity pickAgain = Robolectric.buildActivity(TaskPickerActivity.class, again).setup().get();
		ListView rows = (ListView) pickAgain.findViewById(R.id.task_picker_list);
		// Checks only the row whose item equals "Call back" and unchecks every other row, so only
		// the new job is sent; the match needs getItemAtPosition to return the title string.
		for (int i = 0; i < rows.getCount(); i++) {
			rows.setItemChecked(i, "Call back".equals(rows.getItemAtPosition(i)));
		}
		PhoneScreen.tap(pickAgain.findViewById(R.id.groups_titlebar_right_btn));
		shadowOf(screen).receiveResult(again, shadowOf(pickAgain).getResultCode(), shadowOf(pickAgain).getResultIntent());
		// The detail's task count must reach 2, one job from each picker round.
		await(() -> "2".equals(((TextView) screen.findViewById(R.id.plan_task_content)).getText().toString()));

		// The second title-bar button opens the plan creation screen for a sub-plan.
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn2));
		com.jalvenix.activity.CreateWorkplanActivity sub = Robolectric.buildActivity(com.jalvenix.activity.CreateWorkplanActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().visible().get();
		PhoneScreen.tap(sub.findViewById(R.id.plan_type_root));
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_lsitview);
		// Picks the third plan type in the filter dialog.
		types.getAdapter().getView(2, null, types).findViewById(R.id.item_name).performClick();
		PhoneScreen.tap(sub.findViewById(R.id.time_text));
		// Accepts the time dialog with its preset value, then idles so the choice reaches the form
		// before the title is set.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((android.widget.EditText) sub.findViewById(R.id.title_text)).setText("Sub plan");
		PhoneScreen.tap(sub.findViewById(R.id.groups_titlebar_right_btn));
		// The parent plan plus the new one make two rows; the sub-plan is found by name, and its
		// parent_id must be the first plan's id.
		await(() -> server.rows("plans").size() == 2);
		assertEquals(planId, server.rows("plans").stream().filter(p -> "Sub plan".equals(p.getString("plan_name"))).findFirst().get().getString("parent_id"));
	}

	@Test
	public void commentsOpenedFromTheFeedStayClosedAfterAChange() throws Exception {
		String planId = ApiClient.saveWorkPlan("{\"plan_name\":\"Q plan\",\"time\":{\"type\":\"month\"}}", "").getData().getId();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PlanDetailActivity.class).putExtra("INTENT_WORK_PLAN_ID", planId)
				.putExtra("INTENT_WORK_PLAN_Feed", true);
		PlanDetailActivity screen = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().visible().get();
		await(() -> screen.findViewById(R.id.comment_close_btn) != null);
		PhoneScreen.tap(screen.findViewById(R.id.comment_close_btn));

		PhoneScreen.tap(screen.findViewById(R.id.plan_status));
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_lsitview);
		items.getAdapter().getView(0, null, items).findViewById(R.id.item_name).performClick();
		await(() -> "1".equals(server.table("plans").get(planId).getString("status")) && !screen.isProgressShowing());
		// After the status change and reload, the close button must be absent, so the panel has
		// not reopened.
		assertEquals(null, screen.findViewById(R.id.comment_close_btn));
	}
}
