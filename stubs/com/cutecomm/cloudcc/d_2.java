package com.cutecomm.cloudcc;

/**
 * Stand-in for the CuteComm remote assistance state listener (obfuscated
 * com.cutecomm.cloudcc.d_2): state changes of the connection, the session and the request,
 * each with a state code, plus three events without a code.
 */
public interface d_2 {
	void a(int state);

	void b(int state);

	void c(int state);

	void a();

	void b();

	void c();
}
