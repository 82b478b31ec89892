/*
 * Lets the user enter or edit the IMAP incoming and SMTP outgoing settings of a mail account, then
 * verifies them in two steps before saving. In create mode, set by an intent flag, the fields are
 * prefilled from the provider key and the typed address and password. Otherwise they come from the
 * decoded store and transport URIs of the account returned by f.a(this).d(). The title-bar right
 * button runs startCheck for INCOMING, and a(...) with INCOMING runs startCheck again for
 * OUTGOING. Only the OUTGOING branch of a(...) saves, sets the result and finishes. Switch states
 * live as Boolean tags on the ImageViews, so the setters must give each tag a value before any
 * click or startCheck unboxes it.
 */
package com.jalvenix.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.f;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mailstore.UnavailableStorageException;
import com.fsck.k9.search.LocalSearch;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class MailAdvancedSetupActivity extends GroupsBaseActivity
		implements com.fsck.k9.c.a_2.b_2 {

	/**
	 * Read from the intent in onCreate. It chooses between prefilled defaults and loading the
	 * stored account, sets the right-button label, and decides whether a(...) adds a signature and
	 * folders and returns RESULT_OK.
	 */
	private boolean isCreate = false;
	/**
	 * Assigned only in fillFromAccount. In create mode it stays null, and that null is what the
	 * title-bar button passes to startCheck.
	 */
	private Account account;

	// titlebar views
	private TextView titleLeftText;
	private TextView titleRightText;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private EditText mailAddress;
	private RelativeLayout serverTypeRoot;
	private TextView serverTypeText;

	private EditText incomingServer;
	private EditText incomingAccountName;
	private EditText incomingPassword;
	private EditText incomingPort;
	private RelativeLayout incomingSslSwitchRoot;
	/**
	 * Its Boolean tag is the switch state. Click handlers and startCheck read the tag, and
	 * setIncomingSsl writes it together with the drawable.
	 */
	private ImageView incomingSslSwitchImg;

	private EditText outgoingServer;
	private EditText outgoingAccountName;
	private EditText outgoingPassword;
	private EditText outgoingPort;
	/**
	 * Shown only while the same-as-incoming switch is off, because startCheck otherwise takes the
	 * outgoing credentials from the incoming fields.
	 */
	private LinearLayout outgoingAccountRoot;
	private RelativeLayout outgoingSslSwitchRoot;
	private ImageView outgoingSslSwitchImg;

	private RelativeLayout sameAsIncomingRoot;
	private ImageView sameAsIncomingImg;
	private TextView askForHelp;

	private RelativeLayout resetAccountBtn;

	/**
	 * These three extras are normalised in onCreate, so later equals calls and setText calls never
	 * see null.
	 */
	private String provider;
	private String accountName;
	private String accountPassword;

	// Security sent while each SSL switch is on; edit mode keeps the account's own TLS mode.
	private ConnectionSecurity incomingTlsSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
	private ConnectionSecurity outgoingTlsSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;

	@Override
	public void onRefresh(boolean forceUpdate) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setup_advanced);

		this.provider = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
		this.accountName = getIntent().getStringExtra(
				"INTENT_MAIL_ACCOUNT_NAME_KEY");
		this.accountPassword = getIntent().getStringExtra(
				"INTENT_MAIL_ACCOUNT_PASSWORD_KEY");
		this.isCreate = getIntent().getBooleanExtra(
				"INTENT_MAIL_IS_CREATE_KEY", false);
		// An absent or empty provider falls back to MAIL_PROVIDER_OTHER. The equals chain in
		// fillCreateDefaults then has a non-null key and leaves the server fields blank.
		if (provider == null || provider.equals("")) {
			provider = "MAIL_PROVIDER_OTHER";
		}
		if (accountName == null) {
			accountName = "";
		}
		if (accountPassword == null) {
			accountPassword = "";
		}
		initViews();
	}

	private void initViews() {
		this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		this.titleLeftText.setText("设置邮箱账号");

		this.titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		this.titleRightText.setText("下一步");

		this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verification always starts with the incoming side. The outgoing check is started
				// only from a(...).
				startCheck(Account.CheckDirection.INCOMING, account);
			}
		});

		this.mailAddress = (EditText) findViewById(R.id.setup_mail_address);

		this.serverTypeRoot = (RelativeLayout) findViewById(R.id.setup_mail_server_type_root);
		this.serverTypeText = (TextView) findViewById(R.id.setup_mail_server_type_text);

		this.incomingServer = (EditText) findViewById(R.id.setup_mail_incoming_server);
		this.incomingAccountName = (EditText) findViewById(R.id.setup_mail_incoming_account_name);
		this.incomingPassword = (EditText) findViewById(R.id.setup_mail_incoming_account_passwd);
		this.incomingPort = (EditText) findViewById(R.id.setup_mail_incoming_port);
		this.incomingSslSwitchRoot = (RelativeLayout) findViewById(R.id.setup_mail_incoming_ssl_switch_root);
		// The handler reads incomingSslSwitchImg's tag at click time, so assigning that view a few
		// statements later is enough.
		this.incomingSslSwitchRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isEnable = (Boolean) incomingSslSwitchImg.getTag();

				setIncomingSsl(!isEnable);
			}
		});
		this.incomingSslSwitchImg = (ImageView) findViewById(R.id.setup_mail_incoming_ssl_switch_img);

		this.outgoingServer = (EditText) findViewById(R.id.setup_mail_outgoing_server);
		this.outgoingAccountName = (EditText) findViewById(R.id.setup_mail_outgoing_account_name);
		this.outgoingPassword = (EditText) findViewById(R.id.setup_mail_outgoing_account_passwd);
		this.outgoingPort = (EditText) findViewById(R.id.setup_mail_outgoing_port);
		this.outgoingAccountRoot = (LinearLayout) findViewById(R.id.setup_mail_outgoing_account_root);
		this.outgoingSslSwitchRoot = (RelativeLayout) findViewById(R.id.setup_mail_outgoing_ssl_switch_root);
		this.outgoingSslSwitchRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isEnable = (Boolean) outgoingSslSwitchImg.getTag();

				setOutgoingSsl(!isEnable);
			}
		});
		this.outgoingSslSwitchImg = (ImageView) findViewById(R.id.setup_mail_outgoing_ssl_switch_img);

		// Seeds both tags. Unboxing a null tag in the click handlers or in startCheck would throw
		// a NullPointerException.
		this.setIncomingSsl(true);
		this.setOutgoingSsl(true);

		this.sameAsIncomingRoot = (RelativeLayout) findViewById(R.id.setup_outgoing_account_same_as_incoming_root);
		this.sameAsIncomingRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isEnable = (Boolean) sameAsIncomingImg.getTag();
				setSameAsIncoming(!isEnable);
			}
		});
		this.sameAsIncomingImg = (ImageView) findViewById(R.id.setup_outgoing_account_same_as_incoming_img);
		// Defaults to shared credentials. In edit mode fillFromAccount runs afterwards and may
		// turn this off.
		this.setSameAsIncoming(true);

		this.askForHelp = (TextView) findViewById(R.id.setup_mail_ask_for_help);

		this.resetAccountBtn = (RelativeLayout) findViewById(R.id.setup_reset_account_btn);
		this.resetAccountBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmResetAccount();
			}
		});

		// Create mode offers help and hides reset. Edit mode does the reverse and relabels the
		// right button.
		if (this.isCreate) {
			fillCreateDefaults();
			this.askForHelp.setVisibility(View.VISIBLE);
			this.resetAccountBtn.setVisibility(View.GONE);
			this.titleRightText.setText("下一步");
		} else {
			fillFromAccount();
			this.askForHelp.setVisibility(View.GONE);
			this.resetAccountBtn.setVisibility(View.VISIBLE);
			this.titleRightText.setText("保存");
		}
	}

	/**
	 * Fills the form from the stored account. The address and both user names are disabled, so
	 * only hosts, ports, passwords and security can be changed.
	 */
	private void fillFromAccount() {
		this.account = f.a(this).d();

		this.incomingAccountName.setEnabled(false);
		this.outgoingAccountName.setEnabled(false);
		this.mailAddress.setEnabled(false);

		ServerSettings storeSettings = RemoteStore.decodeStoreUri(this.account
				.getStoreUri());
		ServerSettings transportSettings = Transport
				.decodeTransportUri(this.account.getTransportUri());

		this.mailAddress.setText(this.account.j());

		this.incomingAccountName.setText(storeSettings.username);
		this.outgoingAccountName.setText(transportSettings.username);

		// Concatenating with "" turns the int port into text for the EditText.
		this.incomingPort.setText("" + storeSettings.port);
		this.outgoingPort.setText("" + transportSettings.port);

		this.incomingServer.setText(storeSettings.host);
		this.outgoingServer.setText(transportSettings.host);

		this.incomingPassword.setText(storeSettings.password);
		this.outgoingPassword.setText(transportSettings.password);

		// The switch shows on for any TLS mode, and startCheck sends that same mode while it is
		// on. Only NONE shows as off.
		if (storeSettings.connectionSecurity != ConnectionSecurity.NONE) {
			this.incomingTlsSecurity = storeSettings.connectionSecurity;
		}
		if (transportSettings.connectionSecurity != ConnectionSecurity.NONE) {
			this.outgoingTlsSecurity = transportSettings.connectionSecurity;
		}
		this.setIncomingSsl(storeSettings.connectionSecurity != ConnectionSecurity.NONE);
		this.setOutgoingSsl(transportSettings.connectionSecurity != ConnectionSecurity.NONE);

		// Credentials count as shared only when both the password and the user name match.
		// Example: same user but different passwords gives false, which shows the separate
		// outgoing fields.
		this.setSameAsIncoming(storeSettings.password
				.equals(transportSettings.password)
				&& storeSettings.username.equals(transportSettings.username));
	}

	/**
	 * Prefills a new account from the intent values and the provider key.
	 */
	private void fillCreateDefaults() {
		this.mailAddress.setText(this.accountName);

		// The listener is added after the address has been set, so the initial text does not
		// trigger it. Each later edit of the address overwrites both user-name fields with the
		// full address.
		this.mailAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				incomingAccountName.setText(s.toString());
				outgoingAccountName.setText(s.toString());
			}
		});

		this.incomingAccountName.setText(this.accountName);
		this.incomingPassword.setText(this.accountPassword);

		this.outgoingAccountName.setText(this.accountName);
		this.outgoingPassword.setText(this.accountPassword);

		// 993 and 465 are the standard implicit-TLS ports for IMAP and SMTP. They match the SSL
		// switches that initViews turns on.
		this.incomingPort.setText("993");
		this.outgoingPort.setText("465");

		// Known provider keys fill in host names. EXCHANGE, OTHER and any unrecognised key leave
		// the hosts empty for the user to type.
		if (this.provider.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
			this.incomingServer.setText("imap.exmail.qq.com");
			this.outgoingServer.setText("smtp.exmail.qq.com");
		} else if (this.provider.equals("MAIL_PROVIDER_QQ")) {
			this.incomingServer.setText("imap.qq.com");
			this.outgoingServer.setText("smtp.qq.com");
		} else if (this.provider.equals("MAIL_PROVIDER_163")) {
			this.incomingServer.setText("imap.163.com");
			this.outgoingServer.setText("smtp.163.com");
		} else if (this.provider.equals("MAIL_PROVIDER_126")) {
			this.incomingServer.setText("imap.126.com");
			this.outgoingServer.setText("smtp.126.com");
		} else if (this.provider.equals("MAIL_PROVIDER_EXCHANGE")) {

		} else if (this.provider.equals("MAIL_PROVIDER_OTHER")) {

		}
	}

	/**
	 * Reads and validates the whole form, then starts one verification step for the given
	 * direction. The other direction's values are read but not used.
	 */
	private void startCheck(Account.CheckDirection direction, Account account) {
		boolean sameAsIncoming = (Boolean) this.sameAsIncomingImg.getTag();
		String incomingAccountName = this.incomingAccountName.getText()
				.toString().trim();
		String incomingAccountPasswd = this.incomingPassword.getText()
				.toString().trim();
		String outgoingAccountName = "";
		String outgoingAccountPasswd = "";

		// When credentials are shared, the outgoing ones are copied from the incoming fields even
		// if the hidden outgoing fields hold other text.
		if (sameAsIncoming) {
			outgoingAccountName = this.incomingAccountName.getText().toString()
					.trim();
		} else {
			outgoingAccountName = this.outgoingAccountName.getText().toString()
					.trim();
		}
		if (sameAsIncoming) {
			outgoingAccountPasswd = this.incomingPassword.getText().toString()
					.trim();
		} else {
			outgoingAccountPasswd = this.outgoingPassword.getText().toString()
					.trim();
		}
		String incomingServer = this.incomingServer.getText().toString().trim();
		String outgoingServer = this.outgoingServer.getText().toString().trim();
		// -1 is the fallback passed to parseInt, and the check below treats -1 as a missing port.
		int incomingPort = UiUtils.parseInt(this.incomingPort.getText()
				.toString().trim(), -1);
		int outgoingPort = UiUtils.parseInt(this.outgoingPort.getText()
				.toString().trim(), -1);
		boolean isIncomingSsl = (Boolean) this.incomingSslSwitchImg.getTag();
		boolean isOugoingSsl = (Boolean) this.outgoingSslSwitchImg.getTag();

		// With a switch on, the stored TLS mode is used: SSL_TLS_REQUIRED, or the account's own
		// mode in edit mode. With the switch off, NONE is used.
		ConnectionSecurity incomingSecurity = isIncomingSsl ? this.incomingTlsSecurity
				: ConnectionSecurity.NONE;
		ConnectionSecurity outgoingSecurity = isOugoingSsl ? this.outgoingTlsSecurity
				: ConnectionSecurity.NONE;

		// Trimmed values are checked, so whitespace-only input counts as empty. Any empty value or
		// unparsed port produces a toast and no checker.
		if (incomingAccountName.equals("") || incomingAccountPasswd.equals("")
				|| outgoingAccountName.equals("")
				|| outgoingAccountPasswd.equals("")
				|| incomingServer.equals("") || outgoingServer.equals("")
				|| incomingPort == -1 || outgoingPort == -1) {
			UiUtils.showToast("请填写邮箱账号信息", 10);
		} else {
			// INCOMING builds an IMAP checker from the incoming values. Any other direction builds
			// an SMTP checker from the outgoing values. Both get this activity as listener, then
			// their a() is called.
			if (direction == Account.CheckDirection.INCOMING) {
				com.fsck.k9.c.a_2 checker = new com.fsck.k9.c.a_2(
						this, account, ServerSettings.Type.IMAP,
						Account.CheckDirection.INCOMING, incomingSecurity,
						incomingAccountName, incomingAccountPasswd,
						incomingServer, incomingPort, this);
				checker.a();
			} else {
				com.fsck.k9.c.a_2 checker = new com.fsck.k9.c.a_2(
						this, account, ServerSettings.Type.SMTP,
						Account.CheckDirection.OUTGOING, outgoingSecurity,
						outgoingAccountName, outgoingAccountPasswd,
						outgoingServer, outgoingPort, this);
				checker.a();
			}
		}
	}

	/**
	 * Writes the state to the image tag, swaps the drawable, and shows the outgoing credential
	 * fields only when they are not shared.
	 */
	private void setSameAsIncoming(boolean isSame) {
		if (!isSame) {
			this.sameAsIncomingImg
					.setImageResource(R.drawable.android_button_disable);
			this.sameAsIncomingImg.setTag(false);
			this.outgoingAccountRoot.setVisibility(View.VISIBLE);

		} else {
			this.sameAsIncomingImg
					.setImageResource(R.drawable.android_button_enable);
			this.sameAsIncomingImg.setTag(true);
			this.outgoingAccountRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * The drawable mirrors the Boolean tag, which the click handler toggles and startCheck reads.
	 */
	private void setIncomingSsl(boolean isSsl) {
		if (!isSsl) {
			this.incomingSslSwitchImg
					.setImageResource(R.drawable.android_button_disable);
			this.incomingSslSwitchImg.setTag(false);
		} else {
			this.incomingSslSwitchImg
					.setImageResource(R.drawable.android_button_enable);
			this.incomingSslSwitchImg.setTag(true);
		}
	}

	private void setOutgoingSsl(boolean isSsl) {
		if (!isSsl) {
			this.outgoingSslSwitchImg
					.setImageResource(R.drawable.android_button_disable);
			this.outgoingSslSwitchImg.setTag(false);
		} else {
			this.outgoingSslSwitchImg
					.setImageResource(R.drawable.android_button_enable);
			this.outgoingSslSwitchImg.setTag(true);
		}
	}

	/**
	 * Chains the two steps. INCOMING starts the OUTGOING check with the account it was handed, and
	 * OUTGOING completes setup.
	 */
	@Override
	public void a(Account account, Account.CheckDirection direction) {
		if (direction == Account.CheckDirection.INCOMING) {
			this.startCheck(Account.CheckDirection.OUTGOING, account);
		} else {
			UiUtils.showToast("邮箱验证成功", 10);

			// Only new accounts get a default signature and folder names. The signature is the
			// current user's nickname followed by a fixed suffix.
			if (this.isCreate) {
				// set default signature
				account.e(currentUser.getNickname() + " 发送自推事本");

				// set default folders
				this.applyDefaultFolders(account);
			}

			account.d(f.a(this));

			MessagingController.a(this).b(account,
					true, null);

			// Edit mode opens a search on the inbox folder of the account from f.a(this).d().
			// Create mode instead returns RESULT_OK, which
			// MailChooseProviderActivity.onActivityResult turns into that same search.
			if (!this.isCreate) {
				Account defAccount = f.a(this).d();
				LocalSearch tmpSearch = new LocalSearch(defAccount
						.getInboxFolderName());
				tmpSearch.d(defAccount.getInboxFolderName());
				tmpSearch.b(defAccount.d());
				ActivityNavigator.openSearch(this, tmpSearch, true);
			}else{
				this.setResult(RESULT_OK);
			}
			this.finish();
			
			// finish() only schedules closing, so this refresh still runs after it.
			ChatService.getInstance().refresh();
		}
	}

	@Override
	public void b(Account account, Account.CheckDirection direction) {
		// In create mode the account is first handed to f.a(this).a. The same toast follows for
		// either direction.
		if (this.isCreate) {
			f.a(this).a(account);
		}
		if (direction == Account.CheckDirection.INCOMING) {
			UiUtils.showToast("账号验证失败，请重新输入", 10);
		} else if (direction == Account.CheckDirection.OUTGOING) {
			UiUtils.showToast("账号验证失败，请重新输入", 10);
		}
	}

	/**
	 * Special folder names are taken from string resources. The archive name is set through
	 * account.j.
	 */
	private void applyDefaultFolders(Account account) {
		account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
		account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
		account.setSentFolderName(getString(R.string.special_mailbox_name_sent));
		account.j(getString(R.string.special_mailbox_name_archive));
	}

	/**
	 * Asks for confirmation first. The positive button deletes through account.Q(), hands the
	 * account to f.a(...).a, returns result code 61, finishes, and refreshes ChatService and
	 * DataService.
	 */
	private void confirmResetAccount() {
		DialogUtils2
				.createTitledBuilder(this, "确定重置邮箱账号?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							Account account = f.a(
									MailAdvancedSetupActivity.this).d();
							account.Q().delete();
							f.a(
									MailAdvancedSetupActivity.this).a(
									account);
							
							setResult(61);
							finish();
							
							ChatService.getInstance().refresh();
							DataService.getInstance().reset();
						} catch (UnavailableStorageException e) {
							e.printStackTrace();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				}).create().show();
	}
}
