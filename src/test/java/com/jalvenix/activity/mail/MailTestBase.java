/*
 * Shared fixture for the mail tests. Before each test it starts GroupsServer on a free port and
 * points ApiClient at it through a system property. It then starts GreenMail with SMTP and IMAP on
 * two free loopback ports, with logins for ME and BOB, and signs in a user named Amy. After each
 * test it loops calls on f until its lookup returns null, signs the user out, clears the property
 * and stops both servers. Helpers save a ready account, send mail to ME and poll the main looper.
 */
package com.jalvenix.activity.mail;

import com.fsck.k9.Account;
import com.fsck.k9.f;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.ServerSettings;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import server.GroupsServer;

/** A test mail server (IMAP and SMTP on loopback) with two users, and a signed-in app user. */
public abstract class MailTestBase {
	/**
	 * ME serves as both the address and the GreenMail login.
	 */
	protected static final String ME = "me@example.com";
	protected static final String BOB = "bob@example.com";
	protected GreenMail mail;
	protected GroupsServer server;
	protected int imapPort;
	protected int smtpPort;

	@Before
	public void startServers() throws Exception {
		// ContextHolder gets the Robolectric application before the servers and screens are set
		// up.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the server pick its own port, which getPort then reports.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		imapPort = freePort();
		smtpPort = freePort();
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", "smtp"),
				new ServerSetup(imapPort, "127.0.0.1", "imap") });
		mail.start();
		// Each login equals its address; ME's password is "secret" and BOB's is "bobpw".
		mail.setUser(ME, ME, "secret");
		mail.setUser(BOB, BOB, "bobpw");
		// The signed-in user has id u1 and nickname Amy.
		UserProfile me = new UserProfile();
		me.setId("u1");
		me.setNickname("Amy");
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServers() {
		Account account;
		// The loop ends only when the lookup returns null, calling a with each account found.
		while ((account = f.a(RuntimeEnvironment.getApplication()).d()) != null) {
			f.a(RuntimeEnvironment.getApplication()).a(account);
		}
		UserSession.setCurrentUser(null, false);
		// The property is cleared so the next test's setup sets a fresh server URL.
		System.clearProperty(ApiClient.BASE_URL_PROPERTY);
		mail.stop();
		server.stop();
	}

	private static int freePort() throws Exception {
		// ServerSocket(0) gets a free port from the system and try-with-resources closes it before
		// GreenMail binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The account of ME on the test server, as the setup screens leave it. */
	protected Account saveAccount() {
		Account account = f.a(RuntimeEnvironment.getApplication()).newAccount();
		account.setEmail(ME);
		// ConnectionSecurity.NONE matches the plain GreenMail setups, and ME with "secret" matches
		// the login set in startServers.
		account.setStoreUri(new ServerSettings(ServerSettings.Type.IMAP, "127.0.0.1", imapPort, ConnectionSecurity.NONE, ME, "secret").toUri());
		account.setTransportUri(new ServerSettings(ServerSettings.Type.SMTP, "127.0.0.1", smtpPort, ConnectionSecurity.NONE, ME, "secret").toUri());
		account.e("Amy 发送自推事本");
		account.d(f.a(RuntimeEnvironment.getApplication()));
		return account;
	}

	/** Sends a mail from BOB to ME through the test server. */
	protected void mailToMe(String subject, String body) {
		GreenMailUtil.sendTextEmail(ME, BOB, subject, body, new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
	}

	/** Runs the main looper until condition holds (at most 20 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms from the first call.
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before any idling, so a condition already true returns at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs the posted main-thread work, and the 20 ms sleep gives background
			// threads time to progress.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		// Only the latest toast is compared; with no toast yet the lookup gives null and equals
		// returns false.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
