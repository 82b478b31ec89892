package com.jalvenix.auth;

/**
 * Sina Weibo sign-in: the page answers the redirect with a one-time code (OAuthDialog types 2 and 22).
 */
public class SinaAuth {
	/** The provider's app id; blank in the first commit, as the other app ids are. */
	public static String APP_ID = "YOUR_SINA_APP_ID";

	/** The page of the provider where the user signs in and allows the app (OAuthDialog loads it). */
	public static String getAuthorizeUrl() {
		return "https://api.weibo.com/oauth2/authorize?client_id=" + APP_ID + "&response_type=code&redirect_uri=https://api.redirect-host.example/";
	}
}
