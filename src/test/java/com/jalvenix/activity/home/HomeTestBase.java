package com.jalvenix.activity.home;

import static org.junit.Assert.fail;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** Issue 4 tests: the stand-in and a signed-in user "me" working in company "A". */
public abstract class HomeTestBase {
	protected GroupsServer server;
	protected UserProfile me;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		me = ApiClient.register("13900000011", "Me", "secret1", "", null).getData();
		OrganizationInfoContent company = ApiClient.createCompany(me.getId(), me.getToken(), "A").getData();
		ApiClient.enterCompany(me.getId(), me.getToken(), company.getId());
		me.setCom_info(company);
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServer() {
		UserSession.setCurrentUser(null, false);
		server.stop();
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
