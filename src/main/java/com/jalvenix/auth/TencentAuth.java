package com.jalvenix.auth;

import com.jalvenix.base.AppConfigs;
import com.jalvenix.content.TencentTokenContent;
import com.jalvenix.net.ApiClient;

/**
 * Tencent Weibo sign-in (OAuth 1): the redirect carries a verifier that the server exchanges for the token pair (OAuthDialog types 1 and 21).
 */
public class TencentAuth {
	/** The provider's app id; blank in the first commit, as the other app ids are. */
	public static String APP_ID = "YOUR_TENCENT_APP_ID";

	/** The page of the provider where the user signs in and allows the app (OAuthDialog loads it). */
	public static String getAuthorizeUrl() {
		return "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=" + APP_ID + "&response_type=token&redirect_uri=https://www.redirect-host.example/";
	}

	/**
	 * Exchanges the verifier of the redirect for the token pair and keeps it in
	 * AppConfigs.oauthParams (oauth_token, oauth_token_secret); false when the exchange failed.
	 */
	public static boolean requestAccessToken(String verifier) {
		TencentTokenContent reply = ApiClient.getTencentAccessToken(verifier);
		if (reply == null || !reply.isSuccess()) {
			return false;
		}
		AppConfigs.oauthParams.put("oauth_token", reply.getOauth_token());
		AppConfigs.oauthParams.put("oauth_token_secret", reply.getOauth_token_secret());
		return true;
	}
}
