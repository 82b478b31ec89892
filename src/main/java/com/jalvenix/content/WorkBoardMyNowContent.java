package com.jalvenix.content;

/**
 * The reply to starting work on a task (the work board's "start"): data is the user's work running
 * now, server_time the server's clock then (seconds), to align its start time with.
 */
public class WorkBoardMyNowContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private WorksInOneDayContent data = null;
	private String server_time = "";

	public WorksInOneDayContent getData() {
		return data;
	}

	public void setData(WorksInOneDayContent data) {
		this.data = data;
	}

	public String getServer_time() {
		return server_time;
	}

	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}
}
