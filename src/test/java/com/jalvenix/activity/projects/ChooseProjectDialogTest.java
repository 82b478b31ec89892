/*
 * Drives the project picker dialog and checks the moved task's project_id in the jobs table of the
 * inherited test server. The test caches one project so the picker has a row for it, picks that
 * row, then uses row 0 twice: once with no name and once with a new name. Server effects arrive
 * while the main looper runs, so every check goes through await, which pumps the looper between
 * polls.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.ChooseProjectDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Moving a task into a project from the project picker, or into a project made there by name (an empty name is refused). */
@RunWith(RobolectricTestRunner.class)
public class ChooseProjectDialogTest extends TaskTestBase {
	/**
	 * Polls up to 2000 rounds, idling the main looper and sleeping 10 ms each round, so it waits
	 * about 20 seconds at most; the final assert uses the latest toast text as its failure
	 * message, which surfaces any error the screen reported.
	 */
	private void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(ShadowToast.getTextOfLatestToast(), true, done.call());
	}

	/**
	 * Builds and shows a new picker on each call, then clicks the row at the given position of the
	 * dialog's list view, passing no row view and an id of 0.
	 */
	private void pick(Activity host, String jobId, int row) {
		ChooseProjectDialog dialog = ChooseProjectDialog.createProjectPicker(host, jobId, "0", "", "", null);
		dialog.show();
		ListView list = (ListView) shadowOf(dialog).getView();
		list.performItemClick(null, row, 0);
	}

	@Test
	public void movesTaskIntoProject() throws Exception {
		ProjectItemContent project = ApiClient.createProject("", me.getId(), me.getToken(), "", "Alpha", "", "", "", "", "", "", "[]").getData();
		ArrayList<ProjectItemContent> cached = new ArrayList<ProjectItemContent>();
		cached.add(project);
		// The project is saved to the local list before the picker opens; the test then expects it
		// at row 1, with row 0 leading to the name prompt.
		DataService.getInstance().saveProjectList(cached);
		String jobId = task("Move me", today("18:00:00"), "").getId();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		pick(host, jobId, 1);
		await(() -> project.getId().equals(server.table("jobs").get(jobId).getString("project_id")));

		// Row 0 opens a name prompt; confirming it with an empty field must only show the
		// empty-name toast.
		pick(host, jobId, 0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the toast posted by the click appear before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
		pick(host, jobId, 0);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.dialog_edit)).setText("Beta");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new project's id exists only once the server holds it, so the test first waits for a
		// project titled Beta, then reads its id and waits for the task to point at it.
		await(() -> !ApiClient.getProjects(me.getId(), me.getToken(), "Beta", false).getData().isEmpty());
		String betaId = ApiClient.getProjects(me.getId(), me.getToken(), "Beta", false).getData().get(0).getId();
		await(() -> betaId.equals(server.table("jobs").get(jobId).getString("project_id")));
	}
}
