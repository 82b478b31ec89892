/*
 * Checks that copying a project through the copy screen makes a new project that carries over its
 * task and that task's completed state, while the source stays. A source project in group g1 gets
 * one job set to complete and is cached locally, then the copy screen opens with the project and
 * group ids as extras. A save with an empty name must only toast; after a name is set, the test
 * polls the server by title until the copy appears.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.gardatra.groups.R;
import com.jalvenix.activity.CopyProjectActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Copy a project with its tasks and their states; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class CopyProjectTest extends TaskTestBase {
	@Test
	public void copiesProjectWithTasks() throws Exception {
		ProjectItemContent source = ApiClient.createProject("", me.getId(), me.getToken(), "g1", "Source", "", "", "", "", "", "", "[]").getData();
		JobDetailContent job = new JobDetailContent();
		job.setContent("Done task");
		job.setProject_id(source.getId());
		String jobId = make(me, job).getId();
		// Marks the job complete so that both the copy's total count and its complete count should
		// read 1.
		ApiClient.updateJobStatus(me.getId(), me.getToken(), jobId, me.getId(), "", "5-complete", "", "");
		ArrayList<ProjectItemContent> cached = new ArrayList<ProjectItemContent>();
		cached.add(source);
		DataService.getInstance().saveProjectList(cached);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CopyProjectActivity.class)
				.putExtra("INTENT_PROJECT_ID_KEY", source.getId()).putExtra("INTENT_GROUP_ID_KEY", "g1");
		CopyProjectActivity screen = Robolectric.buildActivity(CopyProjectActivity.class, intent).setup().visible().get();
		((EditText) screen.findViewById(R.id.project_name_edit)).setText("");
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.project_name_edit)).setText("Copy");
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		ProjectItemContent copy = null;
		// Polls up to 2000 rounds of 10 ms; the inner loop keeps the last project returned for the
		// title, so copy stays null until the search finds one, and a timeout fails at the next
		// assert with a NullPointerException.
		for (int i = 0; i < 2000 && copy == null; i++) {
			ShadowLooper.idleMainLooper();
			for (ProjectItemContent p : ApiClient.getProjects(me.getId(), me.getToken(), "Copy", false).getData()) {
				copy = p;
			}
			Thread.sleep(10);
		}
		// Counts come back as strings; "1" for both total and complete means the one copied task
		// came over in its completed state.
		assertEquals("1", copy.getTotal_count());
		assertEquals("1", copy.getComplete_count());
		// Reads the first page of up to 20 tasks of the copy; its first task must carry the source
		// task's text.
		JobListContent tasks = ApiClient.getProjectTasks(me.getId(), me.getToken(), copy.getId(), 1, 20, true, false, false);
		assertEquals("Done task", tasks.getData().get(0).getContent());
		// The source title must still match exactly one project, so the copy was added beside it
		// rather than replacing it.
		assertTrue(ApiClient.getProjects(me.getId(), me.getToken(), "Source", false).getData().size() == 1);
	}
}
