/*
 * Covers setting up the mail account through the app's screens. These include manual setup from
 * the provider picker and an automatic setup that falls back to manual setup. They also include
 * signature editing, account reset and edit, and reopening after a static field of f is cleared.
 * fill and setUpAccount drive the manual form against the loopback servers of MailTestBase, using
 * either the password GreenMail accepts for ME or a wrong one.
 */
package com.jalvenix.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.f;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.SmartCoverAppActivity;
import com.jalvenix.activity.fragment.SmartCoverFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailSetupTest extends MailTestBase {

	private MailAdvancedSetupActivity openManualSetup() {
		MailChooseProviderActivity picker = Robolectric.setupActivity(MailChooseProviderActivity.class);
		// Choosing the "other" provider must lead to the manual setup screen.
		picker.findViewById(R.id.mail_provider_other).performClick();
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(MailAdvancedSetupActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MailAdvancedSetupActivity.class, next).setup().get();
	}

	private void fill(MailAdvancedSetupActivity setup, String password) {
		((EditText) setup.findViewById(R.id.setup_mail_address)).setText(ME);
		((EditText) setup.findViewById(R.id.setup_mail_incoming_account_passwd)).setText(password);
		((EditText) setup.findViewById(R.id.setup_mail_incoming_server)).setText("127.0.0.1");
		((EditText) setup.findViewById(R.id.setup_mail_outgoing_server)).setText("127.0.0.1");
		((EditText) setup.findViewById(R.id.setup_mail_incoming_port)).setText("" + imapPort);
		((EditText) setup.findViewById(R.id.setup_mail_outgoing_port)).setText("" + smtpPort);
		// Both SSL switches are clicked once; the GreenMail setups in MailTestBase are plain smtp
		// and imap on loopback.
		setup.findViewById(R.id.setup_mail_incoming_ssl_switch_root).performClick();
		setup.findViewById(R.id.setup_mail_outgoing_ssl_switch_root).performClick();
	}

	private void setUpAccount() throws Exception {
		MailAdvancedSetupActivity setup = openManualSetup();
		// "secret" is the password MailTestBase registers for ME in GreenMail.
		fill(setup, "secret");
		setup.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// The setup screen finishes only after saving, so waiting on it covers the server checks.
		waitFor(setup::isFinishing);
	}

	/** The account edit screen, as the mail settings open it. */
	private MailAdvancedSetupActivity openAccountEdit() {
		MailSettingActivity settings = Robolectric.setupActivity(MailSettingActivity.class);
		settings.findViewById(R.id.mail_setting_account_btn).performClick();
		return Robolectric.buildActivity(MailAdvancedSetupActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/** What the app grid's mail tile opens. */
	private Intent openMailTile() {
		GroupsBaseActivity host = Robolectric.setupActivity(SmartCoverAppActivity.class);
		// 邮箱 ("mailbox") is the tile name looked up by SmartCoverFragment.
		SmartCoverFragment.openByName(host, "邮箱");
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void manualSetupChecksBothServersAndSavesTheAccount() throws Exception {
		MailAdvancedSetupActivity wrong = openManualSetup();
		fill(wrong, "nope");
		wrong.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// A wrong password gives the toast for a failed account check, asking for new input.
		waitForToast("账号验证失败，请重新输入");
		assertNull(f.a(RuntimeEnvironment.getApplication()).d());

		// The same form filled with the correct password.
		setUpAccount();
		Account account = f.a(RuntimeEnvironment.getApplication()).d();
		assertEquals(ME, account.j());
		assertEquals("Amy 发送自推事本", account.i());
	}

	@Test
	public void failedAutomaticSetupLeadsToManualSetup() throws Exception {
		// The provider extra selects the automatic setup path for the Exchange provider.
		Intent intent = new Intent().putExtra("INTENT_MAIL_PROVIDER_KEY", "MAIL_PROVIDER_EXCHANGE");
		MailSetupAccountActivity setup = Robolectric.buildActivity(MailSetupAccountActivity.class, intent).setup().get();
		((EditText) setup.findViewById(R.id.account_name)).setText(ME);
		((EditText) setup.findViewById(R.id.account_passwd)).setText("secret");
		setup.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// The failure must show no toast at all.
		assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(MailAdvancedSetupActivity.class.getName(), next.getComponent().getClassName());
		// The manual screen is opened with the address already typed.
		assertEquals(ME, next.getStringExtra("INTENT_MAIL_ACCOUNT_NAME_KEY"));
		assertNull(f.a(RuntimeEnvironment.getApplication()).d());
	}

	/** Settings, then signature: text is typed and saved; the settings screen stays open. */
	private static MailSettingActivity editSignature(String text) {
		MailSettingActivity settings = Robolectric.setupActivity(MailSettingActivity.class);
		settings.findViewById(R.id.mail_setting_signature_btn).performClick();
		MailSettingSignatureActivity editor = Robolectric.buildActivity(MailSettingSignatureActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		((EditText) editor.findViewById(R.id.setup_mail_incoming_account_name)).setText(text);
		// Saving leaves the settings screen open, and that screen is returned to the caller.
		editor.findViewById(R.id.groups_titlebar_right_btn).performClick();
		return settings;
	}

	@Test
	public void signatureIsEditedAndTheAccountReset() throws Exception {
		Account account = saveAccount();
		MailSettingActivity settings = editSignature("Amy, sales");
		assertEquals("Amy, sales", account.i());

		settings.findViewById(R.id.mail_setting_account_btn).performClick();
		MailAdvancedSetupActivity edit = Robolectric.buildActivity(MailAdvancedSetupActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// The edit screen is prefilled from the saved account, as its port field shows.
		assertEquals("" + imapPort, ((EditText) edit.findViewById(R.id.setup_mail_incoming_port)).getText().toString());
		edit.findViewById(R.id.setup_reset_account_btn).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the reset that the confirm button started before the result is checked.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(61, shadowOf(edit).getResultCode());
		assertNull(f.a(RuntimeEnvironment.getApplication()).d());
	}

	@Test
	public void failedAccountEditKeepsTheWorkingSettings() throws Exception {
		setUpAccount();
		MailAdvancedSetupActivity edit = openAccountEdit();
		((EditText) edit.findViewById(R.id.setup_mail_incoming_account_passwd)).setText("nope");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitForToast("账号验证失败，请重新输入");
		// A newly opened edit screen still shows "secret", so the failed check changed no stored
		// setting.
		assertEquals("secret", ((EditText) openAccountEdit().findViewById(R.id.setup_mail_incoming_account_passwd)).getText().toString());
	}

	@Test
	public void accountAndSignatureOutliveARestart() throws Exception {
		setUpAccount();
		MailSettingActivity settings = editSignature("Amy, sales");
		mailToMe("Plan", "See you at ten");

		// Reflection sets the static field instance of f to null before the tile is opened; the
		// checks after it look for the account and signature again.
		java.lang.reflect.Field store = f.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		Intent tile = openMailTile();
		// With an account set up, the mail tile leads straight to the inbox list.
		assertEquals(MailListActivity.class.getName(), tile.getComponent().getClassName());
		MailListActivity inbox = Robolectric.buildActivity(MailListActivity.class, tile).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.mail_list_view);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The inbox's right title button opens the mail settings.
		inbox.findViewById(R.id.groups_titlebar_right_btn).performClick();
		settings = Robolectric.buildActivity(MailSettingActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		assertEquals("Amy, sales", ((TextView) settings.findViewById(R.id.mail_setting_signature_text)).getText().toString());
	}
}
