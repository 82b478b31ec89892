/*
 * Checks notifications posted for the signed-in user while the home host shows its Today tab. Each
 * test signs in a second user through CrmTestSupport and connects that user's DataService socket,
 * then calls release() before the first user signs in; from then on bobData and
 * DataService.getInstance() are handled as separate connections. A posted notification is looked
 * up in the shadow NotificationManager by its tag and id, and tap runs NotifyJumpActivity to get
 * the intent it would start. That intent is opened to check the screen it leads to. After each
 * test both connections are disconnected and the singleton is released.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gardatra.groups.NotifyJumpActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.SoundSettingActivity;
import com.jalvenix.activity.crm.CrmTestSupport;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;

/** A message and a notice for Amy, who is on the Today tab, post notifications whose tap opens their screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends HomeTestBase {
	/**
	 * The second user's connection, kept after release() so it can go on sending; it stays null in
	 * a test that never connects it, which disconnect() checks.
	 */
	private DataService bobData;

	/**
	 * Runs after each test: disconnects the second user's connection if one was made, then
	 * disconnects and releases whatever instance the singleton now returns.
	 */
	@After
	public void disconnect() {
		if (bobData != null) {
			bobData.disconnect();
		}
		DataService.getInstance().disconnect();
		DataService.getInstance().release();
	}

	/**
	 * Created by the first openToday call and reused by later calls, so a second call only
	 * switches tabs and does not sign in again.
	 */
	private SmartCoverTabActivity host;

	/** Amy's main host (she signs in from the launcher the first time), with its Today tab run as the host's child. */
	private void openToday() throws Exception {
		if (host == null) {
			host = signInFromTheLauncher("13900000011", "secret1");
		}
		host.findViewById(R.id.smart_cover_today_btn).performClick();
		// The Today activity is built by hand with the host as its parent and is set as the
		// group's current activity; idling the main looper afterwards lets its posted work run
		// before the test goes on.
		ActivityController<SmartCoverActivity> today = Robolectric.buildActivity(SmartCoverActivity.class);
		Shadows.shadowOf(today.get()).setParent(host);
		today.setup();
		((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(today.get());
		ShadowLooper.idleMainLooper();
	}

	private static NotificationManager notifications() {
		// The application's NotificationManager; its shadow keeps each posted notification under
		// its tag and id.
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps the notification: the screen that NotifyJumpActivity opens. */
	private static Intent tap(Notification notification) {
		// The content intent's saved intent starts NotifyJumpActivity; setting it up runs its
		// routing, and the next activity it starts is returned, or null if it starts none.
		Intent jump = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		NotifyJumpActivity router = Robolectric.buildActivity(NotifyJumpActivity.class, jump).setup().get();
		return Shadows.shadowOf(router).getNextStartedActivity();
	}

	@Test
	public void messageFromBobPostsOneThatOpensTheChatAndIsSilentWhenMuted() throws Exception {
		UserProfile bob = CrmTestSupport.signIn(server, "13900000012", "Bob", me);
		UserSession.setCurrentUser(bob, false);
		bobData = DataService.getInstance();
		bobData.reconnect(false);
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
		bobData.release();
		openToday();
		// The first wait is for the second user's socket; this one is for the first user's, so
		// messages are sent only over a live connection.
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));

		String chat = "p2p_" + bob.getId();
		bobData.sendP2pText("p2p_" + me.getId(), "下午开会");
		waitFor(() -> Shadows.shadowOf(notifications()).getNotification(chat, 1) != null);
		Notification posted = Shadows.shadowOf(notifications()).getNotification(chat, 1);
		assertEquals("下午开会", Shadows.shadowOf(posted).getContentText().toString());
		assertNotNull(notifications().getNotificationChannel(posted.getChannelId()).getSound());

		Intent open = tap(posted);
		assertEquals(ChatActivity.ACTION_NOTIFY_CHAT, open.getAction());
		ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertEquals("Bob", ((TextView) chatScreen.findViewById(R.id.groups_titlebar_title_text)).getText().toString());
		// the tap took it away; a message into the chat on screen posts none
		notifications().cancel(chat, 1);
		bobData.sendP2pText("p2p_" + me.getId(), "好的");
		// Two messages in the chat list prove the second one has arrived before the absence of a
		// notification is checked.
		waitFor(() -> DataService.getInstance().getChatList(chat).size() == 2);
		assertNull(Shadows.shadowOf(notifications()).getNotification(chat, 1));
		chatScreen.finish();

		com.jalvenix.activity.PhoneScreen.tap(Robolectric.setupActivity(SoundSettingActivity.class).findViewById(R.id.sound_1_hour));
		// Today is reopened after the sound setting screen, so the third message arrives with the
		// host in front again.
		openToday();
		bobData.sendP2pText("p2p_" + me.getId(), "改到三点");
		waitFor(() -> Shadows.shadowOf(notifications()).getNotification(chat, 1) != null);
		Notification muted = Shadows.shadowOf(notifications()).getNotification(chat, 1);
		assertEquals("改到三点", Shadows.shadowOf(muted).getContentText().toString());
		assertNull(notifications().getNotificationChannel(muted.getChannelId()).getSound());
	}

	@Test
	public void approvalFiledByBobPostsOneThatOpensTheApproval() throws Exception {
		UserProfile bob = CrmTestSupport.signIn(server, "13900000012", "Bob", me);
		BaseContent created = ApiClient.post("flow/create", BaseContent.class, "uid", bob.getId(), "token", bob.getToken(),
				"flow_type", "1", "desc", "家里有事", "approvers", "[\"" + me.getId() + "\"]",
				"item", "{\"subtype\":\"1\",\"duration\":\"1\",\"stime\":\"2026-12-20 09:00:00\",\"etime\":\"2026-12-20 18:00:00\"}");
		assertEquals("1", created.getStatus());
		// Only the create status is checked, so the flow id is read from the server's first flows
		// row.
		String flowId = server.rows("flows").get(0).getString("flow_id");
		openToday();

		waitFor(() -> Shadows.shadowOf(notifications()).getNotification("flow_" + flowId, 2) != null);
		Intent open = tap(Shadows.shadowOf(notifications()).getNotification("flow_" + flowId, 2));
		assertEquals(ApplicationDetailActivity.ACTION_NOTIFY_APPLICATION, open.getAction());
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, open).setup().get();
		waitFor(() -> detail.findViewById(R.id.approver_view).findViewWithTag("approve") != null);
		// Opening the detail screen must show the approve control and mark the first feeds row
		// read, with is_read set to "1".
		waitFor(() -> "1".equals(server.rows("feeds").get(0).getString("is_read")));
	}
}
