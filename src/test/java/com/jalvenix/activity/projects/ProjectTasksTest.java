/*
 * Checks a project's task list screen against data seeded through the API client. The test creates
 * a project with two tasks, gives one of them a finished status and caches the project list, then
 * opens the screen with only the project id. It reads the first task row of each tab page through
 * firstTask. That helper polls the fragment manager because the lists fill in after background
 * loads. It picks fragments by tab position, so the open page must be fragment 0 and the done page
 * fragment 1.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ProjectTaskListActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Its tasks: a project's open tasks by day and its done ones. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTasksTest extends TaskTestBase {
	@Test
	public void listsOpenAndDoneTasks() throws Exception {
		ProjectItemContent project = ApiClient.createProject("", me.getId(), me.getToken(), "", "Launch", "", "", "", "", "", "", "[]").getData();
		task(project, "Open one");
		String doneId = task(project, "Done one");
		// Only the second task gets the "5-complete" status, so the first tab is expected to show
		// "Open one" and the second tab "Done one".
		ApiClient.updateJobStatus(me.getId(), me.getToken(), doneId, me.getId(), "", "5-complete", "", "");
		ArrayList<ProjectItemContent> cached = new ArrayList<ProjectItemContent>();
		cached.add(project);
		// The intent below carries only the project id, so the project is put in the data
		// service's cached list before the activity is built.
		DataService.getInstance().saveProjectList(cached);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectTaskListActivity.class)
				.putExtra("INTENT_PROJECT_ID_KEY", project.getId());
		ProjectTaskListActivity screen = Robolectric.buildActivity(ProjectTaskListActivity.class, intent).setup().visible().get();
		assertEquals("Open one", firstTask(screen, 0));
		// Switches to the done tab before its list is read as page 1.
		screen.findViewById(R.id.project_task_tab_done).performClick();
		assertEquals("Done one", firstTask(screen, 1));
	}

	private String task(ProjectItemContent project, String content) {
		JobDetailContent job = new JobDetailContent();
		job.setContent(content);
		job.setProject_id(project.getId());
		return make(me, job).getId();
	}

	/** The content of the first task row of tab page, once it is loaded. */
	private static String firstTask(ProjectTaskListActivity screen, int page) throws InterruptedException {
		// Up to 2000 passes with a 10 ms sleep, about 20 seconds. Each pass first runs queued
		// main-thread work so load callbacks can attach their adapters.
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			// The page number is used as an index into the attached fragments, which assumes they
			// are added in tab order. A missing fragment, view or adapter just leads to another
			// pass.
			Fragment fragment = screen.getSupportFragmentManager().getFragments().size() > page
					? screen.getSupportFragmentManager().getFragments().get(page) : null;
			ListView list = fragment == null || fragment.getView() == null ? null
					: (ListView) fragment.getView().findViewById(R.id.project_list);
			if (list != null && list.getAdapter() != null) {
				for (int row = 0; row < list.getAdapter().getCount(); row++) {
					// Rows whose item is not a job item are skipped, and the first job item's
					// content is returned.
					if (list.getAdapter().getItem(row) instanceof JobItemContent) {
						return ((JobItemContent) list.getAdapter().getItem(row)).getContent();
					}
				}
			}
			Thread.sleep(10);
		}
		// Reached only after every pass failed. The assertion throws with the page number, so the
		// return below never runs.
		assertTrue("tasks of page " + page + " not loaded", false);
		return null;
	}
}
