package com.fsck.k9.ui.crypto;

import android.app.Activity;

import com.fsck.k9.Account;
import com.fsck.k9.mailstore.h;

/**
 * Stand-in for the mail library's crypto helper (com.fsck.k9.ui.crypto.MessageCryptoHelper): the
 * stand-in reads no encrypted mail, so a message is handed back at once with empty results.
 */
public class MessageCryptoHelper {
	private final b_2 callback;

	public MessageCryptoHelper(Activity activity, Account account, b_2 callback) {
		this.callback = callback;
	}

	/** Handles the crypto parts of message (decryptOrVerifyMessagePartsIfNecessary). */
	public void a(h message) {
		callback.a(new a_2());
	}
}
