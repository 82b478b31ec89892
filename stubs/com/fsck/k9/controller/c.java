package com.fsck.k9.controller;

import com.fsck.k9.Account;
import com.fsck.k9.mailstore.h;

/**
 * Stand-in for the mail library's listener (com.fsck.k9.controller.MessagingListener, obfuscated
 * "c"): told how a download of a whole mail goes. Does nothing unless overridden.
 */
public class c {

	/** The mail is downloaded (loadMessageRemoteFinished). */
	public void a(Account account, String folder, String uid, h message) {
	}

	/** The download failed (loadMessageRemoteFailed). */
	public void a(Account account, String folder, String uid, Throwable t) {
	}

	/** The download started (loadMessageRemoteStarted). */
	public void c(Account account, String folder, String uid) {
	}
}
