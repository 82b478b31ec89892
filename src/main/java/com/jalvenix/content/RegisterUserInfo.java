package com.jalvenix.content;

/**
 * Reply of register and of a login: the user's profile with the companies they belong to, and
 * is_verify "0" while the account's mail is unverified (check_hint then says where the mail went).
 */
public class RegisterUserInfo extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String is_verify = "";
	private String check_hint = "";
	private UserProfile data = null;

	public String getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(String is_verify) {
		this.is_verify = is_verify;
	}

	public String getCheck_hint() {
		return check_hint;
	}

	public void setCheck_hint(String check_hint) {
		this.check_hint = check_hint;
	}

	public UserProfile getData() {
		return data;
	}

	public void setData(UserProfile data) {
		this.data = data;
	}
}
