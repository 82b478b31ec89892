package com.jalvenix.auth;

/**
 * QQ sign-in in a web page: the redirect carries the access token (OAuthDialog types 3 and 24).
 */
public class QqAuth {
	/** The provider's app id; blank in the first commit, as the other app ids are. */
	public static String APP_ID = "YOUR_QQ_APP_ID";

	/** The page of the provider where the user signs in and allows the app (OAuthDialog loads it). */
	public static String getAuthorizeUrl() {
		return "https://graph.qq.com/oauth2.0/authorize?client_id=" + APP_ID + "&response_type=token&scope=all&redirect_uri=https://api.redirect-host.example/?";
	}
}
