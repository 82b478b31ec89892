/*
 * Stand-in for the outside text helper com.common.text.CharUtils (not served by any registry):
 * only the member the app calls.
 */
package com.common.text;

public class CharUtils {
	/** True for the ASCII letters a-z and A-Z. */
	public static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
