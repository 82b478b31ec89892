/*
 * Checks that removing an app from the common group on the Apps tab reaches the server and stays
 * removed after the next sign-in. It also checks that tapping a tile starts its screen and records
 * it as recent. load signs in through the launcher flow from HomeTestBase and waits for
 * DataService to hold the app configuration, and each test calls it before reading app groups.
 * shownCell lays the grid out at phone size and maps an app position to its cell through row tags;
 * find searches a view tree by class, and findApp looks an app up by name in AppConfigs.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardatra.groups.R;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.SmartAppNewActivity;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.custom.DragGridView.DragGridView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** On the Apps tab, an app taken off the common apps is saved (saveAppConfig) and stays off on the next load. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigRoundTripTest extends HomeTestBase {

	/** Signs in from the launcher; the user's app configuration loads. */
	private void load() throws Exception {
		signInFromTheLauncher("13900000011", "secret1");
		// Sign-in returns before the configuration request completes; reading app groups earlier
		// would find none.
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
	}

	@Test
	public void savedCommonAppsComeBack() throws Exception {
		load();
		// The test relies on "任务" being the first common app and removes the second one,
		// remembering its name and the group's size.
		ArrayList<ApplicationConfigItem> common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		assertEquals("任务", common.get(0).getName());
		String removed = common.get(1).getName();
		int count = common.size();

		SmartAppNewActivity apps = Robolectric.setupActivity(SmartAppNewActivity.class);
		PhoneScreen.tap(apps.findViewById(R.id.groups_titlebar_right_btn));
		// Robolectric records the latest popup on the application's shadow; its ListView has no id
		// lookup here, so it is found by type.
		android.widget.PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.widget.ListView items = (android.widget.ListView) find(menu.getContentView(), android.widget.ListView.class);
		Shadows.shadowOf(items).performItemClick(0);
		DragGridView grid = (DragGridView) apps.findViewById(R.id.drag_view);
		// With the menu's first item chosen, the delete icon inside the second app's cell is
		// tapped.
		PhoneScreen.tap(shownCell(grid, 1).findViewById(R.id.delete_img));
		// The second title-bar tap saves; the server keeps the config under "<user
		// id>:commonApp_config", which is what the wait polls for.
		PhoneScreen.tap(apps.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> server.table("user_configs").containsKey(me.getId() + ":commonApp_config"));

		// The session is cleared so the counts below are read after a second full sign-in.
		com.jalvenix.base.UserSession.clearSession(apps);
		load();
		common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		// For example, with five common apps before, four must come back and none may carry the
		// removed name.
		assertEquals(count - 1, common.size());
		for (ApplicationConfigItem app : common) {
			assertTrue(!app.getName().equals(removed));
		}
		com.jalvenix.base.UserSession.setCurrentUser(null, false);
		// With no current user, the save request must answer status "0".
		assertEquals("signed out", "0", ApiClient.saveAppConfig("{}", "device", "commonApp_config").getStatus());
	}

	/**
	 * Depth-first and root first: returns the first view that is an instance of type, or null when
	 * nothing in the tree matches.
	 */
	private static android.view.View find(android.view.View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void tappingAnAppOpensItAndKeepsItRecent() throws Exception {
		load();
		SmartAppNewActivity apps = Robolectric.setupActivity(SmartAppNewActivity.class);
		DragGridView grid = (DragGridView) apps.findViewById(R.id.drag_view);
		// Position 0 lies in the row tagged 0 and is that row's first child.
		PhoneScreen.tap(shownCell(grid, 0)); // the first common app, 任务
		assertEquals("com.jalvenix.activity.TaskActivity", Shadows.shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		// The tapped app is now first in the recent list.
		assertEquals("任务", DataService.getInstance().getRecentApplications().get(0).getName());
		// openApp starts the screen from the activity passed to it, so a separate host is built
		// and its recorded intent is read.
		android.app.Activity host = org.robolectric.Robolectric.setupActivity(com.jalvenix.activity.AnnouncementListActivity.class);
		DataService.getInstance().openApp(host, findApp("公告"));
		assertEquals(com.jalvenix.activity.AnnouncementListActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	/** The cell of the app at position as the grid shows it laid out on a phone (its row is tagged with the row's first position). */
	private static android.view.View shownCell(DragGridView grid, int position) {
		// Laid out at phone size, only the rows that fit have child views, so an app further down
		// has no cell.
		PhoneScreen.shown(grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object first = grid.getChildAt(i).getTag();
			// Each row holds four cells and is tagged with its first position; position 6, for
			// example, falls in the row tagged 4 and is its child 2.
			if (first instanceof Integer && position >= (Integer) first && position < (Integer) first + 4) {
				return ((android.view.ViewGroup) grid.getChildAt(i)).getChildAt(position - (Integer) first);
			}
		}
		// Reached when the position's row is not among the laid-out children.
		throw new AssertionError("app " + position + " is not on the screen");
	}

	private static ApplicationConfigItem findApp(String name) {
		for (ApplicationConfigItem app : com.jalvenix.base.AppConfigs.getApplicationItems()) {
			if (app.getName().equals(name)) {
				return app;
			}
		}
		// Fails naming the app when no configured app has that name.
		throw new AssertionError(name);
	}
}
