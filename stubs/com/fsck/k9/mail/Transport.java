package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's outgoing transport (com.fsck.k9.mail.Transport). Only the URI
 * decoding the setup screen calls; the sending itself is MessagingController's.
 */
public abstract class Transport {

	public static ServerSettings decodeTransportUri(String uri) {
		return ServerSettings.decode(uri);
	}
}
