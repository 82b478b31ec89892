package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's message flags (com.fsck.k9.mail.Flag). X_DOWNLOADED_FULL: the
 * whole message, attachments included, is stored on the device.
 */
public enum Flag {
	SEEN, X_DOWNLOADED_FULL
}
