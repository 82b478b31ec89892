package com.fsck.k9.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.f;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.ServerSettings;

/**
 * Stand-in for the mail library's settings check (obfuscated "c.a_2"): signs in to the incoming or
 * outgoing server in the background and tells the callback on the UI thread; the account (a new
 * one when none is given) takes the settings only when the server accepts them.
 */
public class a_2 {

	/** The result of a check. */
	public interface b_2 {
		/** The server accepted the settings. */
		void a(Account account, Account.CheckDirection direction);

		/** The server could not be reached or refused the sign-in. */
		void b(Account account, Account.CheckDirection direction);
	}

	private final Activity activity;
	private Account account;
	private final Account.CheckDirection direction;
	private final ServerSettings settings;
	private final b_2 callback;

	public a_2(Activity activity, Account account, ServerSettings.Type type, Account.CheckDirection direction,
			ConnectionSecurity security, String username, String password, String host, int port, b_2 callback) {
		this.activity = activity;
		this.account = account;
		this.direction = direction;
		this.settings = new ServerSettings(type, host, port, security == null ? ConnectionSecurity.NONE : security,
				username, password);
		this.callback = callback;
	}

	/** Runs the check. */
	public void a() {
		if (account == null) {
			account = f.a(activity).newAccount();
			account.setEmail(settings.username);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok;
				try {
					MessagingController.checkSettings(settings);
					ok = true;
				} catch (Exception e) {
					ok = false;
				}
				final boolean passed = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (passed) {
							if (direction == Account.CheckDirection.INCOMING) {
								account.setStoreUri(settings.toUri());
							} else {
								account.setTransportUri(settings.toUri());
							}
							callback.a(account, direction);
						} else {
							callback.b(account, direction);
						}
					}
				});
			}
		}).start();
	}
}
