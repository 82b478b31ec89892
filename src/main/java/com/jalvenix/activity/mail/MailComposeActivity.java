/*
 * Writes and sends a mail, either fresh from the intent's to, subject and body extras or built
 * from an existing mail. startReply and startForward put only a MessageReference and an action
 * string into the intent. onCreate first fills the fields from the extras. When a reference is
 * present, it loads that mail and fillFrom overwrites the subject and body, adds recipients and,
 * for a forward, collects attachments. send reads the fields back, runs the send on
 * BaseRequestTask.EXECUTOR and closes the screen on success.
 */
package com.jalvenix.activity.mail;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.f;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mailstore.MessageReference;
import com.fsck.k9.mailstore.b_2;
import com.fsck.k9.mailstore.h;
import com.jalvenix.base.UiUtils;
import com.jalvenix.custom.MailEditTokenView;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * Writes and sends a mail from the default account: a new one (to, subject and body from the
 * caller), a reply (to the sender, or to everyone with replyAll) or a forward (with the downloaded
 * attachments). The account's signature is added below the text.
 */
public class MailComposeActivity extends GroupsBaseActivity {

	/**
	 * These values travel in INTENT_MAIL_ACTION_KEY. fillFrom treats every value other than
	 * ACTION_FORWARD as a reply, and only ACTION_REPLY_ALL adds the TO and CC recipients.
	 */
	private static final String ACTION_REPLY = "reply";
	private static final String ACTION_REPLY_ALL = "reply_all";
	private static final String ACTION_FORWARD = "forward";

	private MailEditTokenView toView;
	private EditText subjectEdit;
	private EditText bodyEdit;
	/**
	 * Only fillFrom fills this, and only for a forward; send passes the same list to sendMessage.
	 */
	private final ArrayList<b_2> attachments = new ArrayList<b_2>();

	public static void startReply(Context context, h message, boolean replyAll, PgpData pgpData) {
		start(context, message, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY);
	}

	public static void startForward(Context context, h message, PgpData pgpData) {
		start(context, message, ACTION_FORWARD);
	}

	/**
	 * No to, subject or body extras are set here, so onCreate gets null for them and the fillFrom
	 * step supplies the content.
	 */
	private static void start(Context context, h message, String action) {
		Intent intent = new Intent(context, MailComposeActivity.class);
		intent.putExtra("INTENT_MAIL_REFERENCE_KEY", message.makeMessageReference());
		intent.putExtra("INTENT_MAIL_ACTION_KEY", action);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_compose);

		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("写邮件");
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("发送");
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		toView = (MailEditTokenView) findViewById(R.id.mail_compose_to);
		subjectEdit = (EditText) findViewById(R.id.mail_compose_subject);
		bodyEdit = (EditText) findViewById(R.id.mail_compose_body);

		Intent intent = getIntent();
		// This is null when the screen was opened through start(); then no tokens are added here.
		ArrayList<String> to = intent.getStringArrayListExtra("INTENT_MAIL_TO_KEY");
		if (to != null) {
			for (String address : to) {
				toView.addToken(new MailEditTokenView.Token("TYPE_DEFAULT", "", address, ""));
			}
		}
		subjectEdit.setText(intent.getStringExtra("INTENT_MAIL_SUBJECT_KEY"));
		bodyEdit.setText(intent.getStringExtra("INTENT_MAIL_BODY_KEY"));

		// Tokens added from the to extra stay, and a reply's addresses are appended after them;
		// subject and body set above are replaced by fillFrom.
		MessageReference ref = intent.getParcelableExtra("INTENT_MAIL_REFERENCE_KEY");
		if (ref != null) {
			try {
				// Any failure in the account, folder or message lookup, or inside fillFrom, ends
				// in the catch below. The screen then stays with only what the extras gave.
				fillFrom(f.a(this).a(ref.b()), f.a(this).a(ref.b()).Q().getFolder(ref.c()).getMessage(ref.d()),
						intent.getStringExtra("INTENT_MAIL_ACTION_KEY"));
			} catch (Exception e) {
				e.printStackTrace();
				UiUtils.showToast("邮件加载失败", 10);
			}
		}
	}

	/** Fills the mail in from the one replied to or forwarded. */
	private void fillFrom(Account account, h message, String action) throws Exception {
		// A null subject becomes "" so the prefixes below still produce "Fwd: " or "Re: ".
		String subject = message.getSubject() == null ? "" : message.getSubject();
		// Built before the branch because both a forward and a reply get it as the whole body.
		String quote = "\n\n-------- 原始邮件 --------\n" + message.a(false);
		if (action.equals(ACTION_FORWARD)) {
			subjectEdit.setText("Fwd: " + subject);
			for (b_2 attachment : message.getAttachments()) {
				if (attachment.e != null) {
					attachments.add(attachment);
				}
			}
		} else {
			// Only an exact "Re:" prefix is kept, so "Re: plan" stays as it is, while "RE: plan"
			// becomes "Re: RE: plan".
			subjectEdit.setText(subject.startsWith("Re:") ? subject : "Re: " + subject);
			ArrayList<String> to = new ArrayList<String>();
			for (Address address : message.getFrom()) {
				to.add(address.getAddress());
			}
			// The address equal (ignoring case) to account.j() is skipped, and the contains check
			// is case-sensitive. Example: from a@x, TO a@x and b@y, CC b@y gives the recipients
			// a@x and b@y.
			if (action.equals(ACTION_REPLY_ALL)) {
				for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC }) {
					for (Address address : message.getRecipients(type)) {
						if (!address.getAddress().equalsIgnoreCase(account.j()) && !to.contains(address.getAddress())) {
							to.add(address.getAddress());
						}
					}
				}
			}
			for (String address : to) {
				toView.addToken(new MailEditTokenView.Token("TYPE_DEFAULT", "", address, ""));
			}
		}
		bodyEdit.setText(quote);
	}

	private void send() {
		final Account account = f.a(this).d();
		final ArrayList<String> to = toView.getAddresses();
		// With no recipient token, nothing is sent and the screen stays open.
		if (to.isEmpty()) {
			UiUtils.showToast("请输入收件人", 10);
			return;
		}
		final String subject = subjectEdit.getText().toString();
		String body = bodyEdit.getText().toString();
		// A non-empty account.i() is appended after two line breaks, so body "Hi" with "Bob" is
		// sent as "Hi\n\nBob".
		if (account.i() != null && !account.i().equals("")) {
			body = body + "\n\n" + account.i();
		}
		final String text = body;
		// The CC list is always empty. Any exception from sendMessage turns into false, so the
		// screen stays open with its text for another try.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					MessagingController.a(MailComposeActivity.this).sendMessage(account, to, new ArrayList<String>(), subject,
							text, attachments);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok) {
					UiUtils.showToast("邮件已发送", 10);
					finish();
				} else {
					UiUtils.showToast("邮件发送失败", 10);
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
