package com.jalvenix.content;

/**
 * Reply of getTuiGuangLink: data is the user's promotion link.
 */
public class TuiGuangContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String data = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
