package com.fsck.k9.mailstore;

import com.fsck.k9.mail.MessagingException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the mail library's local store (com.fsck.k9.mailstore.LocalStore): an account's
 * mails on the device, by folder, kept in memory.
 */
public class LocalStore {
	private final String accountUuid;
	private final Map<String, LocalFolder> folders = new LinkedHashMap<String, LocalFolder>();

	public LocalStore(String accountUuid) {
		this.accountUuid = accountUuid;
	}

	public synchronized LocalFolder getFolder(String name) throws MessagingException {
		LocalFolder folder = folders.get(name);
		if (folder == null) {
			folder = new LocalFolder(accountUuid, name);
			folders.put(name, folder);
		}
		return folder;
	}

	/** Drops every stored mail (the account is reset). */
	public synchronized void delete() throws UnavailableStorageException, MessagingException {
		folders.clear();
	}
}
