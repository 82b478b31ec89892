/*
 * Exercises HomePageActivity, the four-tab host. The first test checks which screen each tab slot
 * opens, runs the More tab's screen as the host's child to show the signed-in user's name, and
 * checks that the middle create button starts task creation marked as coming from home. The second
 * test stores a pending relogin flag and a device name in PomodoroState before the host is
 * created, and expects the relogin notice to start with that device name.
 */
package com.jalvenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** On the older 4-tab host (HomePageActivity): its tabs, its middle create button, a pending relogin notice. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends TaskTestBase {
	@Test
	public void olderHostOpensItsTabs() throws Exception {
		HomePageActivity host = Robolectric.setupActivity(HomePageActivity.class);
		TabHost tabs = host.getTabHost();
		// Slot 2 has no screen, because the middle create button sits there, so it is skipped; the
		// last slot is More.
		String[] screens = { "HomeProjectActivity", "GroupListActivity", null, "OrganizationActivity", "HomeMoreNewActivity" };
		Intent more = null;
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				tabs.setCurrentTab(i);
				ShadowTabHost.ShadowTabSpec spec = Shadow.extract(Shadows.shadowOf(tabs).getCurrentTabSpec());
				assertEquals("com.jalvenix.activity." + screens[i], spec.getContentAsIntent().getComponent().getClassName());
				// Ends up holding the last tab's intent, which is the More screen's.
				more = spec.getContentAsIntent();
			}
		}
		// the More tab runs as the host's child and shows the signed-in user
		ActivityController<HomeMoreNewActivity> child = Robolectric.buildActivity(HomeMoreNewActivity.class, more);
		// The parent must be set before setup so the child starts as part of the host.
		Shadows.shadowOf(child.get()).setParent(host);
		child.setup();
		// "Me" is the name of the user signed in for these tests.
		assertEquals("Me", ((TextView) child.get().findViewById(R.id.more_user_name)).getText().toString());

		PhoneScreen.tap(host.findViewById(R.id.btn_create_job));
		Intent create = Shadows.shadowOf(host).getNextStartedActivity();
		assertEquals("com.jalvenix.activity.CreateTaskActvityNew", create.getComponent().getClassName());
		// The create screen is told it was opened from the home host.
		assertTrue(create.getBooleanExtra("INTENT_FROM_HOME_KEY", false));
	}

	@Test
	public void pendingReloginShowsTheNotice() {
		// Set before the host is created, because the host reads these values while starting.
		com.jalvenix.base.PomodoroState.put("RELOGIN_NEED_KEY", "1");
		com.jalvenix.base.PomodoroState.put("RELOGIN_DEVICE_KEY", "Pixel");
		HomePageActivity host = Robolectric.setupActivity(HomePageActivity.class);
		// Reset right after, so the flag stays pending for no other screen.
		com.jalvenix.base.PomodoroState.put("RELOGIN_NEED_KEY", "0");
		Intent notice = Shadows.shadowOf(host).getNextStartedActivity();
		assertEquals(ReloginActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("Pixel", notice.getStringExtra("INTENT_DEVICE_NAME_KEY"));
	}
}
