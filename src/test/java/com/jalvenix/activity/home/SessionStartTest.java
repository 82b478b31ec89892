/*
 * Checks what a sign-in from the launcher sets up. It covers the app configuration behind the
 * Today tab's plus menu and the apps tab grid, and a message sent by another user before sign-in
 * appearing in the conversation list. It also checks the relogin screen started when the same
 * account logs in again through the API. Tabs are opened with MainHostTest.openTab at index 0, 1
 * and 2.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.gardatra.groups.StartExample;
import com.jalvenix.activity.ReloginActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.DragGridView.DragGridView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What a sign-in from the launcher starts: the app configuration, the live connection, the relogin notice. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest extends HomeTestBase {

	@Test
	public void signInLoadsTheAppConfigurationForPlusAndTheAppsTab() throws Exception {
		SmartCoverTabActivity host = signInFromTheLauncher("13900000011", "secret1");
		View today = MainHostTest.openTab(host, 0).getWindow().getDecorView();
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
		com.jalvenix.activity.PhoneScreen.tap(today.findViewById(R.id.right_btn));
		assertTrue(StartExample.visibleTexts(today.findViewById(R.id.smart_cover_new_button)).contains("发消息"));
		DragGridView apps = (DragGridView) MainHostTest.openTab(host, 2).findViewById(R.id.drag_view);
		assertTrue(apps.getGridAdapter().getCount() > 0);
	}

	@Test
	public void aMessageSentBeforeSignInReachesTheConversationList() throws Exception {
		UserProfile bob = ApiClient.register("13900000012", "Bob", "secret1", "", null).getData();
		UserSession.setCurrentUser(bob, false);
		DataService bobData = DataService.getInstance();
		bobData.reconnect(false);
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
		bobData.release();
		bobData.sendP2pText("p2p_" + me.getId(), "早上好");
		// The message is stored on the server before the sender disconnects, and a sign-in on a
		// fresh device must then count one unread message and list it.
		waitFor(() -> server.rows("chat_messages").size() == 1);
		bobData.disconnect();

		SmartCoverTabActivity host = com.jalvenix.activity.chat.ChatTestBase.signInOnAFreshDevice();
		waitFor(() -> DataService.getInstance().getUnreadMessageCount() == 1);
		ListView rows = (ListView) MainHostTest.openTab(host, 1).findViewById(R.id.group_list);
		// populateItems lays out the list rows so that visibleTexts can read the message text.
		Shadows.shadowOf(rows).populateItems();
		assertTrue(StartExample.visibleTexts(rows).contains("早上好"));
	}

	@Test
	public void signingInElsewhereShowsTheReloginNotice() throws Exception {
		signInFromTheLauncher("13900000011", "secret1");
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
		// A second login of the same account while connected must start ReloginActivity; each poll
		// takes the next started activity and drops it if it is some other screen.
		ApiClient.login("13900000011", "secret1");
		Intent[] notice = new Intent[1];
		waitFor(() -> (notice[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& notice[0].getComponent().getClassName().equals(ReloginActivity.class.getName()));
		// The notice carries this device's model and the kick time, and PomodoroState holds the
		// need flag "1" and that same time.
		assertEquals(android.os.Build.MODEL, notice[0].getStringExtra("INTENT_DEVICE_NAME_KEY"));
		assertEquals("1", PomodoroState.get("RELOGIN_NEED_KEY"));
		assertEquals(notice[0].getStringExtra("INTENT_ONKICK_TIME_KEY"), PomodoroState.get("RELOGIN_LASTTIME_KEY"));
	}
}
