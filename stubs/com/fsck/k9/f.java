package com.fsck.k9;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mail library's account store (com.fsck.k9.Preferences, obfuscated "f"): the
 * mail accounts set up in the app, kept in memory. An account made by a settings check counts once
 * it is saved. Only the members the app calls.
 */
public class f {
	private static Preferences instance;

	private final List<Account> accounts = new ArrayList<Account>();
	private final List<Account> saved = new ArrayList<Account>();

	/** The store (Preferences.getPreferences). */
	public static synchronized f a(Context context) {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	/** The default account (getDefaultAccount): the first saved one; null when none is set up. */
	public synchronized Account d() {
		return saved.isEmpty() ? null : saved.get(0);
	}

	/** The account with this uuid (getAccount), or null. */
	public synchronized Account a(String uuid) {
		for (Account account : accounts) {
			if (account.d().equals(uuid)) {
				return account;
			}
		}
		return null;
	}

	/** Removes the account (deleteAccount). */
	public synchronized void a(Account account) {
		accounts.remove(account);
		saved.remove(account);
	}

	/** A new, not yet saved account (newAccount). */
	public synchronized Account newAccount() {
		Account account = new Account();
		accounts.add(account);
		return account;
	}

	synchronized void save(Account account) {
		if (!accounts.contains(account)) {
			accounts.add(account);
		}
		if (!saved.contains(account)) {
			saved.add(account);
		}
	}
}
