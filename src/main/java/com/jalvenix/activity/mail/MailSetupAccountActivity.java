/*
 * Collects an email address and password for a mail provider chosen on an earlier screen and
 * either verifies them automatically or hands them to manual setup. The provider key from the
 * intent decides the prefilled address suffix, whether automatic checking is tried, and which
 * server presets are used. On "next", the input is validated and, for auto-config keys,
 * checkServerSettings runs twice: first for the incoming IMAP server, then, from the success
 * callback, for the outgoing SMTP server with the account the first check returned. Success
 * finishes with RESULT_OK. A failure in either step opens manual setup with the same input, and a
 * RESULT_OK coming back from there closes this screen too.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.f;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.ServerSettings;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class MailSetupAccountActivity extends GroupsBaseActivity {

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;

    private EditText accountNameEdit;
    private EditText passwordEdit;

    /**
     * Set once in onCreate and never null afterwards; it selects the address prefill, the auto or
     * manual path, and the host, security and port presets.
     */
    private String providerKey;

    /**
     * Filled only by validateInput once both fields are non-empty; both the server check and the
     * manual-setup navigation read these copies rather than the views.
     */
    private String emailAddress;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mail_setup_account);

        providerKey = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
        // A missing or empty extra becomes MAIL_PROVIDER_OTHER, so every later equals call runs on
        // a non-null key and the screen takes the manual path.
        if (providerKey == null || providerKey.equals("")) {
            providerKey = "MAIL_PROVIDER_OTHER";
        }

        initViews();
    }

    private void initViews() {
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("设置邮箱账号");

        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("下一步");

        leftButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validateInput must come first because it copies the field text into emailAddress
                // and password, which both branches pass on.
                if (validateInput()) {
                    // MAIL_PROVIDER_OTHER and MAIL_PROVIDER_EXCHANGE skip the automatic check
                    // and go straight to manual setup.
                    if (isAutoConfigProvider()) {
                        // The first pass has no account yet, so null is passed; the success
                        // callback supplies the account for the outgoing pass.
                        checkServerSettings(Account.CheckDirection.INCOMING, null);
                    } else {
                        ActivityNavigator.toMailManualSetup(MailSetupAccountActivity.this, providerKey, emailAddress, password, true);
                    }
                }
            }
        });

        accountNameEdit = (EditText) findViewById(R.id.account_name);
        // The account field gets focus and the soft keyboard as soon as the screen opens.
        UiUtils.showSoftInput(this, accountNameEdit);
        passwordEdit = (EditText) findViewById(R.id.account_passwd);

        // Runs after accountNameEdit is bound, because it writes into that view.
        fillProviderDomain();
    }

    private void fillProviderDomain() {
        // Three keys prefill the account field with a domain suffix for the user to type in front
        // of; the remaining known keys and any unknown key leave it empty.
        if (providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {

        } else if(providerKey.equals("MAIL_PROVIDER_QQ")) {
            accountNameEdit.setText("@qq.com");

        } else if(providerKey.equals("MAIL_PROVIDER_163")) {
            accountNameEdit.setText("@163.com");

        } else if(providerKey.equals("MAIL_PROVIDER_126")) {
            accountNameEdit.setText("@126.com");

        } else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {

        } else if(providerKey.equals("MAIL_PROVIDER_OTHER")) {

        }
    }

    /**
     * Any key other than OTHER and EXCHANGE counts as auto-config, including an unrecognized key,
     * which then reaches checkServerSettings with an empty host, null security and port 0.
     */
    private boolean isAutoConfigProvider() {
        return !providerKey.equals("MAIL_PROVIDER_OTHER") && !providerKey.equals("MAIL_PROVIDER_EXCHANGE");
    }

    /**
     * Only exact emptiness is rejected, with no trimming, so a single space passes. A field
     * holding just the prefilled suffix also passes, because it is not empty.
     */
    private boolean validateInput() {
        if (accountNameEdit.getText().toString().equals("")) {
            UiUtils.showToast("请输入邮箱账号", 10);
            return false;
        } else if(passwordEdit.getText().toString().equals("")) {
            UiUtils.showToast("请输入密码", 10);
            return false;
        } else {
            emailAddress = accountNameEdit.getText().toString();
            password = passwordEdit.getText().toString();
            return true;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Chooses IMAP for INCOMING and SMTP for any other direction. The four preset keys get SSL/TLS
     * required on port 993 for IMAP and port 465 for SMTP, while EXCHANGE, OTHER and unknown keys
     * keep the initial empty host, null security and port 0. The account is null on the incoming
     * pass and comes from the callback on the outgoing pass.
     */
    private void checkServerSettings(Account.CheckDirection direction, Account account) {
        ServerSettings.Type type;
        String host = "";
        ConnectionSecurity security = null;
        int port = 0;
        if (direction == Account.CheckDirection.INCOMING) {
            type = ServerSettings.Type.IMAP;
            if(providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
                host = "imap.exmail.qq.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 993;
            } else if(providerKey.equals("MAIL_PROVIDER_QQ")) {
                host = "imap.qq.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 993;
            } else if(providerKey.equals("MAIL_PROVIDER_163")) {
                host = "imap.163.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 993;
            } else if(providerKey.equals("MAIL_PROVIDER_126")) {
                host = "imap.126.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 993;
            } else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
                host = "";
                security = null;
                port = 0;
            } else if(providerKey.equals("MAIL_PROVIDER_OTHER")) {
                host = "";
                security = null;
                port = 0;
            }
        } else {
            type = ServerSettings.Type.SMTP;
            if(providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
                host = "smtp.exmail.qq.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 465;
            } else if(providerKey.equals("MAIL_PROVIDER_QQ")) {
                host = "smtp.qq.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 465;
            } else if(providerKey.equals("MAIL_PROVIDER_163")) {
                host = "smtp.163.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 465;
            } else if(providerKey.equals("MAIL_PROVIDER_126")) {
                host = "smtp.126.com";
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 465;
            } else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
                host = "";
                security = null;
                port = 0;
            } else if(providerKey.equals("MAIL_PROVIDER_OTHER")) {
                host = "";
                security = null;
                port = 0;
            }
        }

        // The collected settings and a callback go into a_2, and a() is called on it. In the
        // callback, a continues the chain or completes setup, and b falls back to manual setup.
        new com.fsck.k9.c.a_2(this, account, type, direction, security, emailAddress, password,
                host, port, new com.fsck.k9.c.a_2.b_2() {

            @Override
            public void a(Account account, Account.CheckDirection direction) {
                // An incoming success re-enters this method for the outgoing direction; only an
                // outgoing success reaches the completion branch.
                if (direction == Account.CheckDirection.INCOMING) {
                    // incoming server verified, continue with the outgoing one
                    checkServerSettings(Account.CheckDirection.OUTGOING, account);
                } else {
                    UiUtils.showToast("邮箱验证成功", 10);
                    // Before finishing, the account gets a value built from the current user's
                    // nickname, the values passed to d and j, and the three folder names, and is
                    // handed to the controller. RESULT_OK then tells the caller that setup
                    // completed.
                    account.e(GroupsBaseActivity.currentUser.getNickname() + " 发送自推事本");
                    account.d(f.a(MailSetupAccountActivity.this));
                    setFolderNames(account);
                    MessagingController.a(MailSetupAccountActivity.this).b(account, true, null);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void b(Account account, Account.CheckDirection direction) {
                UiUtils.showToast("自动配置失败，请手动配置邮箱", 10);
                // Runs after either direction fails; the manual setup screen then receives the
                // same provider key, address and password, so nothing has to be typed again.
                f.a(MailSetupAccountActivity.this).a(account);
                ActivityNavigator.toMailManualSetup(MailSetupAccountActivity.this, providerKey, emailAddress, password, true);
            }

        }).a();
    }

    /**
     * Drafts, trash and sent names come from string resources through the named setters, and the
     * archive name goes through j.
     */
    private void setFolderNames(Account account) {
        account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
        account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
        account.setSentFolderName(getString(R.string.special_mailbox_name_sent));
        account.j(getString(R.string.special_mailbox_name_archive));
    }

    // close this screen as well once the follow-up setup finished successfully
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves this screen open so the user can edit the input
        // and try again.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
