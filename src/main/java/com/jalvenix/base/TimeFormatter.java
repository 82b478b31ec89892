package com.jalvenix.base;

/**
 * Texts of spans of time.
 */
public class TimeFormatter {

	/** ms as "H:MM:SS" (the time since the current work started); a negative span counts as 0. */
	public static String formatDuration(long ms) {
		long seconds = Math.max(0, ms) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
