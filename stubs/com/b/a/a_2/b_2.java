/*
 * Stand-in for the business-card recognition SDK (obfuscated name com.b.a.a_2.b_2): one recognised
 * field of a card. The SDK can't be had; see com.card.recognize.CardRecognizer.
 */
package com.b.a.a_2;

public class b_2 {
	private final String b;
	private final String c;

	public b_2(String b, String c) {
		this.b = b;
		this.c = c;
	}

	public String b() {
		return b;
	}

	public String c() {
		return c;
	}
}
