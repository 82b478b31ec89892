package com.jalvenix.content;

/**
 * Reply of a third-party login or binding and of a password change: the user's profile (with new
 * token and jwt). A third-party login of an account that has no user yet answers a profile with
 * an empty id that holds the provider's uid and nickname.
 */
public class UserLoginContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private UserProfile data = null;

	public UserProfile getData() {
		return data;
	}

	public void setData(UserProfile data) {
		this.data = data;
	}
}
