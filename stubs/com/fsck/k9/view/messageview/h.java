package com.fsck.k9.view.messageview;

import android.app.PendingIntent;

/**
 * Stand-in for the mail library's PGP header callback (OpenPgpHeaderViewCallback, obfuscated "h").
 * The stand-in shows no PGP header, so it never calls it.
 */
public interface h {
	void a(PendingIntent pendingIntent);
}
