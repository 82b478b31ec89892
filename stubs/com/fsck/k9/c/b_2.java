package com.fsck.k9.c;

import android.app.Activity;
import android.content.Context;

import com.fsck.k9.mail.Address;
import com.jalvenix.base.ActivityNavigator;

/**
 * Stand-in for the app's "mail to task" hook in the mail library (obfuscated "c.b_2"): makes a
 * task of a mail; its subject and text become the task's content in the task picker.
 */
public class b_2 {
	private final Context context;
	private final String subject;
	private final String body;

	public b_2(Context context, Address[] from, Address[] to, Address[] cc, String subject, String body) {
		this.context = context;
		this.subject = subject == null ? "" : subject;
		this.body = body == null ? "" : body;
	}

	/** Opens the task picker with the mail as content. */
	public void a() {
		ActivityNavigator.toForward((Activity) context, 5, "", "", "", "", "", subject + "\n" + body, "", "", "", "",
				"", "", null);
	}
}
