package com.jalvenix.content;

/**
 * A Google account's own data, as the sign-in tasks keep it beside the token.
 */
public class GoogleAccountInfo extends BaseContent {
	private static final long serialVersionUID = 1L;
}
