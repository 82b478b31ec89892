/*
 * Gives each colleagues test its own GroupsServer, points ApiClient at it and signs in a newly
 * registered user (`me`) who owns a newly created company, with a second registered user kept in
 * `bob`. Setup releases the DataService cache and deletes files starting with organization_ before
 * any API call, so no organization data from an earlier test is seen. Teardown releases the cache
 * again, clears the session user and stops the server. Subclasses then drive activities under
 * Robolectric and call waitFor so callbacks posted from background requests run on the main
 * looper.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import server.GroupsServer;

/** The stand-in, "Amy" (signed in, manager of her new company) and "Bob" (registered). */
public abstract class ColleaguesTestBase {
	protected GroupsServer server;
	protected UserProfile me;
	protected UserProfile bob;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the server choose its port, and the base URL below is built from getPort, so
		// start must come first.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		// The cache is released before the stale organization_ files are deleted, so neither the
		// in-memory copy nor a saved one can leak into this test.
		DataService.getInstance().release();
		java.io.File[] copies = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
		// listFiles returns null when the directory cannot be listed, and the empty array keeps
		// the loop from throwing in that case.
		for (java.io.File copy : copies == null ? new java.io.File[0] : copies) {
			if (copy.getName().startsWith("organization_")) {
				copy.delete();
			}
		}
		// Both users are registered before the company exists, and only `me` creates one; the
		// company info returned is attached to `me`, and the tests later read the company id
		// through getCom_info.
		me = ApiClient.register("13900000021", "Amy", "secret1", "", null).getData();
		bob = ApiClient.register("13900000022", "Bob", "secret1", "", null).getData();
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		// The session and GroupsBaseActivity are both given the same profile, so activities built
		// later act as this user.
		UserSession.setCurrentUser(me, false);
		GroupsBaseActivity.updateCurrentUser(me);
	}

	@After
	public void stopServer() {
		DataService.getInstance().release();
		UserSession.setCurrentUser(null, false);
		server.stop();
	}

	/** The department named name in the signed-in user's organization, or null. */
	protected static GroupInfoContent.GroupInfo department(String name) {
		return DataService.getInstance().getGroupInfoByName(name);
	}

	/** Runs the main looper until condition holds (at most 10 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first idle, so one that already holds returns at
		// once; otherwise each round runs pending main-looper work and sleeps 20 ms, and after
		// 10000 ms the AssertionError fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
