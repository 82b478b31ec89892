package com.fsck.k9.view.messageview;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mailstore.MessageReference;

/**
 * Stand-in for the mail library's header loader (LocalMessageLoader, obfuscated "g"): loads the
 * stored mail a reference names, or null when it is not on the device.
 */
public class g extends AsyncTaskLoader<com.fsck.k9.mailstore.h> {
	private final Account account;
	private final MessageReference reference;

	public g(Context context, MessagingController controller, Account account, MessageReference reference) {
		super(context);
		this.account = account;
		this.reference = reference;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public com.fsck.k9.mailstore.h loadInBackground() {
		try {
			return account.Q().getFolder(reference.c()).getMessage(reference.d());
		} catch (Exception e) {
			return null;
		}
	}
}
