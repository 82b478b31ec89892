package com.jalvenix.content;

/**
 * Count of work records not yet seen, and the time of the newest one seen.
 */
public class AllWorkRecordCountContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String data = "";
	private String time = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
