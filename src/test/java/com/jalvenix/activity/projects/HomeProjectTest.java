/*
 * Checks the home projects tab after the local project list is emptied and two projects are made
 * on the server. Once both rows show, a tap on the second row's star must move that project to the
 * top and into the local favourites. A tap on the top row's star must then empty both the local
 * and the server favourites, and a tap on the top row's body must open the project detail. Rows
 * are built from the adapter for each click, so every position adds the header count.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.HomeProjectActivity;
import com.jalvenix.activity.ProjectDetailActivity;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home projects tab lists the projects, favourites first; a tap on the star makes one a favourite and back. */
@RunWith(RobolectricTestRunner.class)
public class HomeProjectTest extends TaskTestBase {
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
	 * Title of the project at the given row, counted from the first position after the headers.
	 */
	private String title(ListView list, int row) {
		return ((ProjectItemContent) list.getAdapter().getItem(list.getHeaderViewsCount() + row)).getTitle();
	}

	@Test
	public void listsFavouritesFirstAndToggles() throws Exception {
		me.setCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		// Starts from an empty cached list, so the two server projects should be the only rows.
		DataService.getInstance().setProjectList(new ArrayList<ProjectItemContent>());
		ApiClient.createProject("", me.getId(), me.getToken(), "", "Alpha", "", "", "", "", "", "", "[]");
		ApiClient.createProject("", me.getId(), me.getToken(), "", "Beta", "", "", "", "", "", "", "[]");
		HomeProjectActivity home = Robolectric.buildActivity(HomeProjectActivity.class).setup().visible().get();
		ListView list = (ListView) home.findViewById(R.id.project_list);
		await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		// The second title is noted before the tap, because the favourite is expected to move it
		// to row 0.
		String second = title(list, 1);

		// getView builds a fresh, unattached view for position header + 1; clicking its star still
		// has to act on that row's project.
		android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		row.findViewById(R.id.project_collect_root).performClick();
		await(() -> second.equals(title(list, 0)));
		// Reads the data service's favourites, so this checks the local state the click changed,
		// not just the row order.
		assertEquals("1", DataService.getInstance().getFavoriteProjects().get(0).getIs_fav());

		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.project_collect_root).performClick();
		await(() -> DataService.getInstance().getFavoriteProjects().isEmpty());
		assertEquals(0, ApiClient.getFavoriteProjects(me.getId(), me.getToken()).getFavs().size());

		// After unmarking, the top row is clicked on its body rather than its star, and that must
		// start the detail screen.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.project_root).performClick();
		assertEquals(ProjectDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
