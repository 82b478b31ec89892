package com.fsck.k9.view.messageview;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fsck.k9.mailstore.b_2;
import com.fsck.k9.mailstore.o;
import com.fsck.k9.ui.crypto.a_2;

import java.util.ArrayList;

/**
 * Stand-in for the mail library's body loader (LocalMessageExtractorLoader, obfuscated "e"): what
 * the reader shows of a stored mail: its text and attachments.
 */
public class e extends AsyncTaskLoader<o> {
	private final com.fsck.k9.mailstore.h message;

	public e(Context context, com.fsck.k9.mailstore.h message, a_2 annotations) {
		super(context);
		this.message = message;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public o loadInBackground() {
		try {
			return new o(message, message.a(false), new ArrayList<b_2>(message.getAttachments()));
		} catch (Exception ex) {
			return new o(message, "", new ArrayList<b_2>());
		}
	}
}
