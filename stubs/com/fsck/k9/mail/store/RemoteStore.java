package com.fsck.k9.mail.store;

import com.fsck.k9.mail.ServerSettings;

/**
 * Stand-in for the mail library's remote store (com.fsck.k9.mail.store.RemoteStore). Only the URI
 * decoding the setup screen calls; the IMAP work itself is MessagingController's.
 */
public abstract class RemoteStore {

	public static ServerSettings decodeStoreUri(String uri) {
		return ServerSettings.decode(uri);
	}
}
