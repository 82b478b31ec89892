/*
 * Drives the account screens in Robolectric against a local GroupsServer, so each sign-up or
 * sign-in step makes real HTTP calls whose stored rows the test can read back. Each test starts
 * signed out with a fresh server, and stop() shuts that server down afterwards. The flows are
 * built in order: one screen's button is clicked, then the intent that next() reports for that
 * screen is used to build the following screen. Because the network calls finish asynchronously,
 * the tests poll with waitFor instead of asserting right after a click.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.dialogText;
import static com.jalvenix.activity.StartFlowTest.next;
import static com.jalvenix.activity.StartFlowTest.signIn;
import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.gardatra.groups.wxapi.WXEntryActivity;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import server.GroupsServer;

/** Registration, first-login password, unverified mail, trial and third-party sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
	/**
	 * A new server per test, so tables such as users and verify_mails start empty and the row
	 * index 0 used below is the only user.
	 */
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		// AppConfigs and UserSession need the application context, so it is set before anything
		// else touches them.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		// Asks for port 0 and reads back the port actually bound, so the base URL property below
		// points at this test's own server.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		// Clears any user left signed in by an earlier test, so login routing starts from the
		// signed-out case.
		UserSession.setCurrentUser(null, false);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Sets the text straight on the EditText, with no focus or key events.
	 */
	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Fills the first registration page with matching passwords and moves on; both sign-up tests
	 * and the third-party test reuse this page before the name step.
	 */
	private RegisterHeadNameActivity registerFirstStep(String account) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.register_account, account);
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_password_confirm, "secret1");
		register.findViewById(R.id.register_next).performClick();
		// The next step is built from the intent the first page started, so extras the first page
		// put there reach the name page.
		return Robolectric.buildActivity(RegisterHeadNameActivity.class, next(register)).setup().get();
	}

	@Test
	public void registerCreatesTheUserAndRefusesABadName() throws Exception {
		RegisterHeadNameActivity last = registerFirstStep("13900000001");
		last.findViewById(R.id.groups_register_head_name_next).performClick();
		// Pressing next before a head picture is chosen only raises a skip confirmation and
		// creates no user.
		assertTrue(dialogText().contains("确定跳过"));
		last.findViewById(R.id.groups_user_head_pic1_layer).performClick();
		type(last, R.id.groups_register_name_edt, "@@");
		last.findViewById(R.id.groups_register_head_name_next).performClick();
		// A name of just symbols is refused without a server call, so the users table is still
		// empty.
		assertTrue(server.rows("users").isEmpty());
		type(last, R.id.groups_register_name_edt, "赵六");
		last.findViewById(R.id.groups_register_head_name_next).performClick();
		// The user row exists only once the register call returns, which is also when the screen
		// finishes, so the check waits for that.
		waitFor(() -> last.isFinishing());
		assertEquals("赵六", server.rows("users").get(0).getString("nickname"));
		assertEquals(CompanyListActivity.class.getName(), next(last).getComponent().getClassName());
	}

	@Test
	public void unverifiedMailResendRetryThenEnter() throws Exception {
		RegisterHeadNameActivity last = registerFirstStep("zl@example.com");
		last.findViewById(R.id.groups_user_head_pic2_layer).performClick();
		type(last, R.id.groups_register_name_edt, "钱七");
		last.findViewById(R.id.groups_register_head_name_next).performClick();
		waitFor(() -> last.isFinishing());
		EmailUnverifyActivity unverified = Robolectric.buildActivity(EmailUnverifyActivity.class, next(last)).setup().get();
		unverified.findViewById(R.id.groups_email_unverify_send_email).performClick();
		// The count reaches two because registering with a mail address already stored one mail
		// and the resend adds a second; the toast confirms the resend came back.
		waitFor(() -> server.rows("verify_mails").size() == 2 && "发送验证邮件成功".equals(ShadowToast.getTextOfLatestToast()));
		unverified.findViewById(R.id.groups_email_unverify_btn).performClick();
		waitFor(() -> "邮箱验证不通过".equals(ShadowToast.getTextOfLatestToast()));
		// Any stored token serves, so the first row's token is used to confirm the address.
		String token = server.rows("verify_mails").get(0).getString("token");
		// Hits the server's verify link over plain HTTP, just as a mail link would, so the next
		// check on the screen passes.
		new URL(ApiClient.getBaseUrl() + "/account/verifyEmail?token=" + token).openStream().close();
		unverified.findViewById(R.id.groups_email_unverify_btn).performClick();
		waitFor(() -> unverified.isFinishing());
		assertEquals(CompanyListActivity.class.getName(), next(unverified).getComponent().getClassName());
	}

	@Test
	public void firstSignInChangesThePassword() throws Exception {
		RegisterUserInfo made = ApiClient.register("13900000002", "孙八", "initial1", "", null);
		// Flags the account as new in the server's row, which makes a successful login route to
		// the first password change instead of the main screen.
		server.table("users").get(made.getData().getId()).put("is_new_user", "1");
		LoginActivity login = signIn("13900000002", "initial1");
		Intent[] started = new Intent[1];
		// A one-slot array lets the lambda store the intent it finds, because locals captured by a
		// lambda must be effectively final.
		waitFor(() -> (started[0] = next(login)) != null);
		FirstChangePasswordActivity change = Robolectric.buildActivity(FirstChangePasswordActivity.class, started[0]).setup().get();
		type(change, R.id.editText1, "newpass1");
		type(change, R.id.editText2, "newpass1");
		change.findViewById(R.id.go_next).performClick();
		waitFor(() -> (started[0] = next(change)) != null);
		assertEquals(CompanyListActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(change.isFinishing());
		assertTrue(ApiClient.login("13900000002", "newpass1").isSuccess());
		// The old password no longer works, and the server rejects it with this error code.
		assertEquals("60003", ApiClient.login("13900000002", "initial1").getErrorcode());
	}

	@Test
	public void trialThenRegisterFromIt() throws Exception {
		TrialActivity trial = Robolectric.setupActivity(TrialActivity.class);
		waitFor(() -> trial.isFinishing());
		// Compared by name as a string; a trial sign-in lands on the tab host.
		assertEquals("com.jalvenix.activity.SmartCoverTabActivity", next(trial).getComponent().getClassName());
		assertTrue(UserSession.isTestAccount());
		// Waits until the trial session has filled the shortcut list, so that loading cannot
		// overlap the registration below.
		waitFor(() -> !AppConfigs.getShortcutList().isEmpty());
		RegisterFromTestAccountActivity register = Robolectric.setupActivity(RegisterFromTestAccountActivity.class);
		// An empty name is refused on the spot with a toast, before any password check.
		type(register, R.id.name, "");
		register.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		type(register, R.id.name, "周九");
		type(register, R.id.password_1, "secret1");
		type(register, R.id.password_2, "secret1");
		register.findViewById(R.id.btn_next).performClick();
		waitFor(() -> register.isFinishing());
		JSONObject user = server.rows("users").get(0);
		assertEquals("周九", user.getString("nickname"));
		// Registering from the trial account leaves the user no longer marked as belonging to a
		// test company.
		assertEquals("", user.getString("is_test_company"));
		assertEquals("com.gardatra.groups.InitActivity", next(register).getComponent().getClassName());
	}

	@Test
	public void weixinSignInRegistersAnUnknownAccountAndSignsInABoundOne() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_weixin).performClick();
		// Runs the callback screen with the intent the login screen started, as if the third party
		// had answered.
		Robolectric.buildActivity(WXEntryActivity.class, next(login)).setup();
		Intent[] started = new Intent[1];
		// An account that is not yet known is sent on to registration.
		waitFor(() -> (started[0] = next(login)) != null);
		assertEquals(RegisterActivity.class.getName(), started[0].getComponent().getClassName());

		RegisterHeadNameActivity last = registerFirstStep("13900000003");
		last.findViewById(R.id.groups_user_head_pic1_layer).performClick();
		type(last, R.id.groups_register_name_edt, "吴十");
		last.findViewById(R.id.groups_register_head_name_next).performClick();
		waitFor(() -> last.isFinishing());
		// Finishing registration here leaves no saved profile behind.
		assertNull(AppConfigs.getSavedProfile());
		login.findViewById(R.id.login_weixin).performClick();
		Robolectric.buildActivity(WXEntryActivity.class, next(login)).setup();
		// The second sign-in finds the account that registration created and goes straight to the
		// company list, signed in as that user.
		waitFor(() -> (started[0] = next(login)) != null);
		assertEquals(CompanyListActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("吴十", UserSession.getCurrentUser().getNickname());
	}
}
