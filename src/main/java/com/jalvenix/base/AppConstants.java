package com.jalvenix.base;

/**
 * Constants shared by the screens: extras' keys, request codes, folders and refresh flags.
 */
public class AppConstants {

	// ---- core ----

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

	// ---- start, sign-in, home host ----

	/** Tags of the main host's tabs (SmartCoverTabActivity), in tab order. */
	public static final String TODAY_TAB_KEY = "SmartCoverActivity";
	public static final String MSG_TAB_KEY = "GroupListActivity";
	public static final String APP_TAB_KEY = "SmartAppNewActivity";
	public static final String TONGSHI_TAB_KEY = "OrganizationActivity";
	public static final String MINE_TAB_KEY = "HomeMoreActivity";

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

	// ---- today, apps, search, feeds, settings ----
	/** The help pages (placeholder host). */
	public static final String HELP_PAGE_URL = "https://web.app.example/mobile/help";

	/** The referral programme's terms. */
	public static final String TUIGUANG_PROTOCOL_URL = "https://web.app.example/mobile/tuiguang/protocol";

	/** The page where a company asks for an app made for it (Apps tab, "定制新应用"). */
	public static final String CUSTOM_APP_PAGE = "https://web.app.example/mobile/customApp";
	/** The form for asking for a custom app (older app grid). */
	public static final String FEEDBACK_FORM_URL = "https://web.app.example/mobile/feedback";

	/** The built-in icon of an app by its name (an app without its own icon_url). */
	public static int getAppIconRes(String name) {
		if (name == null) {
			return com.gardatra.groups.R.drawable.ic_default_web_app;
		}
		if (name.equals("任务")) {
			return com.gardatra.groups.R.drawable.ic_task;
		} else if (name.equals("文件")) {
			return com.gardatra.groups.R.drawable.ic_folder;
		} else if (name.equals("同事")) {
			return com.gardatra.groups.R.drawable.ic_colleague;
		} else if (name.equals("项目")) {
			return com.gardatra.groups.R.drawable.ic_project_blue;
		} else if (name.equals("客户")) {
			return com.gardatra.groups.R.drawable.ic_customer_blue;
		} else if (name.equals("申请")) {
			return com.gardatra.groups.R.drawable.ic_apply_nol;
		} else if (name.equals("邮箱")) {
			return com.gardatra.groups.R.drawable.ic_email;
		} else if (name.equals("公告")) {
			return com.gardatra.groups.R.drawable.smart_cover_create_announcement;
		} else if (name.equals("考勤")) {
			return com.gardatra.groups.R.drawable.smart_cover_create_checkin;
		} else if (name.equals("工作记录")) {
			return com.gardatra.groups.R.drawable.smart_cover_notes;
		} else if (name.equals("销售机会")) {
			return com.gardatra.groups.R.drawable.smart_cover_create_sale;
		}
		return com.gardatra.groups.R.drawable.ic_default_web_app;
	}

	public static int getDefaultIconRes(String name) {
		return getAppIconRes(name);
	}

	// ---- tasks ----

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

	// ---- projects, plans ----

	/** Requests and results of the project screens (create, edit). */
	public static final int REQUEST_PROJECT_CREATE = 1601;
	public static final int REQUEST_PROJECT_EDIT = 1602;
	public static final int RESULT_PROJECT_EDIT = 1603;

	// ---- crm ----

	/** The home screen reloads its lists at its next check (set after task members changed). */
	public static boolean forceHomeRefresh = false;

	// ---- approvals ----

	/**
	 * Where the last task created from the related-item chooser (ApplicationChooseRelatedActivity)
	 * was placed: its group, project and customer.
	 */
	public static String lastCreateTaskGroupId = "";
	public static String lastCreateTaskProjectId = "";
	public static String lastCreateTaskCustomerId = "";

	// ---- table apps ----

	// ---- chat ----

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

	// ---- files ----

	/** Kinds of folder (VisitFileGroupContent.folder_special). */
	public static final String FOLDER_TYPE_VALUE = "folder";
	public static final String GROUP_TYPE_VALUE = "group";
	public static final String TEMP_TYPE_VALUE = "temp";
	public static final String PROJECT_TYPE_VALUE = "project";
	public static final String PRIVATE_TYPE_VALUE = "private";
	/** The upload destination "only me" (SELECTED_FOLDER_TYPE_KEY). */
	public static final String PRIVATE_VALUE = PRIVATE_TYPE_VALUE;
	/** Ids of the folders the app adds itself. */
	public static final String PROJECT_FOLDER_ID_KEY = "project_folder";
	public static final String DISCUSS_GROUP_FOLDER_ID_KEY = "discuss_group_folder";
	public static final String ONLY_ME_FOLDER_ID_KEY = "only_me_folder";

	/** UserFileActivity: the folder list (default), or the projects of the project entry. */
	public static final String ENTRY_MODE_KEY = "ENTRY_MODE_KEY";
	public static final int ENTRY_MODE_DEFAULT = 0;
	public static final int ENTRY_MODE_OPEN_FOLDER = 1;
	public static final String OPEN_FOLDER_PROJECT_KEY = "OPEN_FOLDER_PROJECT_KEY";
	public static final String SOURCE_FROM_KEY = "SOURCE_FROM_KEY";
	public static final String SOURCE_EXTRA_KEY = "SOURCE_EXTRA_KEY";

	/** The folder chooser: what it is chosen for, and its answer. */
	public static final String UPLOAD_ACTION_TYPE = "upload";
	public static final String MOVE_FOLDER_ACTION = "move_folder";
	public static final String FOLDER_ACTION_KEY = "FOLDER_ACTION_KEY";
	public static final String FOLDER_FILE_ID_KEY = "FOLDER_FILE_ID_KEY";
	public static final String SELECTED_FOLDER_TYPE_KEY = "SELECTED_FOLDER_TYPE_KEY";
	public static final String SELECTED_FOLDER_ID_KEY = "SELECTED_FOLDER_ID_KEY";
	public static final String EDIT_FOLDER_KEY = "EDIT_FOLDER_KEY";
	public static final int REQUEST_SELECT_FOLDER = 71;
	public static final int REQUEST_REFRESH_FOLDERS = 72;
	/** A file screen changed the files (a move): the file lists reload. */
	public static final int REQUEST_CODE_FILE = 73;
	public static final int REQUEST_REFRESH_FILE_LIST = REQUEST_CODE_FILE;
	public static final int REQUEST_CODE_REFRESH_FILE_LIST = REQUEST_CODE_FILE;
	public static final int REQUEST_CODE_FILE_LIST = REQUEST_CODE_FILE;

	/** The server's error codes for a folder: it still holds files; the user may not change it. */
	public static final String FOLDER_DELETE_ERROR_MSG = "71001";
	public static final String NO_AUTH_MSG = "71002";

	/** The icon of a file by the extension of its address. */
	public static int getFileIconRes(String url) {
		String name = url == null ? "" : url.toLowerCase();
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		if (name.endsWith(".doc") || name.endsWith(".docx")) {
			return com.gardatra.groups.R.drawable.file_icon_doc;
		} else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
			return com.gardatra.groups.R.drawable.file_icon_xls;
		} else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
			return com.gardatra.groups.R.drawable.file_icon_ppt;
		} else if (name.endsWith(".pdf")) {
			return com.gardatra.groups.R.drawable.file_icon_pdf;
		} else if (name.endsWith(".txt")) {
			return com.gardatra.groups.R.drawable.file_icon_txt;
		} else if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z")) {
			return com.gardatra.groups.R.drawable.file_icon_zip;
		} else if (UiUtils.isImageFile(name)) {
			return com.gardatra.groups.R.drawable.file_icon_pic;
		}
		return com.gardatra.groups.R.drawable.file_icon_other;
	}

	public static int getFileIcon(String url) {
		return getFileIconRes(url);
	}

	// ---- colleagues ----

	/**
	 * A preset status a member can post (UpdateUserStatusActivity): its name, the action posted
	 * ("34-checkin" opens the check-in page instead; a preset without its own code is posted as
	 * "25-other" with its name) and its icons in the header and in the search list.
	 */
	public static class StatusItem {
		public final String name;
		public final String action;
		public final int headerIconRes;
		public final int listIconRes;

		StatusItem(String name, String action, int iconRes) {
			this.name = name;
			this.action = action;
			this.headerIconRes = iconRes;
			this.listIconRes = iconRes;
		}
	}

	private static final StatusItem[] STATUS_ITEMS = {
		new StatusItem("开会", "25-other", com.gardatra.groups.R.drawable.status_meeting),
		new StatusItem("思考", "25-other", com.gardatra.groups.R.drawable.status_thinking),
		new StatusItem("休息", "16-free", com.gardatra.groups.R.drawable.status_rest),
		new StatusItem("签到", "34-checkin", com.gardatra.groups.R.drawable.status_checkin),
		new StatusItem("学习", "25-other", com.gardatra.groups.R.drawable.status_study),
		new StatusItem("拜访客户", "25-other", com.gardatra.groups.R.drawable.status_visit),
		new StatusItem("路上", "25-other", com.gardatra.groups.R.drawable.status_road),
		new StatusItem("抽烟", "22-smoking", com.gardatra.groups.R.drawable.status_smoking),
	};

	/** The preset status of this name; null for another name. */
	public static StatusItem findStatus(String name) {
		for (StatusItem item : STATUS_ITEMS) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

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

	// ---- check-in ----

	// ---- logs, appraisals ----

	// ---- mail ----
}
