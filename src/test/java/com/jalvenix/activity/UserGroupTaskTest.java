/*
 * Creates a project with other as a member and puts two tasks in group "g1" into it. One task is
 * completed, and other records a pomodoro status on the open one. UserGroupTaskActivity is then
 * opened in project mode, and its task, pomodoro and completed lists are checked by tapping their
 * tab buttons in turn.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;

import android.content.Intent;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A project's tasks (UserGroupTaskActivity): open, the members' pomodoros, done. */
@RunWith(RobolectricTestRunner.class)
public class UserGroupTaskTest extends TaskTestBase {
	@Test
	public void projectTasksWithTheMembersPomodoros() throws Exception {
		// The project belongs to group "g1" and has other as its member, passed in by id.
		ProjectItemContent project = ApiClient.createProject("", me.getId(), me.getToken(), "g1", "Launch", "", "", "", "",
				other.getId(), "", "[]").getData();
		String open = inProject(project, "写方案");
		String done = inProject(project, "已交付");
		ApiClient.updateJobStatus(me.getId(), me.getToken(), done, me.getId(), "", "5-complete", "", "");
		// Status "01-do_task" names the open task, so other's pomodoro row shows that task's
		// content.
		ApiClient.updateStatus(other.getId(), other.getToken(), "01-do_task", "", "", "", "", open);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGroupTaskActivity.class)
				.putExtra("INTENT_SHOW_TASK_TYPE_KEY", "INTENT_SHOW_TASK_TYPE_PROJECT")
				.putExtra("INTENT_PROJECT_ID_KEY", project.getId()).putExtra("INTENT_GROUP_ID_KEY", "");
		UserGroupTaskActivity screen = Robolectric.buildActivity(UserGroupTaskActivity.class, intent).setup().visible().get();
		waitFor(() -> shows(screen, R.id.page_groups_chat_job_list, "写方案"));
		PhoneScreen.tap(screen.findViewById(R.id.page_groups_chat_job_tomato_btn));
		waitFor(() -> shows(screen, R.id.tomato_list, "写方案"));
		PhoneScreen.tap(screen.findViewById(R.id.page_groups_chat_job_complete_btn));
		// The completed tab must show the finished task and must not show the open one.
		waitFor(() -> shows(screen, R.id.complete_list, "已交付") && !shows(screen, R.id.complete_list, "写方案"));
	}

	private String inProject(ProjectItemContent project, String content) {
		JobDetailContent job = new JobDetailContent();
		job.setContent(content);
		job.setProject_id(project.getId());
		// Uses the project's group, "g1", so the task belongs to the same group as the project.
		job.setFrom_group_id("g1");
		return make(me, job).getId();
	}

	/** Whether the list listId has a task or a pomodoro row on content. */
	private static boolean shows(UserGroupTaskActivity screen, int listId, String content) {
		ListView list = (ListView) screen.findViewById(listId);
		// A missing adapter gives false, so a waitFor around this check keeps polling until the
		// list loads.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof JobItemContent && content.equals(((JobItemContent) row).getContent())
					|| row instanceof TomatoTaskContent && content.equals(((TomatoTaskContent) row).getContent())) {
				return true;
			}
		}
		return false;
	}
}
