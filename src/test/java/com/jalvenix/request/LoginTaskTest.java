package com.jalvenix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.GroupsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
	private GroupsServer server;

	@Before
	public void startServer() throws Exception {
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		assertTrue(ApiClient.register("13800000001", "Li Lei", "secret1", "", null).isSuccess());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs a LoginTask and waits for the result that its listener hears. */
	private BaseContent login(String account, String password) throws InterruptedException {
		final BaseContent[] result = new BaseContent[1];
		final boolean[] done = new boolean[1];
		LoginTask task = new LoginTask(account, password);
		task.setListener(new RequestListener() {
			public void onStart() {
			}

			public void onResult(BaseContent content) {
				result[0] = content;
				done[0] = true;
			}
		});
		task.execute();
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done[0]);
		return result[0];
	}

	@Test
	public void registeredUserSignsIn() throws Exception {
		RegisterUserInfo info = (RegisterUserInfo) login("13800000001", "secret1");
		assertTrue(info.isSuccess());
		assertEquals("Li Lei", info.getData().getNickname());
		assertFalse(info.getData().getToken().equals(""));
	}

	@Test
	public void wrongPasswordComesBackAsServerError() throws Exception {
		BaseContent reply = login("13800000001", "secret2");
		assertFalse(reply.isSuccess());
		assertEquals("60003", reply.getErrorcode());
		assertEquals("密码错误", reply.getMessage());
		assertEquals("60002", login("13900000009", "secret1").getErrorcode());
	}

	@Test
	public void passwordResetOnlyForRegisteredAccount() {
		assertTrue(ApiClient.findPassword("13800000001").isSuccess());
		assertEquals("60002", ApiClient.findPassword("13900000009").getErrorcode());
	}
}
