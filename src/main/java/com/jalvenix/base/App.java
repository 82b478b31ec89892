package com.jalvenix.base;

/**
 * State the app's screens share while it runs: whether the Today board must reload when it comes
 * back, and the target (group, project, customer) that the next quick-created task goes to.
 */
public class App {
	/** Set when data changed elsewhere, so the Today board reloads on its next resume. */
	public static boolean needReload = false;
	public static String taskGroupId = "";
	public static String taskProjectId = "";
	public static String taskCustomerId = "";
}
