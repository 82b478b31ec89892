package com.jalvenix.auth;

/**
 * Baidu sign-in: the redirect carries the access token after expires_in (OAuthDialog types 7 and 26).
 */
public class BaiduAuth {
	/** The provider's app id; blank in the first commit, as the other app ids are. */
	public static String APP_ID = "YOUR_BAIDU_APP_ID";

	/** The page of the provider where the user signs in and allows the app (OAuthDialog loads it). */
	public static String getAuthorizeUrl() {
		return "https://openapi.baidu.com/oauth/2.0/authorize?client_id=" + APP_ID + "&response_type=token&redirect_uri=https://www.redirect-host.example/";
	}
}
