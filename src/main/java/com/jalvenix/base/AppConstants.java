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

	/** The votes on a chat message (ChatOperateDialog, DataService.voteMessage). */
	public static final String MSG_VOTE_UP_KEY = "up";
	public static final String MSG_VOTE_DOWN_KEY = "down";
	public static final String MSG_VOTE_MIDDLE_KEY = "middle";

	/** When each chat (by id) was last checked against the server, in milliseconds. */
	public static final java.util.HashMap<String, Long> LONG_VALUE_MAP = new java.util.HashMap<String, Long>();

	/** The sticker faces of the chat's second face tab: address of each, as messages carry it. */
	private static final String FACE_URL_PREFIX = "face://";
	private static final int[] FACE_IDS = {
		com.gardatra.groups.R.drawable.face_reliable, com.gardatra.groups.R.drawable.face_ok,
		com.gardatra.groups.R.drawable.face_thumb_up, com.gardatra.groups.R.drawable.face_pity,
		com.gardatra.groups.R.drawable.face_hehe, com.gardatra.groups.R.drawable.face_fighting,
		com.gardatra.groups.R.drawable.face_what, com.gardatra.groups.R.drawable.face_interesting,
		com.gardatra.groups.R.drawable.face_money_money, com.gardatra.groups.R.drawable.face_forget_it,
		com.gardatra.groups.R.drawable.face_have_meeting, com.gardatra.groups.R.drawable.face_important,
		com.gardatra.groups.R.drawable.face_angry, com.gardatra.groups.R.drawable.face_dizzy,
		com.gardatra.groups.R.drawable.face_noword, com.gardatra.groups.R.drawable.face_exhausted,
		com.gardatra.groups.R.drawable.face_sleepy, com.gardatra.groups.R.drawable.face_let_me
	};

	/** The address a sticker message carries for the face drawable resId. */
	public static String getFaceUrl(int resId) {
		for (int i = 0; i < FACE_IDS.length; i++) {
			if (FACE_IDS[i] == resId) {
				return FACE_URL_PREFIX + i;
			}
		}
		return "";
	}

	/** The face drawable of a sticker address, or null when it is not one of the faces. */
	public static Integer getFaceIdByUrl(String url) {
		if (url == null || !url.startsWith(FACE_URL_PREFIX)) {
			return null;
		}
		try {
			int index = Integer.parseInt(url.substring(FACE_URL_PREFIX.length()));
			return index >= 0 && index < FACE_IDS.length ? FACE_IDS[index] : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- files (issue 11) ----

	// ---- colleagues (issue 12) ----

	/** Member-list tab parameters (GroupMemberManageFragment.setupData): the department shown. */
	public static final String TONGSHI_GROUP_ID_KEY = "TONGSHI_GROUP_ID_KEY";
	public static final String TONGSHI_GROUP_INFO_KEY = "TONGSHI_GROUP_INFO_KEY";
	/** The members to list (ArrayList of GroupUser). */
	public static final String TONGSHI_MEMBER_KEY = "TONGSHI_MEMBER_KEY";
	/** Whether the list shows the manager actions (set/remove manager, remove member). */
	public static final String IS_SHOW_MANAGER_FLAG_KEY = "IS_SHOW_MANAGER_FLAG_KEY";
	/** Whether the organization is the CRM sales team's. */
	public static final String IS_SHOW_CRM_FLAG_KEY = "IS_SHOW_CRM_FLAG_KEY";
	/** Whether the department tree shows the project rows. */
	public static final String IS_SHOW_PROJECT_FLAG_KEY = "IS_SHOW_PROJECT_FLAG_KEY";

	/** Refresh flags raised when a job's owners, followers or group were changed elsewhere. */
	public static boolean jobDataChanged = false;
	public static boolean sNeedRefreshJobs = false;
	public static boolean sFlagNz = false;

	// ---- check-in (issue 13) ----

	// ---- logs, appraisals (issue 14) ----

	// ---- mail (issue 15) ----
}
