/*
 * Gives each files test a GroupsServer started on a free port, points ApiClient at it through a
 * system property, and signs in a newly registered user as the current session. Cached DataService
 * data and the data directory are cleared before and after each test. waitFor, waitForToast and
 * localFile are shared helpers for polling the main looper and writing input files.
 */
package com.jalvenix.activity.files;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.GroupsServer;

/** The stand-in and a signed-in user. */
public abstract class FilesTestBase {
	protected GroupsServer server;
	protected UserProfile me;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the system choose a free port, and getPort then reports the chosen one.
		server.start(0);
		// This is set before register below, because register is the first request sent to the
		// server.
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		resetData();
		me = ApiClient.register("13900000021", "Amy", "secret1", "", null).getData();
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServer() {
		// The user and cached data are cleared before the server stops, so the next test does not
		// start with them.
		UserSession.setCurrentUser(null, false);
		resetData();
		server.stop();
	}

	/** Forgets the data that other tests' users left in DataService. */
	private static void resetData() {
		com.jalvenix.service.DataService.getInstance().release();
		deleteTree(new File(com.jalvenix.base.AppConstants.ROOT_DIR + "data/"));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing directory, so that case loops over
		// nothing and only deletes. A failed delete is ignored.
		for (File child : children == null ? new File[0] : children) {
			deleteTree(child);
		}
		file.delete();
	}

	/** Runs the main looper until condition holds (at most 10 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10000 ms from now. The condition is checked first, so a condition that
		// already holds returns at once without idling.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round runs pending main-looper tasks, then sleeps 20 ms so that background
			// threads can progress.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A local file holding text. */
	protected static File localFile(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}
}
