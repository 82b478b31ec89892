package com.jalvenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.InitActivity;
import com.gardatra.groups.R;
import com.gardatra.groups.StartExample;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.net.ApiClient;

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

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** Issue 3: launch, sign-in, company list and the ways in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.setCurrentUser(null, false);
	}

	@After
	public void stop() {
		server.stop();
	}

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

	static Intent next(Activity from) {
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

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
		ShadowLooper.idleMainLooper();
		String texts = StartExample.visibleTexts(init.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains("登录") && texts.contains("体验") && texts.contains("注册"));
		init.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), next(init).getComponent().getClassName());
	}

	@Test
	public void signInCreateCompanyAndEnterIt() throws Exception {
		ApiClient.register("13800000001", "张三", "secret1", "", null);
		LoginActivity login = signIn("13800000001", "secret1");
		waitFor(() -> login.isFinishing());
		Intent list = next(login);
		assertEquals(CompanyListActivity.class.getName(), list.getComponent().getClassName());

		CompanyListActivity companies = Robolectric.buildActivity(CompanyListActivity.class, list).setup().get();
		companies.findViewById(R.id.company_list_create).performClick();
		CreateCompanyActivity create = Robolectric.buildActivity(CreateCompanyActivity.class, next(companies)).setup().get();
		((EditText) create.findViewById(R.id.create_company_name)).setText("示例公司");
		create.findViewById(R.id.create_company_go).performClick();
		waitFor(() -> create.isFinishing());

		CompanyListActivity again = Robolectric.buildActivity(CompanyListActivity.class, next(create)).setup().get();
		ListView rows = (ListView) again.findViewById(R.id.company_list);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("示例公司", rows.getAdapter().getItem(0));
		Shadows.shadowOf(rows).performItemClick(0);
		waitFor(() -> again.isFinishing());
		assertEquals("com.jalvenix.activity.SmartCoverTabActivity", next(again).getComponent().getClassName());
		assertEquals("示例公司", UserSession.getCurrentUser().getCom_info().getCompany_name());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndEmptyPasswordIsRefused() throws Exception {
		ApiClient.register("13800000002", "李四", "secret1", "", null);
		LoginActivity login = signIn("13800000002", "wrong");
		waitFor(() -> dialogText().contains("密码错误"));
		signIn("13800000002", " ");
		assertEquals("请输入密码。", dialogText());
	}

	@Test
	public void forgotPasswordSendsTheReset() throws Exception {
		ApiClient.register("13800000003", "王五", "secret1", "", null);
		LoginActivity login = signIn("13800000003", "");
		login.findViewById(R.id.groups_forget_password_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.rows("password_resets").size() == 1);
		assertEquals("13800000003", server.rows("password_resets").get(0).getString("account"));
		waitFor(() -> "你的密码已经发送到你的手机上,请注意查收".equals(ShadowToast.getTextOfLatestToast()));
	}
}
