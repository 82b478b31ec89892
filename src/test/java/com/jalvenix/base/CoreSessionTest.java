/*
 * Exercises static session and app state: signing a user in and out through UserSession, how
 * UiUtils.checkResult reacts to error codes, the tab refresh markers and hooks of
 * GroupsBaseActivity, and AppConfigs lookups. Much of this state lives in static fields such as
 * GroupsBaseActivity.currentUser and currentActivity, so each test starts by clearing the session.
 * Screens are driven through Robolectric activity controllers.
 */
package com.jalvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoreSessionTest {

	@Before
	public void setUp() {
		// Sets the context holder to Robolectric's application before any session call, then
		// clears the session so a user left by an earlier test cannot leak into this one.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		UserSession.clearSession(null);
	}

	private static UserProfile profile(String id, String token) {
		UserProfile p = new UserProfile();
		p.setId(id);
		p.setToken(token);
		return p;
	}

	@Test
	public void signedInUserIsStoredForTheNextStartAndClearedAtLogout() {
		UserSession.setCurrentUser(profile("u1", "t1"), true);
		assertTrue(UserSession.isLoggedIn());
		assertFalse(UserSession.getSessionKey().equals(""));

		// The reread profile must be the same object that is placed in both
		// GroupsBaseActivity.currentUser and GroupsBaseActivity.loginUser.
		UserProfile reread = UserSession.refreshUserProfile();
		assertEquals("u1", reread.getId());
		assertEquals("t1", UserSession.getToken());
		assertSame(reread, GroupsBaseActivity.currentUser);
		assertSame(reread, GroupsBaseActivity.loginUser);

		// After clearing, there is no profile to reread, GroupsBaseActivity.userProfile is null
		// and the session key is the empty string.
		UserSession.clearSession(null);
		assertFalse(UserSession.isLoggedIn());
		assertNull(UserSession.refreshUserProfile());
		assertNull(GroupsBaseActivity.userProfile);
		assertEquals("", UserSession.getSessionKey());
	}

	@Test
	public void refusedTokenSignsTheUserOut() {
		UserSession.setCurrentUser(profile("u2", "t2"), true);
		Activity activity = Robolectric.setupActivity(Activity.class);

		// An ordinary error code such as "60001" and a null result both make checkResult return
		// false, yet the user stays signed in.
		BaseContent failed = new BaseContent();
		failed.setErrorcode("60001");
		assertFalse(UiUtils.checkResult(failed, activity, false));
		assertFalse(UiUtils.checkResult(null, activity, false));
		assertTrue(UserSession.isLoggedIn());

		// Only ERROR_TOKEN_EXPIRED also ends the session.
		BaseContent expired = new BaseContent();
		expired.setErrorcode(UiUtils.ERROR_TOKEN_EXPIRED);
		assertFalse(UiUtils.checkResult(expired, activity, false));
		assertFalse(UserSession.isLoggedIn());

		BaseContent ok = new BaseContent();
		ok.setStatus(BaseContent.STATUS_OK);
		// A result is accepted when its status is STATUS_OK.
		assertTrue(UiUtils.checkResult(ok, activity, false));
	}

	@Test
	public void tabPageReloadsOnceAfterItIsMarked() {
		// setup runs the screen through create, start and resume, and the screen then registers
		// itself in the static currentActivity.
		ActivityController<GroupsBaseActivity> controller = Robolectric.buildActivity(GroupsBaseActivity.class).setup();
		GroupsBaseActivity activity = controller.get();
		assertSame(activity, GroupsBaseActivity.currentActivity);
		// -1 means that no tab page is marked for refresh.
		assertEquals(-1, activity.getRefreshPageIndex());

		// After refreshPageState the current page is 0, and clearing the pending refresh puts the
		// marker back to -1.
		activity.refreshPageState();
		assertEquals(0, activity.getCurrentPageIndex());
		activity.clearPendingRefresh();
		assertEquals(-1, activity.getPendingRefreshPage());

		controller.destroy();
		// finishAll runs after destroy because screen references are held in static fields that
		// outlive the test.
		ActivityLifecycleHelper.finishAll();
	}

	@Test
	public void mutedSoundsAndAppsInFoldersAreFound() {
		// Any positive mute time, here 2 hours, gives sound setting 1, and 0 hours gives 0.
		AppConfigs.setMuteHours(2);
		assertEquals(1, AppConfigs.getSoundSetting());
		AppConfigs.setMuteHours(0);
		assertEquals(0, AppConfigs.getSoundSetting());

		// App "a2" sits only inside folder "f1", so the lookup has to search within a folder's
		// apps.
		ApplicationConfigItem inFolder = new ApplicationConfigItem();
		inFolder.setApp_id("a2");
		ApplicationConfigItem folder = new ApplicationConfigItem();
		folder.setFolder_id("f1");
		folder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
		folder.getFolder_apps().add(inFolder);
		ApplicationConfigContent config = new ApplicationConfigContent();
		config.setData(new ApplicationConfigContent.ApplicationConfigList());
		config.getData().setApp_list(new ArrayList<ApplicationConfigItem>());
		config.getData().getApp_list().add(folder);
		// The config goes into the DataService singleton, where getConfigItem finds it.
		DataService.getInstance().setApplicationConfig(config);
		assertSame(inFolder, AppConfigs.getConfigItem("a2"));
		// The folder has a folder id but no app id, so looking up "f1" gives null: the lookup
		// matches app ids only.
		assertNull(AppConfigs.getConfigItem("f1"));
	}

	/** A screen that handles its resume and event hooks under names of its own. */
	public static class ProbeActivity extends GroupsBaseActivity {
		/**
		 * Counts calls to onVisible.
		 */
		int resumed;
		/**
		 * The event code that was delivered last.
		 */
		int lastEvent;

		@Override
		public void onVisible(boolean visible) {
			resumed++;
		}

		@Override
		public void onEventReceived(int what, Object event) {
			lastEvent = what;
		}
	}

	@Test
	public void screensHearTheirResumeAndEventHooks() {
		ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class).setup();
		ProbeActivity probe = controller.get();
		// setup causes one onVisible call, and a pause followed by a resume causes a second.
		assertEquals(1, probe.resumed);
		controller.pause().resume();
		assertEquals(2, probe.resumed);
		// handleEvent on the current screen reaches this subclass's onEventReceived with the same
		// code.
		GroupsBaseActivity.currentActivity.handleEvent(17, null);
		assertEquals(17, probe.lastEvent);
		controller.pause().stop().destroy();
	}
}
