package com.fsck.k9;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mail library's account store (com.fsck.k9.Preferences, obfuscated "f"): the
 * mail accounts set up in the app, kept in memory. Only the members the app calls.
 */
public class f {
	private static f instance;

	private final List<Account> accounts = new ArrayList<Account>();
	private Account defaultAccount;

	/** The store (Preferences.getPreferences). */
	public static synchronized f a(Context context) {
		if (instance == null) {
			instance = new f();
		}
		return instance;
	}

	/** The default account (getDefaultAccount): the one marked default, else the first; null when none is set up. */
	public synchronized Account d() {
		if (defaultAccount == null && !accounts.isEmpty()) {
			defaultAccount = accounts.get(0);
		}
		return defaultAccount;
	}
}
