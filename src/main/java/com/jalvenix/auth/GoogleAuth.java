package com.jalvenix.auth;

/**
 * Google sign-in: the redirect carries a one-time code (OAuthDialog types 5 and 23).
 */
public class GoogleAuth {
	/** The provider's app id; blank in the first commit, as the other app ids are. */
	public static String APP_ID = "YOUR_GOOGLE_APP_ID";

	/** The page of the provider where the user signs in and allows the app (OAuthDialog loads it). */
	public static String getAuthorizeUrl() {
		return "https://accounts.google.com/o/oauth2/auth?client_id=" + APP_ID + "&response_type=code&scope=openid%20email&redirect_uri=https://www.teamspace.example/oauth2callback";
	}
}
