package com.fsck.k9;

import java.util.UUID;

/**
 * Stand-in for the mail library's account (com.fsck.k9.Account): its id and the names of its
 * folders. Only the members the app calls.
 */
public class Account {
	private final String uuid = UUID.randomUUID().toString();
	private String inboxFolderName = "INBOX";
	private String sentFolderName = "Sent";

	/** The account's id (getUuid). */
	public String d() {
		return uuid;
	}

	public String getInboxFolderName() {
		return inboxFolderName;
	}

	/** The folder of sent mails (getSentFolderName). */
	public String u() {
		return sentFolderName;
	}
}
