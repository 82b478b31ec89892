/*
 * Opens the department project tree with a company set on the user and one favourite project in
 * the local list, then drives the tree's adapter directly. Clicking the project's row must start
 * the project detail screen, and clicking the cross-department label must start the group project
 * list. Tapping the star in the row's view must clear the favourite on the server and on the
 * cached object itself, which the test polls.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import com.gardatra.groups.R;
import com.jalvenix.activity.DepartmentProjectActivity;
import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.activity.ProjectDetailActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.base.OrganizationSelectAdapter;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Tree: the department project tree shows the favourite project; taps open it or the cross-department list; its star unmarks it. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentProjectTest extends TaskTestBase {
	@Test
	public void treeOpensAndUnfavourites() throws Exception {
		me.setCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		ProjectItemContent project = ApiClient.createProject("", me.getId(), me.getToken(), "", "Alpha", "", "", "", "", "", "", "[]").getData();
		ApiClient.setProjectFavorite(me.getId(), me.getToken(), project.getId(), true);
		// The server call takes only the id, so the local object's flag is set by hand to match
		// before it is cached.
		project.setIs_fav("1");
		ArrayList<ProjectItemContent> cached = new ArrayList<ProjectItemContent>();
		cached.add(project);
		DataService.getInstance().setProjectList(cached);

		DepartmentProjectActivity screen = Robolectric.buildActivity(DepartmentProjectActivity.class).setup().visible().get();
		// Lets the screen's posted work run so the tree is filled before its adapter is read.
		ShadowLooper.idleMainLooper();
		OrganizationSelectAdapter tree = (OrganizationSelectAdapter) ((TreeViewList) screen.findViewById(R.id.tree)).getAdapter();
		// Finds the row by object identity, so the tree must hold the very object that was cached;
		// its position depends on the tree's layout, not on a fixed index.
		int row = indexOf(tree, project);
		tree.handleItemClick(null, tree.getItem(row));
		assertEquals(ProjectDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The cross-department entry is clicked as its label string, not as a project object.
		tree.handleItemClick(null, "跨部门项目");
		assertEquals(GroupProjectListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Builds the row view fresh and clicks its star; the loop then polls the cached object's
		// is_fav until it is no longer "1", for at most 2000 rounds of 10 ms.
		tree.getView(row, null, null).findViewById(R.id.project_collect_root).performClick();
		for (int i = 0; i < 2000 && "1".equals(project.getIs_fav()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("0", project.getIs_fav());
		assertEquals(0, ApiClient.getFavoriteProjects(me.getId(), me.getToken()).getFavs().size());
	}

	/**
	 * Returns the first position whose item is the same object, compared by reference rather than
	 * equals, and fails the test when the item is absent.
	 */
	private static int indexOf(ListAdapter adapter, Object item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == item) {
				return i;
			}
		}
		throw new AssertionError("not in the tree: " + item);
	}
}
