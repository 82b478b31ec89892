package com.fsck.k9.mailstore;

import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the mail library's local folder (com.fsck.k9.mailstore.LocalFolder): the stored
 * mails of one folder, by uid, newest last as the server listed them.
 */
public class LocalFolder {
	public static final int OPEN_MODE_RW = 0;
	public static final int OPEN_MODE_RO = 1;

	private final String accountUuid;
	private final String name;
	private final Map<String, h> messages = new LinkedHashMap<String, h>();

	LocalFolder(String accountUuid, String name) {
		this.accountUuid = accountUuid;
		this.name = name;
	}

	/** Nothing to open in memory; kept for the callers. */
	public void open(int mode) throws MessagingException {
	}

	public String getName() {
		return name;
	}

	public String getAccountUuid() {
		return accountUuid;
	}

	public synchronized h getMessage(String uid) throws MessagingException {
		return messages.get(uid);
	}

	public synchronized List<h> getMessages() {
		return new ArrayList<h>(messages.values());
	}

	public synchronized int getUnreadMessageCount() throws MessagingException {
		int count = 0;
		for (h message : messages.values()) {
			if (!message.isSet(Flag.SEEN)) {
				count++;
			}
		}
		return count;
	}

	/** Stores message (a new or refreshed copy) under its uid. */
	public synchronized void storeMessage(h message) {
		message.folder = this;
		messages.put(message.getUid(), message);
	}

	public synchronized void removeMessage(String uid) {
		messages.remove(uid);
	}

	/** Keeps only the given uids (the ones the server still has). */
	public synchronized void retainMessages(java.util.Collection<String> uids) {
		messages.keySet().retainAll(uids);
	}
}
