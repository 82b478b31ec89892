package com.jalvenix.base;

/**
 * Constants shared by the screens: extras' keys, request codes, folders and refresh flags.
 */
public class AppConstants {

	// ---- core (issue 2) ----

	/** The app's folders under its files directory; each name ends with "/". */
	public static final String ROOT_DIR = rootDir();
	public static final String XML_DIR = ROOT_DIR + "xml/";
	public static final String AUDIO_DIR = ROOT_DIR + "audio/";
	public static final String IMAGE_DIR = ROOT_DIR + "image/";
	public static final String PHOTO_DIR = IMAGE_DIR;
	public static final String FILE_DIR = ROOT_DIR + "file/";

	private static String rootDir() {
		android.content.Context context = ContextHolder.getInstance().getContext();
		java.io.File base = context != null ? context.getFilesDir()
				: new java.io.File(System.getProperty("java.io.tmpdir"), "groups");
		return base.getAbsolutePath() + "/";
	}

	/** Makes the app's folders that are missing. */
	public static void createAppDirectories() {
		UiUtils.ensureDirectory(XML_DIR);
		UiUtils.ensureDirectory(AUDIO_DIR);
		UiUtils.ensureDirectory(IMAGE_DIR);
		UiUtils.ensureDirectory(FILE_DIR);
	}

	// ---- start, sign-in, home host (issue 3) ----

	/** A look of the app (UserSession's theme name): the background of its rows. */
	public static class ThemeStyle {
		public final String name;
		public final int backgroundRes;

		public ThemeStyle(String name, int backgroundRes) {
			this.name = name;
			this.backgroundRes = backgroundRes;
		}
	}

	/** The style of theme name: "星空" is the starry one; any other name is the default, light one. */
	public static ThemeStyle getThemeStyle(String name) {
		if ("星空".equals(name)) {
			return new ThemeStyle(name, com.gardatra.groups.R.drawable.start_theme_starry);
		}
		return new ThemeStyle("", com.gardatra.groups.R.drawable.start_theme_default);
	}

	// ---- today, apps, search, feeds, settings (issue 4) ----

	// ---- tasks (issue 5) ----

	/** A task's status once it is done. */
	public static final String PRIORITY_COMPLETE_KEY = "5-complete";
	/** Set when tasks changed elsewhere: the task screens reload their lists on resume. */
	public static boolean sNeedSyncTasks = false;
	public static boolean needRefreshJobs = false;
	/** Set when a task was saved offline, to be sent when the network is back. */
	public static boolean sOfflineJobAdded = false;
	/** Where the last task was created: its group, project and customer. */
	public static String sCreatedGroupId = "";
	public static String sCreatedProjectId = "";
	public static String sCreatedCustomerId = "";

	// ---- projects, plans (issue 6) ----

	// ---- crm (issue 7) ----

	// ---- approvals (issue 8) ----

	// ---- table apps (issue 9) ----

	// ---- chat (issue 10) ----

	// ---- files (issue 11) ----

	// ---- colleagues (issue 12) ----

	// ---- check-in (issue 13) ----

	// ---- logs, appraisals (issue 14) ----

	// ---- mail (issue 15) ----
}
