package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's error (com.fsck.k9.mail.MessagingException): a mail server or
 * the local mail store failed.
 */
public class MessagingException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
