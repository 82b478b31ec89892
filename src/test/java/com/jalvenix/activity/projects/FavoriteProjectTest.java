/*
 * Marks one of two projects in group g1 as a favourite through the favourite request. It then
 * opens the group project list with an empty group id and expects only that project there, flagged
 * as a favourite. Unmarking through the same request must leave the server's favourites empty; the
 * list wait is shared from GroupProjectListTest.
 */
package com.jalvenix.activity.projects;

import static com.jalvenix.activity.projects.GroupProjectListTest.waitForList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.ProjectFavoriteTask;
import com.jalvenix.request.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Favourites: a favourite project is in the favourites list, and leaves it when unmarked. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteProjectTest extends TaskTestBase {
	@Test
	public void favouriteAndUnfavourite() throws Exception {
		ApiClient.createProject("", me.getId(), me.getToken(), "g1", "Alpha", "", "", "", "", "", "", "[]");
		ProjectItemContent beta = ApiClient.createProject("", me.getId(), me.getToken(), "g1", "Beta", "", "", "", "", "", "", "[]").getData();
		favourite(beta, true);
		// With an empty group id, the first tab is expected to hold exactly one project, the
		// favourite Beta, even though Alpha is in the same group.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupProjectListActivity.class)
				.putExtra("INTENT_GROUP_ID_KEY", "");
		GroupProjectListActivity screen = Robolectric.buildActivity(GroupProjectListActivity.class, intent).setup().visible().get();
		ListView list = waitForList(screen, 0, 1);
		// Offsets by the header count so that the first project row is read rather than a header.
		ProjectItemContent shown = (ProjectItemContent) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("Beta", shown.getTitle());
		assertEquals("1", shown.getIs_fav());

		favourite(beta, false);
		assertEquals(0, ApiClient.getFavoriteProjects(me.getId(), me.getToken()).getFavs().size());
	}

	/**
	 * Runs the favourite request and pumps the main looper until its listener gets a reply, for at
	 * most 2000 rounds of 10 ms. reply is a one-slot array because the anonymous listener can only
	 * write through an effectively final local. A status of "1" is required, and a missing reply
	 * fails with a NullPointerException.
	 */
	private static void favourite(ProjectItemContent project, boolean enabled) throws InterruptedException {
		final BaseContent[] reply = new BaseContent[1];
		ProjectFavoriteTask task = new ProjectFavoriteTask(project, enabled);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				reply[0] = result;
			}
		});
		task.execute();
		for (int i = 0; i < 2000 && reply[0] == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("1", reply[0].getStatus());
	}
}
