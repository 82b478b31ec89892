package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardatra.groups.R;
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

/** Job 2: on the Apps tab, an app taken off the common apps is saved (saveAppConfig) and stays off on the next load. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigRoundTripTest extends HomeTestBase {

	/** Signs in from the launcher; the user's app configuration loads. */
	private void load() throws Exception {
		signInFromTheLauncher("13900000011", "secret1");
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
	}

	@Test
	public void savedCommonAppsComeBack() throws Exception {
		load();
		ArrayList<ApplicationConfigItem> common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		assertEquals("任务", common.get(0).getName());
		String removed = common.get(1).getName();
		int count = common.size();

		SmartAppNewActivity apps = Robolectric.setupActivity(SmartAppNewActivity.class);
		apps.findViewById(R.id.groups_titlebar_right_btn).performClick();
		android.widget.PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.widget.ListView items = (android.widget.ListView) find(menu.getContentView(), android.widget.ListView.class);
		Shadows.shadowOf(items).performItemClick(0);
		DragGridView grid = (DragGridView) apps.findViewById(R.id.drag_view);
		grid.getGridAdapter().getView(1, null, grid).findViewById(R.id.delete_img).performClick();
		apps.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> server.table("user_configs").containsKey(me.getId() + ":commonApp_config"));

		com.jalvenix.base.UserSession.clearSession(apps);
		load();
		common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		assertEquals(count - 1, common.size());
		for (ApplicationConfigItem app : common) {
			assertTrue(!app.getName().equals(removed));
		}
		com.jalvenix.base.UserSession.setCurrentUser(null, false);
		assertEquals("signed out", "0", ApiClient.saveAppConfig("{}", "device", "commonApp_config").getStatus());
	}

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
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			android.view.View row = grid.getAdapter().getView(i, null, grid);
			if (Integer.valueOf(0).equals(row.getTag())) {
				((android.view.ViewGroup) row).getChildAt(0).performClick(); // the first common app, 任务
				break;
			}
		}
		assertEquals("com.jalvenix.activity.TaskActivity", Shadows.shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		assertEquals("任务", DataService.getInstance().getRecentApplications().get(0).getName());
		android.app.Activity host = org.robolectric.Robolectric.setupActivity(com.jalvenix.activity.AnnouncementListActivity.class);
		DataService.getInstance().openApp(host, findApp("公告"));
		assertEquals(com.jalvenix.activity.AnnouncementListActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	private static ApplicationConfigItem findApp(String name) {
		for (ApplicationConfigItem app : com.jalvenix.base.AppConfigs.getApplicationItems()) {
			if (app.getName().equals(name)) {
				return app;
			}
		}
		throw new AssertionError(name);
	}
}
