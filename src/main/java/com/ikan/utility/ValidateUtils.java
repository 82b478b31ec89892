package com.ikan.utility;

import java.util.regex.Pattern;

/**
 * Checks of what the user types: e-mail addresses, mobile and phone numbers, account IDs and
 * passwords.
 */
public class ValidateUtils {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/** A mainland mobile number: 11 digits starting with 1, optionally after +86. */
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1\\d{10}$");
	/** A phone number (fixed line or mobile): digits with an optional leading + and - or spaces between. */
	private static final Pattern PHONE = Pattern.compile("^\\+?\\d[\\d -]{5,18}\\d$");
	/** An account ID: letters, digits, '_', '.' or '-'. */
	private static final Pattern ACCOUNT_ID = Pattern.compile("^[A-Za-z0-9_.-]{2,32}$");
	/** A password: English letters and digits only. */
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]+$");

	private static boolean matches(Pattern pattern, String text) {
		return text != null && pattern.matcher(text.trim()).matches();
	}

	public static boolean isEmail(String text) {
		return matches(EMAIL, text);
	}

	public static boolean isMobileNumber(String text) {
		return matches(MOBILE, text);
	}

	/** Same as isMobileNumber. */
	public static boolean isMobile(String text) {
		return isMobileNumber(text);
	}

	public static boolean isPhoneNumber(String text) {
		return matches(PHONE, text);
	}

	/** Same as isPhoneNumber. */
	public static boolean isPhone(String text) {
		return isPhoneNumber(text);
	}

	public static boolean isAccountId(String text) {
		return matches(ACCOUNT_ID, text);
	}

	/** At least minLength characters, English letters and digits only (no spaces). */
	public static boolean isValidPassword(String password, int minLength) {
		return password != null && password.length() >= minLength && PASSWORD.matcher(password).matches();
	}
}
