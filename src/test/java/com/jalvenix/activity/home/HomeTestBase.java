/*
 * Shared setup for the home-screen tests. Before each test, a GroupsServer starts on a free port,
 * ApiClient is pointed at it through a system property, and a user "me" is registered, placed in
 * company "A" and made current. After each test the current user is cleared and the server
 * stopped. signInFromTheLauncher walks the sign-in screens one by one; waitFor polls a condition
 * while running the main looper, which the tests use to wait for requests to come back.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.fail;

import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.CompanyListActivity;
import com.jalvenix.activity.LoginActivity;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** The stand-in and a signed-in user "me" working in company "A". */
public abstract class HomeTestBase {
	protected GroupsServer server;
	protected UserProfile me;

	@Before
	public void startServer() throws Exception {
		// The context holder is set up first, before any session or request code runs.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the system choose a free port, which getPort then reports.
		server.start(0);
		// Set before the first request so the calls below reach this server.
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		// DataService is a shared singleton, released here before the user is set up.
		com.jalvenix.service.DataService.getInstance().release();
		// The returned profile carries the id and token used by the calls below; the tests later
		// sign in again with the same account and password.
		me = ApiClient.register("13900000011", "Me", "secret1", "", null).getData();
		OrganizationInfoContent company = ApiClient.createCompany(me.getId(), me.getToken(), "A").getData();
		ApiClient.enterCompany(me.getId(), me.getToken(), company.getId());
		// The profile is given the company locally as well, since entering it on the server does
		// not change this object.
		me.setCom_info(company);
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServer() {
		UserSession.setCurrentUser(null, false);
		server.stop();
	}

	/**
	 * Signs account in as a user does, with nobody signed in yet: from the launcher through the
	 * sign-in screen and the company list (its only company) into the main host.
	 */
	public static com.jalvenix.activity.SmartCoverTabActivity signInFromTheLauncher(String account, String password) throws InterruptedException {
		// The walk starts from the launcher with nobody signed in, so the current user is cleared
		// first.
		UserSession.setCurrentUser(null, false);
		com.gardatra.groups.InitActivity init = Robolectric.setupActivity(com.gardatra.groups.InitActivity.class);
		init.findViewById(R.id.btn_login).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Shadows.shadowOf(init).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.groups_register_edit)).setText(account);
		((EditText) login.findViewById(R.id.groups_register_password_edit)).setText(password);
		login.findViewById(R.id.groups_register_go).performClick();
		// The sign-in screen finishes once the login is accepted; the company list is then built
		// from the intent it started.
		waitFor(login::isFinishing);
		CompanyListActivity companies = Robolectric.buildActivity(CompanyListActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) companies.findViewById(R.id.company_list);
		// The user belongs to one company, so the wait ends when the list shows exactly one row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		Shadows.shadowOf(rows).performItemClick(0);
		waitFor(companies::isFinishing);
		// The main host is built from the intent the company list started when the company was
		// chosen.
		return Robolectric.buildActivity(com.jalvenix.activity.SmartCoverTabActivity.class,
				Shadows.shadowOf(companies).getNextStartedActivity()).setup().get();
	}

	/**
	 * Tries up to 500 times. Each round runs main-looper tasks due within 10 ms, checks done, then
	 * sleeps 10 ms so request threads can progress, about five seconds in all before failing with
	 * "timed out".
	 */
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
