package com.jalvenix.content;

/**
 * The reply to a punch: the punch as the server stored it, with the rank and streak.
 */
public class CheckinContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private CheckinListContent.CheckinItemContent data = null;

	public CheckinListContent.CheckinItemContent getData() {
		return data;
	}

	public void setData(CheckinListContent.CheckinItemContent data) {
		this.data = data;
	}
}
