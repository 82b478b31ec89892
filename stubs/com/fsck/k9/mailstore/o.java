package com.fsck.k9.mailstore;

import com.fsck.k9.mail.Message;

import java.util.List;

/**
 * Stand-in for the mail library's message view info (com.fsck.k9.mailstore.MessageViewInfo,
 * obfuscated "o"): what the reader shows: the message (a), its text and its attachments.
 */
public class o {
	public final Message a;
	public final String text;
	public final List<b_2> attachments;

	public o(Message message, String text, List<b_2> attachments) {
		this.a = message;
		this.text = text;
		this.attachments = attachments;
	}
}
