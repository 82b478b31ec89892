package com.jalvenix.base;

import android.app.Activity;

/**
 * The running pomodoro (a 25-minute timer on one task) while its full-screen timer
 * (TomatoTimerActivity) is closed: which task it runs on, since when, and whether its small
 * floating form is shown.
 */
public class PomodoroManager {
	private static PomodoroManager instance = null;

	private String groupId = "";
	private String projectId = "";
	private String taskId = "";
	private String content = "";
	private long startTime = 0;
	private boolean showing = false;

	public static synchronized PomodoroManager getInstance() {
		if (instance == null) {
			instance = new PomodoroManager();
		}
		return instance;
	}

	/** The timer was swiped away before its end: it keeps running in its floating form. */
	public void showTomato(String groupId, String projectId, String taskId, String content, long startTime) {
		this.groupId = groupId == null ? "" : groupId;
		this.projectId = projectId == null ? "" : projectId;
		this.taskId = taskId == null ? "" : taskId;
		this.content = content == null ? "" : content;
		this.startTime = startTime;
		showing = true;
	}

	/** The full-screen timer is shown again. */
	public void hideTomato() {
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	/** The task of the pomodoro running now, "" when none runs. */
	public String getCurrentTaskId() {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		if (user == null || user.getTomato_task() == null) {
			return "";
		}
		return user.getTomato_task().getId();
	}

	/** Opens the full-screen timer of the running pomodoro. */
	public void openPomodoro(Activity activity) {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		if (user != null && user.getTomato_task() != null) {
			com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent task = user.getTomato_task();
			ActivityNavigator.openTaskTimer(activity, task.getFrom_group_id(), task.getProject_id(), task.getId(),
					task.getContent(), UiUtils.parseTimeMillis(task.getClock_start(), startTime));
		}
	}

	/**
	 * Posting any status but a task ("01-do_task") ends the running pomodoro on the server: its
	 * task is the status still pending here until the app drops it too (UiUtils.applyStatus).
	 */
	public boolean hasPendingStatus() {
		return getPendingStatus() != null;
	}

	public com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent getPendingStatus() {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		return user == null ? null : user.getTomato_task();
	}

	/** The floating pomodoro goes away. */
	public void clearPendingStatus() {
		showing = false;
		taskId = "";
		startTime = 0;
	}
}
