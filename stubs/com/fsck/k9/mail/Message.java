package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's message (com.fsck.k9.mail.Message): the headers and flags the
 * app reads. The stored message is com.fsck.k9.mailstore.h.
 */
public abstract class Message {

	public enum RecipientType {
		TO, CC, BCC
	}

	public abstract String getUid();

	public abstract String getSubject();

	public abstract Address[] getFrom();

	public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

	public abstract boolean isSet(Flag flag);
}
