package com.jalvenix.content;

/**
 * A provider's answer to the exchange of an OAuth code (Google, Sina): the access token, and the
 * id token (Google) or the uid (Sina) that names the user.
 */
public class GoogleAccessTokenContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String access_token = "";
	private String id_token = "";
	private String uid = "";

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getId_token() {
		return id_token;
	}

	public void setId_token(String id_token) {
		this.id_token = id_token;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
