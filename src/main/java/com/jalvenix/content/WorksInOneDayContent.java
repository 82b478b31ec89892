package com.jalvenix.content;

import java.io.Serializable;

/**
 * One member's work running now on the work board: the task worked on (task_id, content), when it
 * started (start as shown, start_time in seconds), how long it is planned for (duration, minutes),
 * where it was started from (from: "WEB", "PC" or a phone), whether the viewer may see it
 * (can_view "true"/"false") and the viewer's vote on it (vote_click_type).
 */
public class WorksInOneDayContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String task_id = "";
	private String user_id = "";
	private String content = "";
	private String start = "";
	private String start_time = "0";
	private int duration;
	private String from = "";
	private String can_view = "true";
	private String vote_click_type = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getCan_view() {
		return can_view;
	}

	public void setCan_view(String can_view) {
		this.can_view = can_view;
	}

	public String getVote_click_type() {
		return vote_click_type;
	}

	public void setVote_click_type(String vote_click_type) {
		this.vote_click_type = vote_click_type;
	}

	/**
	 * Moves start_time onto this device's clock: serverTime (seconds) is the server's clock when the
	 * board was read, so the difference to the local clock is added to the start.
	 */
	public void refreshStartTime(String serverTime) {
		long server = parse(serverTime);
		if (server > 0) {
			long offset = System.currentTimeMillis() / 1000 - server;
			start_time = String.valueOf(parse(start_time) + offset);
		}
	}

	private long elapsedSeconds() {
		return Math.max(0, System.currentTimeMillis() / 1000 - parse(start_time));
	}

	/** How much of the planned time has passed, 0–100. */
	public float getPercent() {
		if (duration <= 0) {
			return 0;
		}
		return Math.min(100f, elapsedSeconds() * 100f / (duration * 60f));
	}

	/** Minutes left of the planned time. */
	public int getLastMinute() {
		return (int) Math.max(0, duration - elapsedSeconds() / 60);
	}

	/** True once the planned time is over. */
	public boolean isExpire() {
		return duration > 0 && elapsedSeconds() >= duration * 60L;
	}

	private static long parse(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
