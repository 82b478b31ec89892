/*
 * Robolectric tests drive the app's start-up screens against an in-process GroupsServer, which
 * ApiClient reaches through a system property holding its base URL. Setup initialises the context
 * holder, starts the server on a free port and clears the current user; teardown stops the server.
 * Static helpers, which the task tests also import, poll the main looper until a condition holds,
 * take the next started activity, read the latest alert dialog's message and fill in the sign-in
 * form. The tests cover launching signed out and signed in, signing in and choosing a company,
 * sign-in failures, password reset, the relogin notice and opening a chat from the messages list.
 */
package com.jalvenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.InitActivity;
import com.gardatra.groups.R;
import com.gardatra.groups.StartExample;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** Launch, sign-in, company list and the ways in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	/**
	 * A new server is made for each test, so tables filled in one test are not seen by the next.
	 */
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		// The holder gets the Robolectric application, so code under test that reads it works with
		// this test's context.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Port 0 lets the OS choose a free port; getPort then reports that port, and the next line
		// passes it to ApiClient.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		// Each test starts signed out, whatever user the previous test left behind.
		UserSession.setCurrentUser(null, false);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 500 times. Each round idles the main looper for 10 ms of virtual time, so posted
	 * results run, and sleeps 10 ms of real time, so background requests can finish. That gives
	 * about five seconds before the test fails, and the failure message carries the latest dialog
	 * message and toast to show what the screen reported.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		fail("timed out " + dialogText() + " / " + ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Takes the next started intent out of the shadow's queue and returns null when there is none.
	 * Repeated calls therefore see successive starts, and a start that has been read once cannot
	 * be read again.
	 */
	static Intent next(Activity from) {
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Returns "" when no alert dialog has been shown, so contains and equals checks and failure
	 * messages never meet a null.
	 */
	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

	/**
	 * setupActivity runs LoginActivity through create, start and resume before the fields are
	 * filled. The method returns right after the click, so callers wait on finishing or on a
	 * dialog themselves.
	 */
	static LoginActivity signIn(String account, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.groups_register_edit)).setText(account);
		((EditText) login.findViewById(R.id.groups_register_password_edit)).setText(password);
		login.findViewById(R.id.groups_register_go).performClick();
		return login;
	}

	@Test
	public void launchSignedOutShowsIntroWithLoginTrialRegister() {
		InitActivity init = Robolectric.setupActivity(InitActivity.class);
		// Idles the looper so posted layout work is done before the visible texts are collected.
		ShadowLooper.idleMainLooper();
		String texts = StartExample.visibleTexts(init.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains("登录") && texts.contains("体验") && texts.contains("注册"));
		init.findViewById(R.id.btn_login).performClick();
		// next consumes each start, so the three assertions check three separate starts in click
		// order.
		assertEquals(LoginActivity.class.getName(), next(init).getComponent().getClassName());
		init.findViewById(R.id.btn_test).performClick();
		assertEquals(TrialActivity.class.getName(), next(init).getComponent().getClassName());
		init.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class.getName(), next(init).getComponent().getClassName());
	}

	@Test
	public void signInCreateCompanyAndEnterIt() throws Exception {
		// Registers the account directly through ApiClient, so the form signs in to an account
		// that really exists on the server.
		ApiClient.register("13800000001", "张三", "secret1", "", null);
		LoginActivity login = signIn("13800000001", "secret1");
		// A successful sign-in finishes LoginActivity, so finishing is the signal that the server
		// answered.
		waitFor(() -> login.isFinishing());
		Intent list = next(login);
		assertEquals(CompanyListActivity.class.getName(), list.getComponent().getClassName());

		// The company list is built from the intent that login started, so it receives whatever
		// extras login put on it.
		CompanyListActivity companies = Robolectric.buildActivity(CompanyListActivity.class, list).setup().get();
		companies.findViewById(R.id.company_list_create).performClick();
		CreateCompanyActivity create = Robolectric.buildActivity(CreateCompanyActivity.class, next(companies)).setup().get();
		((EditText) create.findViewById(R.id.create_company_name)).setText("示例公司");
		create.findViewById(R.id.create_company_go).performClick();
		// Creating the company finishes this screen and starts a fresh company list, which is
		// built on the next line.
		waitFor(() -> create.isFinishing());

		CompanyListActivity again = Robolectric.buildActivity(CompanyListActivity.class, next(create)).setup().get();
		ListView rows = (ListView) again.findViewById(R.id.company_list);
		// The list loads from the server in the background, so the test waits until it holds the
		// one company just created.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("示例公司", rows.getAdapter().getItem(0));
		Shadows.shadowOf(rows).performItemClick(0);
		// Choosing the row finishes the list, starts the main host (named by string here) and
		// stores the company on the current user, as the next two lines check.
		waitFor(() -> again.isFinishing());
		assertEquals("com.jalvenix.activity.SmartCoverTabActivity", next(again).getComponent().getClassName());
		assertEquals("示例公司", UserSession.getCurrentUser().getCom_info().getCompany_name());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndEmptyPasswordIsRefused() throws Exception {
		ApiClient.register("13800000002", "李四", "secret1", "", null);
		LoginActivity login = signIn("13800000002", "wrong");
		// The wrong password is sent to the server, and the dialog must show the error message the
		// server returned.
		waitFor(() -> dialogText().contains("密码错误"));
		// A single-space password is checked right after the click, with no wait, so it is refused
		// before any request is made.
		signIn("13800000002", " ");
		assertEquals("请输入密码。", dialogText());
	}

	@Test
	public void signInAnsweredWithAPageThatIsNotJsonShowsTheFailure() throws Exception {
		// A plain JDK server on a free port answers every path with status 200 and an HTML body,
		// so sign-in receives a reply that is not JSON.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>sign in to the network</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		try {
			// From here on ApiClient talks to this server; the GroupsServer keeps running until
			// stop() shuts it down.
			System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + portal.getAddress().getPort());
			signIn("13800000009", "secret1");
			waitFor(() -> "验证失败，请重试。".equals(dialogText()));
		} finally {
			// stop(0) closes at once, and it sits in finally so the port is freed even when
			// waitFor fails.
			portal.stop(0);
		}
	}

	@Test
	public void forgotPasswordSendsTheReset() throws Exception {
		ApiClient.register("13800000003", "王五", "secret1", "", null);
		// The empty password is left as it is; only the account typed into the form matters for
		// the reset, which the server row confirms.
		LoginActivity login = signIn("13800000003", "");
		login.findViewById(R.id.groups_forget_password_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog sends the reset request for the account that was typed in.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server records each reset request as a row in password_resets; exactly one row is
		// expected.
		waitFor(() -> server.rows("password_resets").size() == 1);
		assertEquals("13800000003", server.rows("password_resets").get(0).getString("account"));
		waitFor(() -> "你的密码已经发送到你的手机上,请注意查收".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reloginNoticeKeepsBackAndReconnectsOnTap() {
		// The flag is set before the notice opens; tapping the notice sets it back to "0", as the
		// last assertion checks.
		PomodoroState.put("RELOGIN_NEED_KEY", "1");
		Intent intent = new Intent().putExtra("INTENT_DEVICE_NAME_KEY", "Pixel").putExtra("INTENT_ONKICK_TIME_KEY", "09:30");
		ReloginActivity notice = Robolectric.buildActivity(ReloginActivity.class, intent).setup().get();
		String texts = StartExample.visibleTexts(notice.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains("最近登录终端: Pixel") && texts.contains("最近登录时间: 09:30"));
		// onKeyDown returns true, meaning the back key is consumed, and the notice stays open.
		assertTrue(notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(notice.isFinishing());
		// A touch-down anywhere (here at 1,1) finishes the notice.
		notice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(notice.isFinishing());
		assertEquals("0", PomodoroState.get("RELOGIN_NEED_KEY"));
	}

	@Test
	public void launchSignedInGoesThroughTheSplashToTheMainHost() throws Exception {
		RegisterUserInfo made = ApiClient.register("13800000004", "陈一", "secret1", "", null);
		UserProfile me = made.getData();
		OrganizationInfoContent company = new OrganizationInfoContent();
		company.setCompany_name("示例公司");
		me.setCom_info(company);
		// The registered profile, now carrying a company, is made the current user, so the
		// launcher sees someone signed in.
		UserSession.setCurrentUser(me, true);
		InitActivity init = Robolectric.setupActivity(InitActivity.class);
		// A one-element array lets the lambda keep the intent it read, because next consumes the
		// start and cannot return it a second time.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = next(init)) != null);
		assertEquals("com.jalvenix.activity.SmartCoverTabActivity", started[0].getComponent().getClassName());
		// The splash shows the current user's company name while it moves on to the host.
		assertEquals("示例公司", ((TextView) init.findViewById(R.id.company_name)).getText().toString());
	}

	@Test
	public void messagesTabListsConversationsAndOpensTheChat() throws Exception {
		UserSession.setCurrentUser(ApiClient.register("13800000005", "林二", "secret1", "", null).getData(), true);
		GroupChatContent sent = new GroupChatContent();
		sent.setTarget("p2p_2001");
		sent.setNickname("林二");
		sent.setContent("下午开会");
		// The message is added only to the local DataService, not sent to the server, so the list
		// is filled without any request.
		DataService.getInstance().addP2pMessage(sent);
		GroupListActivity messages = Robolectric.setupActivity(GroupListActivity.class);
		ListView rows = (ListView) messages.findViewById(R.id.group_list);
		// The count is checked without waiting, so the list must be filled while the activity is
		// being set up.
		assertEquals(1, rows.getAdapter().getCount());
		// populateItems lays out the row views so that visibleTexts can read their text.
		Shadows.shadowOf(rows).populateItems();
		assertTrue(StartExample.visibleTexts(rows).contains("下午开会"));
		Shadows.shadowOf(rows).performItemClick(0);
		Intent chat = next(messages);
		assertEquals("com.jalvenix.activity.ChatActivity", chat.getComponent().getClassName());
		// The conversation's target id is handed to the chat as its group id.
		assertEquals("p2p_2001", chat.getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
