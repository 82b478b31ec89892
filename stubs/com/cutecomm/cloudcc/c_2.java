package com.cutecomm.cloudcc;

/**
 * Stand-in for the CuteComm remote assistance event hub (obfuscated com.cutecomm.cloudcc.c_2):
 * holds the state listener that the application registers. Nothing connects here, so no state
 * is ever reported.
 */
public class c_2 {
	private static final c_2 INSTANCE = new c_2();
	private d_2 listener;

	public static c_2 a() {
		return INSTANCE;
	}

	/** Registers the state listener. */
	public void a(d_2 listener) {
		this.listener = listener;
	}

	public d_2 getListener() {
		return listener;
	}
}
