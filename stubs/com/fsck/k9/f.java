package com.fsck.k9;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mail library's account store (com.fsck.k9.Preferences, obfuscated "f"): the
 * mail accounts set up in the app. An account made by a settings check counts once it is saved; the
 * saved ones are kept in the app's preferences ("accountUuids" and "<uuid>.<setting>") and read
 * back when the app starts again. Only the members the app calls.
 */
public class f {
	private static Preferences instance;

	private final List<Account> accounts = new ArrayList<Account>();
	private final List<Account> saved = new ArrayList<Account>();
	private Context context;

	/** The store (Preferences.getPreferences), read from the preferences of the running app. */
	public static synchronized f a(Context context) {
		if (instance == null || ((f) instance).context != context.getApplicationContext()) {
			f store = new Preferences();
			store.context = context.getApplicationContext();
			for (String uuid : store.storage().getString("accountUuids", "").split(",")) {
				if (uuid.length() > 0) {
					Account account = new Account(uuid, store.storage());
					account.store = store;
					store.accounts.add(account);
					store.saved.add(account);
				}
			}
			instance = (Preferences) store;
		}
		return instance;
	}

	private SharedPreferences storage() {
		return context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
	}

	/** Writes the list of saved accounts, with account's settings (or none of them). */
	private void write(Account account, boolean keep) {
		SharedPreferences.Editor editor = storage().edit();
		if (keep) {
			account.write(editor);
		} else {
			for (String key : storage().getAll().keySet()) {
				if (key.startsWith(account.d() + ".")) {
					editor.remove(key);
				}
			}
		}
		StringBuilder uuids = new StringBuilder();
		for (Account each : saved) {
			uuids.append(uuids.length() == 0 ? "" : ",").append(each.d());
		}
		editor.putString("accountUuids", uuids.toString());
		editor.apply();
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
		account.store = null;
		write(account, false);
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
		account.store = this;
		write(account, true);
	}
}
