package com.fsck.k9;

import android.content.Context;

/**
 * Stand-in for the mail library's account store under its plain name (com.fsck.k9.Preferences);
 * the same store as f.
 */
public class Preferences extends f {

	public static Preferences getPreferences(Context context) {
		return (Preferences) f.a(context);
	}

	public Account getDefaultAccount() {
		return d();
	}
}
