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

	// ---- today, apps, search, feeds, settings (issue 4) ----

	// ---- tasks (issue 5) ----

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
