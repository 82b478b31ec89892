package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's connection security (com.fsck.k9.mail.ConnectionSecurity): how
 * the connection to a mail server is protected. Only the values the app uses.
 */
public enum ConnectionSecurity {
	NONE, SSL_TLS_REQUIRED
}
