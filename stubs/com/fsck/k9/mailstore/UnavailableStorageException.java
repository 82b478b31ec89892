package com.fsck.k9.mailstore;

import com.fsck.k9.mail.MessagingException;

/**
 * Stand-in for the mail library's storage error (com.fsck.k9.mailstore.UnavailableStorageException):
 * the local mail store can't be used.
 */
public class UnavailableStorageException extends MessagingException {
	private static final long serialVersionUID = 1L;

	public UnavailableStorageException(String message) {
		super(message);
	}
}
