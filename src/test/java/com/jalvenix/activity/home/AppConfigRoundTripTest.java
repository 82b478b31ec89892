package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.CommonAppListContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Job 2's rule (the screen waits for the Today host): the common apps saved with saveAppConfig come back on the next load. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigRoundTripTest extends HomeTestBase {

	private ApplicationConfigContent load() throws Exception {
		final ApplicationConfigContent[] loaded = new ApplicationConfigContent[1];
		DataService.getInstance().fetchConfig(config -> loaded[0] = config).start();
		waitFor(() -> loaded[0] != null);
		return loaded[0];
	}

	@Test
	public void savedCommonAppsComeBack() throws Exception {
		load();
		ArrayList<ApplicationConfigItem> common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		assertEquals("任务", common.get(0).getName());
		ArrayList<ApplicationConfigItem> chosen = new ArrayList<ApplicationConfigItem>();
		chosen.add(findApp("客户"));
		chosen.add(findApp("任务"));
		DataService.getInstance().saveCommonApps(chosen);
		CommonAppListContent.CommonAppContent content = new CommonAppListContent.CommonAppContent();
		content.setData(chosen);
		assertTrue(ApiClient.saveAppConfig(JSON.toJSONString(content, new UiUtils.AppJsonFilter()),
				DataService.getInstance().getSessionId(), "commonApp_config").isSuccess());

		DataService.getInstance().setApplicationConfig(null);
		com.jalvenix.base.AppConfigs.putString("application_config", "");
		load();
		common = DataService.getInstance().getAppGroups().get(DataService.COMMON_APP_GROUP);
		assertEquals(2, common.size());
		assertEquals("客户", common.get(0).getName());
		assertEquals("任务", common.get(1).getName());
		com.jalvenix.base.UserSession.setCurrentUser(null, false);
		assertEquals("signed out", "0", ApiClient.saveAppConfig("{}", "device", "commonApp_config").getStatus());
	}

	@Test
	public void tappingAnAppOpensItAndKeepsItRecent() throws Exception {
		load();
		android.app.Activity host = org.robolectric.Robolectric.setupActivity(com.jalvenix.activity.AnnouncementListActivity.class);
		DataService.getInstance().openApp(host, findApp("公告"));
		assertEquals(com.jalvenix.activity.AnnouncementListActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertEquals("公告", DataService.getInstance().getRecentApplications().get(0).getName());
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
