package com.jalvenix.content;

/**
 * A reply whose data is one value: a file's fresh download id, or a count.
 */
public class RefreshFileIdResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String data = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
