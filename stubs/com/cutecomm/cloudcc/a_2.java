package com.cutecomm.cloudcc;

import android.content.Context;

/**
 * Stand-in for the CuteComm remote assistance client (obfuscated com.cutecomm.cloudcc.a_2): the
 * service entry that the application starts with its context and stops when it terminates.
 * No remote assistance is reachable here; it only keeps whether it was started.
 */
public class a_2 {
	private static final a_2 INSTANCE = new a_2();
	private Context context;

	public static a_2 a() {
		return INSTANCE;
	}

	/** Starts the client with the application context. */
	public void a(Context context) {
		this.context = context;
	}

	/** Stops the client. */
	public void b() {
		this.context = null;
	}

	public boolean isStarted() {
		return context != null;
	}
}
