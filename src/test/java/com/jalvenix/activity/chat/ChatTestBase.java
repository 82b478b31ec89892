/*
 * Starts a GroupsServer on a free port and points ApiClient at it through a system property. It
 * then registers two users and connects both through DataService. Bob connects first, and his
 * instance is kept as bobData and released. The next getInstance call then connects as me, and the
 * after-hook disconnects both instances. waitFor polls by running the main looper, advancing its
 * clock and sleeping real time, so both socket threads and delayed UI tasks can make progress.
 */
package com.jalvenix.activity.chat;

import android.content.Intent;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import server.GroupsServer;

/** The stand-in and two users, "me" (signed in here) and "bob" (online too). */
public abstract class ChatTestBase {
	protected GroupsServer server;
	protected UserProfile me;
	protected UserProfile bob;
	/** Bob's own data, connected as bob beside the signed-in user's. */
	protected DataService bobData;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the server pick a free port, which is read back through getPort.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		// Releasing any DataService left over from an earlier test and wiping the data directory
		// keeps cached chats from carrying into this test.
		DataService.getInstance().release();
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.ROOT_DIR + "data/"));
		me = ApiClient.register("13900000011", "Amy", "secret1", "", null).getData();
		bob = ApiClient.register("13900000012", "Bob", "secret1", "", null).getData();
		UserSession.setCurrentUser(bob, false);
		bobData = DataService.getInstance();
		bobData.reconnect(false);
		// socketState is static, so this wait sees whichever connection was opened last, here
		// bob's.
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
		bobData.release();
		UserSession.setCurrentUser(me, false);
		DataService.getInstance().reconnect(false);
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
	}

	@After
	public void stopServer() {
		// Both connections are closed before the server stops and the session is cleared.
		bobData.disconnect();
		DataService.getInstance().disconnect();
		DataService.getInstance().release();
		UserSession.setCurrentUser(null, false);
		server.stop();
	}

	/**
	 * listFiles returns null for a plain or missing file, and that is treated as having no
	 * children. Children are deleted first because a directory must be empty before it can be
	 * deleted.
	 */
	protected static void deleteTree(java.io.File file) {
		java.io.File[] children = file.listFiles();
		for (java.io.File child : children == null ? new java.io.File[0] : children) {
			deleteTree(child);
		}
		file.delete();
	}

	/** Runs the main looper until condition holds (at most 10 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(10, condition);
	}

	/**
	 * Each round runs the posted main-looper tasks, advances the looper clock by 100 ms so delayed
	 * tasks such as countdowns fire, and sleeps 100 ms so socket threads can deliver. For example,
	 * a limit of 15 gives a 15000 ms deadline, and the timeout message reports the socket state.
	 */
	protected static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out, connection " + DataService.socketState);
			}
			ShadowLooper.idleMainLooper();
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** Amy signs in from the launcher on a fresh device (nothing of hers on it): her main host. */
	public static com.jalvenix.activity.SmartCoverTabActivity signInOnAFreshDevice() throws Exception {
		// Me's connection and local data are dropped first, so the launcher sign-in starts with
		// nothing cached.
		DataService.getInstance().disconnect();
		DataService.getInstance().release();
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.ROOT_DIR + "data/"));
		return com.jalvenix.activity.home.HomeTestBase.signInFromTheLauncher("13900000011", "secret1");
	}

	protected ChatActivity openChat(String chatId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("INTENT_GROUP_ID_KEY", chatId);
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// The looper is idled so work posted during setup has run before the screen is handed
		// back.
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
