/*
 * Tests the request tasks end to end against a local GroupsServer started fresh for each test.
 * ApiClient is pointed at the server through a system property, and one account is registered
 * first. The run helper executes a task and polls until its listener hears a result, idling
 * Robolectric's main looper as it waits. Tests check both the replies and the server's tables,
 * which they also seed directly.
 */
package com.jalvenix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import server.GroupsServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTasksTest {
	private GroupsServer server;
	private RegisterUserInfo user;

	@Before
	public void startServer() throws Exception {
		server = new GroupsServer();
		// Port 0 leaves the choice of a free port to the system. The actual port is read back with
		// getPort to build the base URL.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		// Every test relies on this registered phone number and password.
		user = ApiClient.register("13800000001", "Li Lei", "secret1", "", null);
		assertTrue(user.isSuccess());
	}

	@After
	public void stopServer() {
		server.stop();
		// Clears the signed-in user so that the next test starts signed out.
		UserSession.setCurrentUser(null, false);
	}

	/** Runs task and waits for the result that its listener hears. */
	private BaseContent run(BaseRequestTask task) throws InterruptedException {
		// One-element arrays let the anonymous listener hand back the result and a done flag.
		final BaseContent[] result = new BaseContent[1];
		final boolean[] done = new boolean[1];
		task.setListener(new RequestListener() {
			public void onStart() {
			}

			public void onResult(BaseContent content) {
				result[0] = content;
				done[0] = true;
			}
		});
		task.execute();
		// Waits at most 500 rounds of 20 ms, about 10 seconds. Idling the main looper on each
		// round runs any work queued on the main thread, which Robolectric does not run on its
		// own.
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// Fails the test when no result arrived in time, rather than returning null.
		assertTrue(done[0]);
		return result[0];
	}

	@Test
	public void registeredUserSignsIn() throws Exception {
		RegisterUserInfo info = (RegisterUserInfo) run(new LoginTask("13800000001", "secret1"));
		assertTrue(info.isSuccess());
		// The sign-in must return the registered account's id along with a non-empty token.
		assertEquals(user.getData().getId(), info.getData().getId());
		assertFalse(info.getData().getToken().equals(""));
	}

	@Test
	public void wrongPasswordComesBackAsServerError() throws Exception {
		BaseContent reply = run(new LoginTask("13800000001", "secret2"));
		assertFalse(reply.isSuccess());
		// A wrong password gives error code 60003, and an unknown phone number gives 60002.
		assertEquals("60003", reply.getErrorcode());
		assertEquals("密码错误", reply.getMessage());
		assertEquals("60002", run(new LoginTask("13900000009", "secret1")).getErrorcode());
	}

	@Test
	public void passwordResetOnlyForRegisteredAccount() {
		assertTrue(ApiClient.findPassword("13800000001").isSuccess());
		// Reset succeeds for the registered number and gives 60002 for an unknown one.
		assertEquals("60002", ApiClient.findPassword("13900000009").getErrorcode());
	}

	@Test
	public void accountIdIsReservedOnceFree() throws Exception {
		TuishibenIDContent id = (TuishibenIDContent) run(new FetchByNameTask("lilei88"));
		assertEquals("lilei88", id.getData().getTuishiben_id());
		// Asking for the registered phone number as a name gives 60004, because that name is
		// already taken.
		assertEquals("60004", run(new FetchByNameTask("13800000001")).getErrorcode());
	}

	@Test
	public void feedsAreMarkedReadThenCleared() throws Exception {
		// Feed requests act for the session user, so that user is set before the requests run.
		UserSession.setCurrentUser(user.getData(), false);
		// Seeds two unread task feeds for that user straight into the server's feeds table.
		for (String feedId : Arrays.asList("1", "2")) {
			JSONObject feed = new JSONObject();
			feed.put("feed_id", feedId);
			feed.put("user_id", user.getData().getId());
			feed.put("module", "task");
			feed.put("is_read", "0");
			server.table("feeds").put(feedId, feed);
		}
		// Fetching with "all" and "task" marks feeds as read. After the fetch, feed "2" has
		// is_read "1".
		assertTrue(run(new ConditionalFetchTask("", "all", "task")).isSuccess());
		assertEquals("1", server.table("feeds").get("2").getString("is_read"));
		// The one-argument form clears the task feeds, which leaves the table empty.
		assertTrue(run(new ConditionalFetchTask("task")).isSuccess());
		assertTrue(server.table("feeds").isEmpty());
	}

	@Test
	public void filterSearchFindsTasksOfTheGivenUsers() throws Exception {
		// Both jobs contain the keyword but belong to different users, 7 and 8.
		for (String[] row : new String[][] { { "1", "周报 draft", "7" }, { "2", "周报 final", "8" } }) {
			JSONObject job = new JSONObject();
			job.put("id", row[0]);
			job.put("content", row[1]);
			job.put("user_id", row[2]);
			server.table("jobs").put(row[0], job);
		}
		// Filtering by the keyword and the user list ["8"] leaves only job "2".
		JobListContent found = (JobListContent) run(new FilterSearchTask("周报", "",
				new ArrayList<String>(Arrays.asList("8")), null));
		assertEquals(1, found.getData().size());
		assertEquals("2", found.getData().get(0).getId());
	}

	@Test
	public void advertisementShowsOnceOverTheScreen() throws Exception {
		// Showing the ad needs the app context, a signed-in user and a live screen, so all three
		// are set up first.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		UserSession.setCurrentUser(user.getData(), false);
		Robolectric.buildActivity(GroupsBaseActivity.class).setup();
		JSONObject ad = new JSONObject();
		ad.put("id", "9");
		ad.put("title", "新版本");
		server.table("advertisements").put("9", ad);
		AdvertisementTask.showAdvertisement();
		// Polls up to 300 times at 20 ms for a dialog, idling the main looper between polls so the
		// dialog can be shown.
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The ad object is read here directly, so the server must record the receiving user in
		// received_by on the same object that was put in its table.
		assertTrue(ad.getJSONArray("received_by").contains(user.getData().getId()));
	}
}
