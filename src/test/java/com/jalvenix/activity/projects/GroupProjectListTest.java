/*
 * Checks that a group's project list splits active and archived projects across two tab pages.
 * Three creations are made in group g1: Alpha stays active, Old is archived, and a blank title
 * must be refused with status "0". waitForList, which is shared with FavoriteProjectTest, finds
 * the fragment for a page and polls until its list holds the wanted number of projects.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A department's projects, active and archived. */
@RunWith(RobolectricTestRunner.class)
public class GroupProjectListTest extends TaskTestBase {
	@Test
	public void showsActiveAndArchivedProjects() throws Exception {
		project("Alpha");
		CreateProjectContent old = project("Old");
		assertEquals("1", ApiClient.archiveProject(me.getId(), me.getToken(), old.getData().getId(), true).getStatus());
		// A one-space title must fail, so no third project exists and each tab should hold exactly
		// one.
		assertEquals("0", project(" ").getStatus());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupProjectListActivity.class)
				.putExtra("INTENT_GROUP_ID_KEY", "g1");
		GroupProjectListActivity screen = Robolectric.buildActivity(GroupProjectListActivity.class, intent).setup().visible().get();
		ListView active = waitForList(screen, 0, 1);
		assertEquals("Alpha", ((ProjectItemContent) active.getAdapter().getItem(active.getHeaderViewsCount())).getTitle());
		// Switching to the archived tab makes the second fragment, which waitForList reads as page
		// 1.
		screen.findViewById(R.id.group_project_tab_archived).performClick();
		ListView archived = waitForList(screen, 1, 1);
		assertEquals("Old", ((ProjectItemContent) archived.getAdapter().getItem(archived.getHeaderViewsCount())).getTitle());
	}

	/**
	 * Creates a project in group g1 with only a title; every other field is an empty string, and
	 * members are an empty JSON array.
	 */
	private CreateProjectContent project(String title) {
		return ApiClient.createProject("", me.getId(), me.getToken(), "g1", title, "", "", "", "", "", "", "[]");
	}

	/** The list of tab page once it holds count projects. */
	static ListView waitForList(GroupProjectListActivity screen, int page, int count) throws InterruptedException {
		// Up to 2000 rounds of 10 ms; each round idles the main looper first so pending loads can
		// land before the list is read.
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			// Takes the fragment by its index in the fragment manager, so pages 0 and 1 rely on
			// the tab fragments being added in that order; it stays null until that many fragments
			// exist.
			android.support.v4.app.Fragment fragment = screen.getSupportFragmentManager().getFragments().size() > page
					? screen.getSupportFragmentManager().getFragments().get(page) : null;
			ListView list = fragment == null || fragment.getView() == null ? null
					: (ListView) fragment.getView().findViewById(R.id.project_list);
			// The count leaves out header and footer views; for example, an adapter count of 3
			// with one header and one footer is 1 project.
			if (list != null && list.getAdapter() != null
					&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count) {
				return list;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("list " + page + " not loaded");
	}
}
