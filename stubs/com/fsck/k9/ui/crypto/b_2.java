package com.fsck.k9.ui.crypto;

/**
 * Stand-in for the mail library's crypto callback (MessageCryptoCallback, obfuscated "b_2"): the
 * crypto parts of a message are handled.
 */
public interface b_2 {
	void a(a_2 annotations);
}
