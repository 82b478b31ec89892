package com.jalvenix.content;

/**
 * Tencent Weibo's OAuth 1 token pair, as the exchange of a verifier answers it.
 */
public class TencentTokenContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String oauth_token = "";
	private String oauth_token_secret = "";

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}
}
