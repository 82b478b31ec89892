package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The app's router: each method opens the screen that its name, arguments and extras imply.
 */
public class ActivityNavigator {

	// ---- core ----

	// ---- start, sign-in, home host ----

	/** An intent for a screen of this app by class name. */
	private static Intent screen(Context context, String className) {
		return new Intent().setClassName(context, className);
	}

	/** The sign-in screen. */
	public static void openLogin(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.LoginActivity"));
	}

	/** The sign-in screen with the account filled in (InitActivity's relogin extra). */
	public static void openLoginWithAccount(Context context, String loginName, String nickName) {
		if (loginName != null) {
			AppConfigs.setLastAccount(loginName);
		}
		openLogin(context);
	}

	/** The sign-in screen as the only screen left (leaving the demo). */
	public static void toLogin(Context context) {
		Intent intent = screen(context, "com.jalvenix.activity.LoginActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/** Back to the sign-in screen on leaving the app's screens (AppExit). */
	public static void returnToLogin(Activity activity) {
		toLogin(activity);
	}

	/** Signs out on the server and on the device, then shows the sign-in screen. */
	public static void logout(final Activity activity) {
		final com.jalvenix.content.UserProfile profile = UserSession.getCurrentUser();
		if (profile != null) {
			new com.jalvenix.request.LogoutRequest(profile.getId(), profile.getToken(), UserSession.getClientId()).send();
		}
		UserSession.setCurrentUser(null, false);
		UserSession.clearSession(activity);
		toLogin(activity);
	}

	/** Plays the closing transition of a screen that finishes. */
	public static void onActivityFinish(Activity activity) {
		activity.overridePendingTransition(com.gardatra.groups.R.anim.slide_left_in, com.gardatra.groups.R.anim.slide_right_out);
	}

	/** The trial: a test user in a demo company. */
	public static void openTrial(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.TrialActivity"));
	}

	/** Registration, first step (account and password). */
	public static void openRegister(Context context, boolean fromTrial, boolean fromThirdParty) {
		context.startActivity(screen(context, "com.jalvenix.activity.RegisterActivity"));
	}

	public static void openRegisterPage(Context context, boolean fromTrial, boolean fromThirdParty) {
		openRegister(context, fromTrial, fromThirdParty);
	}

	/** The demo user's registration (RegisterFromTestAccountActivity). */
	public static void toRegisterFromTestAccount(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.RegisterFromTestAccountActivity"));
	}

	/** The screen of an account whose mail is not verified yet: retry, resend the mail, sign out. */
	public static void openVerifyPage(Context context, String nickname, String account, String password, String hint,
			String avatar) {
		Intent intent = screen(context, "com.jalvenix.activity.EmailUnverifyActivity");
		intent.putExtra("REGISTER_PERSON_NICKNAME", nickname);
		intent.putExtra("REGISTER_PHONE_IDENTIFY", account);
		intent.putExtra("REGISTER_PERSON_PASSWORD", password);
		intent.putExtra("INTENT_INVITE_HINT_KEY", hint);
		intent.putExtra("REGISTER_PERSON_AVATAR", avatar);
		context.startActivity(intent);
	}

	public static void startRegisterVerify(Context context, String nickname, String account, String password,
			String hint, String avatar) {
		openVerifyPage(context, nickname, account, password, hint, avatar);
	}

	/** A new user's first sign-in: set an own password, then choose the company. */
	public static void openNewUserSetup(Context context, String oldPassword,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies) {
		Intent intent = screen(context, "com.jalvenix.activity.FirstChangePasswordActivity");
		intent.putExtra("INTENT_OLD_PASSWORD_KEY", oldPassword);
		intent.putParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", companies);
		context.startActivity(intent);
	}

	/**
	 * The user's companies, to enter one or create one; companies null: read from the server.
	 * fromLogin: shown on the way in (sign-in, registration); newUser: after a registration.
	 */
	public static void openCompanySetup(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		Intent intent = screen(context, "com.jalvenix.activity.CompanyListActivity");
		intent.putParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", companies);
		context.startActivity(intent);
	}

	public static void openMainPage(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	public static void enterCompany(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	public static void startOrganizationList(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	public static void openChooseOrganization(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	public static void openSwitchCompany(Context context,
			java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies, boolean fromLogin,
			boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	/** Creates a company. */
	public static void openCreateCompany(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.CreateCompanyActivity"));
	}

	/** The conversations: the main host on its Messages tab (the widget's chat button). */
	public static void openChat(Context context, boolean newTask) {
		Intent intent = screen(context, "com.jalvenix.activity.SmartCoverTabActivity");
		intent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The system's crop of the picture at uri to a square; the crop is saved to the temp file
	 * tmpUpload.jpg (UiUtils.getTempPath), where the caller reads it on requestCode's result.
	 */
	public static void startPhotoZoom(Activity activity, android.net.Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				android.net.Uri.fromFile(new java.io.File(UiUtils.getTempPath("tmpUpload.jpg"))));
		activity.startActivityForResult(intent, requestCode);
	}

	/** The album for the avatar (request 11, answered with "key_photos"); single: one picture. */
	public static void startPhotoPicker(Activity activity, boolean single) {
		toPhotoPicker(activity, single);
	}

	/** The settings of the Me tab. */
	public static void openSettings(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SettingsActivity"));
	}

	public static void openAbout(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.AboutActivity"));
	}

	/** The company's settings that its managers change (the message setting). */
	public static void openCompanyAdmin(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SettingMessageActivity"));
	}

	/** The order of the "+" shortcuts. */
	public static void openCustomize(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SmartCoverButtonSettingActivity"));
	}

	/** The hours without notices. */
	public static void openUseHabit(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SoundSettingActivity"));
	}

	/** The sounds and vibration of reminders. */
	public static void openRemind(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.NotificationSoundSettingActivity"));
	}

	/** The password change. */
	public static void openSafetyPrivacy(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.ChangePasswordActivity"));
	}

	/** The user's own profile (SettingUserDetailActivity); onlyChangeInfo: no department or removal actions. */
	public static void openProfile(Activity activity, boolean onlyChangeInfo) {
		openUserDetail(activity, com.jalvenix.service.DataService.getInstance().getUser(UserSession.getUserId()), null,
				onlyChangeInfo);
	}

	/** The referral: the user's link to share, and what it earned. */
	public static void openRecommend(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.TuiGuangShareActivity"));
	}

	public static void openRecommendLink(Context context) {
		openRecommend(context);
	}

	/** The signed-in user's own page. */
	public static void openUserInfo(Activity activity) {
		openUserInfo(activity, com.jalvenix.service.DataService.getInstance().getUser(UserSession.getUserId()));
	}

	/** The main host with its five tabs, in the company the user entered. */
	public static void openMain(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SmartCoverTabActivity"));
	}

	/** The launch screen again, which takes the signed-in user where the account stands now. */
	public static void startHome(Context context) {
		Intent intent = screen(context, "com.gardatra.groups.InitActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/** The notice that the account was signed in on another device. */
	public static void startRelogin(Context context, String device, String time) {
		Intent intent = screen(context, "com.jalvenix.activity.ReloginActivity");
		intent.putExtra("INTENT_DEVICE_NAME_KEY", device);
		intent.putExtra("INTENT_ONKICK_TIME_KEY", time);
		context.startActivity(intent);
	}

	// ---- today, apps, search, feeds, settings ----

	/** The projects home (HomeProjectActivity): the task counters and the projects, favourites first. */
	public static void openProjects(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.HomeProjectActivity"));
	}

	/** The chat with customer service. */
	public static void openCustomerService(Activity activity) {
		contactCustomerService(activity);
	}

	/** The beginner's tutorial: the three intro pages (SplashGifActivity). */
	public static void openTutorial(Context context, boolean fromRegister) {
		context.startActivity(screen(context, "com.jalvenix.activity.SplashGifActivity"));
	}

	/** The share screen: the user's link to pass on (TuiGuangShareActivity fetches it when none is kept). */
	public static void openShare(Context context) {
		openRecommend(context);
	}

	/** All of the company's apps, its custom ones among them (the Apps page, SmartAppNewActivity). */
	public static void openMoreCustomApps(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SmartAppNewActivity"));
	}

	/** The user's work plans (WorkPlanListActivity). */
	public static void openWorkPlan(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.WorkPlanListActivity"));
	}

	/**
	 * The files of the folder folderId shown to a customer on a visit (VisitDemonstrationActivity).
	 * context is the demonstration running now, or null: then the app's context opens it.
	 */
	public static void openVisitDemonstration(Context context, String folderId) {
		Context from = context != null ? context : ContextHolder.getInstance().getContext();
		Intent intent = screen(from, "com.jalvenix.activity.VisitDemonstrationActivity");
		intent.putExtra("INTENT_FOLDER_ID_KEY", folderId);
		if (!(from instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}

	/** A web page of the app (WebAppActivity shows the intent's data); title names it. */
	public static void openWebPage(Context context, String url, String title) {
		Intent intent = screen(context, "com.jalvenix.activity.WebAppActivity");
		intent.setData(android.net.Uri.parse(url == null ? "" : url));
		intent.putExtra(Intent.EXTRA_TITLE, title);
		context.startActivity(intent);
	}

	/** A web app's page of the company (type "7": its list page at url, appId its id). */
	public static void openCreateAppPage(Context context, String url, String title, String type, String appId, boolean fromHome) {
		openWebPage(context, url, title);
	}

	/** The help pages. */
	public static void openHelp(Context context, boolean fromRegister) {
		openWebPage(context, AppConstants.HELP_PAGE_URL, "");
	}

	/** The chat with customer service (its ids are left blank in this build, as on the older More tab). */
	public static void contactCustomerService(Activity activity) {
		openChat(activity, "", "", "", null);
	}

	/** "Send message" of the "+" shortcuts: the conversations, where a row opens its chat. */
	public static void openSendMessage(Context context, boolean newTask) {
		Intent intent = screen(context, "com.jalvenix.activity.GroupListActivity");
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** "New task" of the "+" shortcuts: the create-task screen for the last target, with times. */
	public static void openNewTask(Activity activity, String groupId, String projectId, String customerId, String start, String end, boolean fromHome) {
		openCreateJob(activity, groupId, projectId, customerId, start, end, fromHome);
	}

	/** A new sales opportunity for customerId ("" to pick the customer). */
	public static void openNewOpportunity(Activity activity, String customerId) {
		openSalesOpportunityCreate(activity, customerId);
	}

	/** The Today board's empty task list: create a task (type is the board's task list, 2 today). */
	public static void openTaskCreate(Activity activity, int type) {
		openCreateJob(activity, "", "", true);
	}

	/** "More apps": the full app grid with its folders (SmartCoverAppActivity). */
	public static void openMoreApps(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.SmartCoverAppActivity"));
	}

	/**
	 * A new record of the custom (table) app appId (type "3"), filled from app when given; reload
	 * lets the form fetch the app configuration when it isn't cached yet.
	 */
	public static void openAppCreate(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent app, boolean reload) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateExcelActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", app);
		intent.putExtra("INTENT_CREATE_FROM_NOTICE", reload);
		activity.startActivity(intent);
	}

	public static void openAppModule(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent app, boolean reload) {
		openAppCreate(activity, appId, app, reload);
	}

	/** The records table of the app template appId (type "6"). */
	public static void openAppTemplate(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent app) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.ExcelTableActivity").putExtra("INTENT_EXCEL_APP_ID", appId));
	}

	public static void openExcelModule(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent app) {
		openAppTemplate(activity, appId, app);
	}

	/** The Today board's left button: the user's menu, i.e. the main host on its Me tab. */
	public static void openLeftMenu(Context context, String from) {
		Intent intent = screen(context, "com.jalvenix.activity.SmartCoverTabActivity");
		intent.putExtra("INTENT_CHOSE_TAB_KEY", 4);
		context.startActivity(intent);
	}

	/** The referral programme's terms (url "": the programme's own page), shown by the browser. */
	public static void openTuiGuangProtocol(Context context, String url, boolean fromRegister) {
		String page = url == null || url.equals("") ? AppConstants.TUIGUANG_PROTOCOL_URL : url;
		context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page)));
	}

	/** The share-your-link screen (TuiGuangShareActivity). */
	public static void openPromotionShare(Context context) {
		context.startActivity(new Intent(context, com.jalvenix.activity.TuiGuangShareActivity.class));
	}

	public static void openReferralLink(Context context) {
		openPromotionShare(context);
	}

	/** The company's announcements (AnnouncementListActivity). */
	public static void openAnnouncements(Context context) {
		context.startActivity(new Intent(context, com.jalvenix.activity.AnnouncementListActivity.class));
	}

	public static void openAnnouncement(Context context) {
		openAnnouncements(context);
	}

	/** Writes a new announcement (NewAnnouncementActivity). */
	public static void openNewNotice(Context context) {
		context.startActivity(new Intent(context, com.jalvenix.activity.NewAnnouncementActivity.class));
	}

	/** Writes a new announcement; requestCode comes back RESULT_OK once it is posted. */
	public static void openNewNotice(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, com.jalvenix.activity.NewAnnouncementActivity.class), requestCode);
	}

	/** A module's notices ("" the history of every module) in HistoryFeedActivity. */
	public static void openHistory(Context context, String module) {
		Intent intent = new Intent(context, com.jalvenix.activity.HistoryFeedActivity.class);
		intent.putExtra("INTENT_FEED_MODULE_KEY", module);
		context.startActivity(intent);
	}

	/** The referral figures and payouts (TuiGuangQueryActivity). */
	public static void openTuiGuangQuery(Context context) {
		context.startActivity(new Intent(context, com.jalvenix.activity.TuiGuangQueryActivity.class));
	}

	/**
	 * Opens an app of the Apps tab by its type: "3" custom app, "6" app template, "7" web app,
	 * "1" web page (hybrid module or its jump URL); a built-in module by its name.
	 */
	public static void openAppByConfig(android.app.Activity activity, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		String url = null;
		if (app.getType().equals("1")) {
			url = app.getModule() != null && !app.getModule().equals("")
					? "https://web.app.example/mobile/hybrid/" + app.getModule() + "/create" : app.getAppJumpUrl();
		} else if (app.getType().equals("7")) {
			url = "https://web.app.example/mobile/createApp/list/" + app.getApp_id() + "/" + UserSession.getUserId()
					+ "/" + UserSession.getToken();
			openCreateAppPage(activity, url, app.getName(), app.getType(), app.getApp_id(), false);
			return;
		}
		if (url != null && !url.equals("")) {
			activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
			return;
		}
		// A custom app or app template: its records table, by app id.
		if (app.getType().equals("3") || app.getType().equals("6")) {
			openExcelModule(activity, app.getApp_id(), null);
			return;
		}
		// Built-in modules, as SmartCoverFragment.openByName opens them.
		if (activity instanceof com.gardatra.groups.GroupsBaseActivity) {
			com.jalvenix.activity.fragment.SmartCoverFragment.openByName((com.gardatra.groups.GroupsBaseActivity) activity, app.getName());
			return;
		}
		String name = app.getName();
		if (name.equals("任务")) {
			openTasks(activity, 1);
		} else if (name.equals("同事")) {
			openColleagues(activity, true);
		} else if (name.equals("文件")) {
			openFiles(activity);
		} else if (name.equals("搜索")) {
			openSearch(activity, "", "");
		} else if (name.equals("公告")) {
			openAnnouncements(activity);
		} else if (name.equals("设置")) {
			openSettings(activity);
		} else if (name.equals("销售团队")) {
			openSalesTeam(activity, false);
		} else if (name.equals("客户")) {
			openCustomers(activity, "全部");
		} else if (name.equals("工作记录")) {
			openWorkRecords(activity, 3, "");
		} else if (name.equals("销售机会")) {
			openSalesOpportunities(activity, "");
		} else if (name.equals("销售目标")) {
			openSalesTargets(activity);
		} else if (name.equals("历史记录")) {
			openHistory(activity, "");
		} else if (name.equals("关于")) {
			openAbout(activity);
		}
	}

	// ---- tasks ----

	/** Create a task with times, from the older host's middle button. */
	public static void startCreateJob(Activity activity, String start, String end, boolean fromHome) {
		openCreateJob(activity, start, end, fromHome);
	}

	/** The pomodoro running now (the profile's tomato_task), to finish it in its timer. */
	public static void finishActive(Activity activity) {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent tomato = user == null ? null : user.getTomato_task();
		if (tomato != null) {
			long start;
			try {
				start = Long.parseLong(tomato.getClock_start());
			} catch (NumberFormatException e) {
				start = System.currentTimeMillis();
			}
			openTaskTimer(activity, tomato.getFrom_group_id(), tomato.getProject_id(), tomato.getId(), tomato.getContent(), start);
		}
	}

	/** The user's menu (the main host on its Me tab). */
	public static void openMenu(Activity activity) {
		openLeftMenu(activity, "");
	}

	/** The day's plan: the tasks of today. */
	public static void openDailyPlan(Activity activity) {
		openTasks(activity, 1);
	}

	/** The projects of the department groupId (with "" the cross-department ones). */
	public static void openProject(Activity activity, String groupId, String groupName) {
		openProjectList(activity, groupId, groupId.equals(""), false, "", "");
	}

	/** A new project in groupId ("" none: across departments). */
	public static void createProject(Activity activity, String groupId) {
		openCreateProject(activity, groupId, groupId.equals(""));
	}

	/** The tasks the members run a pomodoro on, in the task detail pager at index. */
	public static void openTomatoTasks(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		openJobDetail(activity, groupName, index, jobIds);
	}

	/** The user's calendar: a month with the days' tasks (MyCalendarActivity). */
	public static void openCalendar(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.MyCalendarActivity"));
	}

	/**
	 * A new or changed job's owners (mode 5, result 3) or followers (mode 11, result 48) in the
	 * organization picker (ChooseOrganizationActivity), on request 36; users are the ones picked so far.
	 */
	public static void openMemberSelector(Activity activity, int mode, String groupId, String jobId, String cycleEnable,
			String visible, String shareText, String jobContent, String msgId, String fileUrl, String fileLength,
			String fileId, String editGroupPerm, String projectId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openMemberSelector(activity, mode, groupId, jobId, cycleEnable, visible, shareText, jobContent, msgId, fileUrl,
				fileLength, fileId, editGroupPerm, projectId, users, 36);
	}

	private static void openMemberSelector(Activity activity, int mode, String groupId, String jobId, String cycleEnable,
			String visible, String shareText, String jobContent, String msgId, String fileUrl, String fileLength,
			String fileId, String editGroupPerm, String projectId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users, int requestCode) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseOrganizationActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
		intent.putExtra("INTENT_JOB_VISIBLE_KEY", visible);
		intent.putExtra("INTENT_SHARE_TEXT_KEY", shareText);
		intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
		intent.putExtra("INTENT_MSG_ID_KEY", msgId);
		intent.putExtra("INTENT_MSG_FILE_URL_KEY", fileUrl);
		intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", fileLength);
		intent.putExtra("INTENT_MSG_FILE_ID_KEY", fileId);
		intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", editGroupPerm);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
		activity.startActivityForResult(intent, requestCode);
	}

	/** A new job's department and project (ChooseOrganizationActivity mode 8): RESULT_OK on request 36. */
	public static void openGroupProjectChooser(Activity activity, int mode, String groupId, String jobId, String cycleEnable,
			String visible, String shareText, String jobContent, String msgId, String fileUrl, String fileLength,
			String fileId, String editGroupPerm, String projectId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users, String userId) {
		openMemberSelector(activity, mode, groupId, jobId, cycleEnable, visible, shareText, jobContent, msgId, fileUrl,
				fileLength, fileId, editGroupPerm, projectId, users);
	}

	/** A cross-department project's job owners, picked among jobOwners (user ids): request 36, result 3. */
	public static void openProjectMemberSelector(Activity activity, int mode, java.util.ArrayList<String> jobOwners,
			java.util.ArrayList<String> userIds) {
		Intent intent = screen(activity, CRM + "CrmAddCustomerOwnerOrWatcherActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putStringArrayListExtra("INTENT_JOB_OWNERS_KEY", jobOwners);
		intent.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", userIds);
		activity.startActivityForResult(intent, 36);
	}

	private static final String CREATE_TASK = "com.jalvenix.activity.CreateTaskActvityNew";
	private static final String TASK_DETAIL = "com.jalvenix.activity.JobDetaiActivity";
	private static final String GROUP_TASKS = "com.jalvenix.activity.GroupTaskListActivity";
	/** The request code of the create-task screen (it answers 6 when a task was made). */
	public static final int REQUEST_CREATE_TASK = 22;

	/** The task home on a tab (1 today, 2 later, 3 done, 4 assigned, 5 followed). */
	public static void openTasks(Activity activity, int type) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.TaskActivity").putExtra("INTENT_TYPE_KEY", type));
	}

	/** One task category (1 today, 2 later, 3 assigned, 4 done, 5 followed). */
	public static void openTaskCategory(Activity activity, int type) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.TaskListActivity").putExtra("INTENT_JOB_LIST_TYPE_KEY", type));
	}

	/**
	 * The tasks of a scope key (a group id, p2p_<uid>, project_<id>, customer_<id>, workplan_<id>):
	 * request 46, answered with the open and done counts (INTENT_JOB_COUNT_KEY, INTENT_JOB_COMPLETE_KEY).
	 */
	public static void openTaskList(Activity activity, String key, String taskCount, String completeCount) {
		Intent intent = screen(activity, GROUP_TASKS);
		intent.putExtra("INTENT_TASK_FILTER_KEY", key);
		intent.putExtra("INTENT_TASK_COUNT_KEY", taskCount);
		intent.putExtra("INTENT_TASK_COMPLETE_COUNT_KEY", completeCount);
		activity.startActivityForResult(intent, 46);
	}

	public static void openGroupTasks(Activity activity, String groupId, String taskCount, String completeCount) {
		openTaskList(activity, groupId, taskCount, completeCount);
	}

	public static void toTaskList(Activity activity, String key, String taskCount, String completeCount) {
		openTaskList(activity, key, taskCount, completeCount);
	}

	/** The task detail pager over jobIds, at index. */
	public static void openJobDetail(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		Intent intent = screen(activity, TASK_DETAIL);
		intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
		intent.putExtra("INTENT_JOB_INDEX_KEY", index);
		intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobIds);
		activity.startActivityForResult(intent, 5);
	}

	public static void showTaskDetail(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		openJobDetail(activity, groupName, index, jobIds);
	}

	public static void startTaskDetail(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		openJobDetail(activity, groupName, index, jobIds);
	}

	public static void openTaskCards(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		openJobDetail(activity, groupName, index, jobIds);
	}

	public static void openTaskDetail(Activity activity, String jobId) {
		java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
		ids.add(jobId);
		openJobDetail(activity, "", 0, ids);
	}

	/** The editor of a task's title and description (answers 4 when it was saved). */
	public static void openJobEdit(Activity activity, com.jalvenix.content.JobDetailResultContent.JobDetailContent job, boolean canUpdate) {
		Intent intent = screen(activity, "com.jalvenix.activity.JobEditActivity");
		intent.putExtra("INTENT_JOB_ID_KEY", job.getId());
		intent.putExtra("INTENT_JOB_CONTENT_KEY", job.getContent());
		intent.putExtra("INTENT_CONTENT_RICH_KEY", job.getContent_rich());
		intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", job.getIs_cycle());
		intent.putExtra("INTENT_JOB_UPDATE_ROOT_KEY", canUpdate);
		intent.putExtra("INTENT_GROUP_ID_KEY", job.getFrom_group_id());
		intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", job.getP2p_another_uid());
		intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", job.getResource());
		intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", job.getResource_length());
		activity.startActivityForResult(intent, 4);
	}

	private static Intent createTask(Activity activity, String groupId, String projectId, String customerId, String start, String end, boolean fromHome) {
		Intent intent = screen(activity, CREATE_TASK);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId == null ? "" : groupId);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId == null ? "" : projectId);
		intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId == null ? "" : customerId);
		intent.putExtra("INTENT_JOB_START_TIME_KEY", start == null ? "" : start);
		intent.putExtra("INTENT_JOB_END_TIME_KEY", end == null ? "" : end);
		intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
		return intent;
	}

	/** Create a task in a group, project or customer, with times. */
	public static void openCreateJob(Activity activity, String groupId, String projectId, String customerId, String start, String end, boolean fromHome) {
		activity.startActivityForResult(createTask(activity, groupId, projectId, customerId, start, end, fromHome), REQUEST_CREATE_TASK);
	}

	public static void openCreateJob(Activity activity, String start, String end, boolean fromHome) {
		openCreateJob(activity, "", "", "", start, end, fromHome);
	}

	/** Create a task filled in from job (its content, times, places...). */
	public static void openCreateJob(Activity activity, com.jalvenix.content.JobDetailResultContent.JobDetailContent job, boolean fromHome) {
		Intent intent = screen(activity, CREATE_TASK);
		intent.putExtra("INTENT_JOB_COPY_KEY", com.alibaba.fastjson.JSON.toJSONString(job));
		intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
		activity.startActivityForResult(intent, REQUEST_CREATE_TASK);
	}

	public static void openCreateJobWithContent(Activity activity, com.jalvenix.content.JobDetailResultContent.JobDetailContent job, boolean fromHome) {
		openCreateJob(activity, job, fromHome);
	}

	public static void openCreateJobWithDetail(Activity activity, com.jalvenix.content.JobDetailResultContent.JobDetailContent job, boolean fromHome) {
		openCreateJob(activity, job, fromHome);
	}

	/** A copy of job to create anew (with its subtasks). */
	public static void openCopyJob(Activity activity, com.jalvenix.content.JobDetailResultContent.JobDetailContent job) {
		Intent intent = screen(activity, CREATE_TASK);
		intent.putExtra("INTENT_JOB_COPY_KEY", com.alibaba.fastjson.JSON.toJSONString(job));
		intent.putExtra("INTENT_JOB_IS_COPY_KEY", true);
		activity.startActivityForResult(intent, REQUEST_CREATE_TASK);
	}

	public static void openCreateTask(Activity activity, String groupId, String projectId, String customerId, boolean fromHome) {
		openCreateJob(activity, groupId, projectId, customerId, "", "", fromHome);
	}

	public static void startCreateTask(Activity activity, String start, String end, boolean fromHome) {
		openCreateJob(activity, "", "", "", start, end, fromHome);
	}

	public static void startNewTask(Activity activity, String groupId) {
		openCreateJob(activity, groupId, "", "", "", "", false);
	}

	/** Create a task of a work plan. */
	public static void openCreateWorkplanTask(Activity activity, String start, String end, String planId) {
		Intent intent = createTask(activity, "", "", "", start, end, false);
		intent.putExtra("INTENT_WORK_PLAN_ID", planId);
		activity.startActivityForResult(intent, REQUEST_CREATE_TASK);
	}

	/**
	 * The time and reminder screen for a task; it answers 2 with INTENT_JOB_START_TIME_KEY,
	 * INTENT_JOB_END_TIME_KEY, INTENT_JOB_LAST_TIME_KEY, INTENT_JOB_REMIND_KEY and INTENT_JOB_ID_KEY.
	 * With save, it saves the times of the task jobId itself.
	 */
	public static void openDateSetting(Activity activity, String jobId, String endDate, String startDate, String duration,
			java.util.ArrayList<String> notices, String isCycle, boolean showStart, boolean canChange, boolean save) {
		Intent intent = screen(activity, "com.jalvenix.activity.JobTimeSettingActivity");
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		intent.putExtra("INTENT_JOB_END_TIME_KEY", endDate);
		intent.putExtra("INTENT_JOB_START_TIME_KEY", startDate);
		intent.putExtra("INTENT_JOB_LAST_TIME_KEY", duration);
		intent.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", notices);
		intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", isCycle);
		intent.putExtra("INTENT_CAN_CHANGE_KEY", canChange);
		intent.putExtra("INTENT_SAVE_KEY", save);
		activity.startActivityForResult(intent, 2);
	}

	public static void openJobTimeSetting(Activity activity, String jobId, String endDate, String startDate, String duration,
			java.util.ArrayList<String> notices, String isCycle, boolean showStart, boolean canChange, boolean save) {
		openDateSetting(activity, jobId, endDate, startDate, duration, notices, isCycle, showStart, canChange, !jobId.equals(""));
	}

	/** The repeat screen; it answers RESULT_OK to request 75 with the cycle type and end. */
	public static void openCycleSetting(Activity activity, String jobId, String cycleType, String cycleEnd) {
		Intent intent = screen(activity, "com.jalvenix.activity.CycleSettingActivity");
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		intent.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycleType);
		intent.putExtra("INTENT_JOB_CYCLE_END_KEY", cycleEnd);
		activity.startActivityForResult(intent, 75);
	}

	/** The photo album picker (one photo when single), answering requestCode. */
	public static void openPhotoAlbum(Context context, boolean single, int requestCode) {
		pickPhotosForResult((Activity) context, single, requestCode);
	}

	/** The file chooser for a task's attachment (request 31, answering INTENT_CHOOSE_FILE_KEY). */
	public static void openFileChooser(Activity activity) {
		openFileChooser(activity, 31);
	}

	/** The subtask editor; it answers RESULT_OK to request 49 with INTENT_JOB_JSON_KEY. */
	public static void openSubtaskEditor(Activity activity, String parentId, com.jalvenix.content.JobDetailResultContent.JobDetailContent subtask) {
		Intent intent = screen(activity, "com.jalvenix.activity.SubtaskEditActivity");
		intent.putExtra("INTENT_JOB_PARENT_ID_KEY", parentId);
		intent.putExtra("INTENT_JOB_JSON_KEY", (java.io.Serializable) subtask);
		activity.startActivityForResult(intent, 49);
	}

	// ---- projects, plans ----

	/** The home projects tab's left title button: the menu (as the home task tab's). */
	public static void openLeftButtonPage(Activity activity, String from) {
		openLeftMenu(activity, from);
	}

	/** The home projects tab's right title button: a new task. */
	public static void openRightButtonPage(Activity activity) {
		startNewTask(activity, "");
	}

	/** The footer under the home project list: a new project in groupId ("" across departments). */
	public static void openEmptyCollectionPage(Activity activity, String groupId) {
		createProject(activity, groupId);
	}

	/** A plan's people (ids) in the colleague list, under title. */
	public static void toMemberList(Activity activity, java.util.ArrayList<String> userIds, String title) {
		showUsers(activity, userIds, title);
	}

	/** The tasks of the plan planId (the group task list, scope "workplan_" + id). */
	public static void toPlanTaskList(Activity activity, String userId, String planId, String taskCount, String completeCount) {
		openTaskList(activity, "workplan_" + planId, taskCount, completeCount);
	}

	/** A new task of the plan planId, from start to end: request 22, answered 6. */
	public static void toCreateTask(Activity activity, String start, String end, String planId) {
		openCreateWorkplanTask(activity, start, end, planId);
	}

	/** Picks open tasks (TaskPickerActivity) on request 98, answered with their ids in INTENT_WORK_PLAN_TASKS. */
	public static void toTaskPicker(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.TaskPickerActivity"), 98);
	}

	/**
	 * Edits a plan's action item at index (PlanActionEditActivity) on request 80, answered with the
	 * item in INTENT_WORK_PLAN_ACTION and its index in INTENT_WORK_PLAN_ACTION_INDEX.
	 */
	public static void toEditPlanAction(Activity activity, com.jalvenix.content.WorkPlanContent.PlanAction action, int index) {
		Intent intent = screen(activity, "com.jalvenix.activity.PlanActionEditActivity");
		intent.putExtra("INTENT_WORK_PLAN_ACTION", action);
		intent.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", index);
		activity.startActivityForResult(intent, 80);
	}

	/** The project's settings (SettingProjectActivity) on request 34; a delete answers 51. */
	public static void openProjectMenu(Activity activity, String projectId) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.SettingProjectActivity")
				.putExtra("INTENT_PROJECT_ID_KEY", projectId), 34);
	}

	/** A new task in the project (or group, or customer): request 22. */
	public static void openAddTask(Activity activity, String groupId, String projectId, String customerId, boolean fromHome) {
		openCreateTask(activity, groupId, projectId, customerId, fromHome);
	}

	/** A project's members (ids) in the colleague list, under title. */
	public static void openMemberList(Activity activity, java.util.ArrayList<String> userIds, String title) {
		showUsers(activity, userIds, title);
	}

	public static void openProjectDetail(Context context, String projectId) {
		openProjectDetail((Activity) context, projectId);
	}

	/** The colleague picker of openUserSelect, from a screen passed as its Context. */
	public static void openUserSelect(Context context, int mode, java.util.ArrayList<String> range,
			java.util.ArrayList<String> preset, int max) {
		openUserSelect((Activity) context, mode, range, preset, max);
	}

	/** Edits the project (CreateProjectActivity, answered with RESULT_OK and the saved project) on request 34. */
	public static void openProject(Activity activity, com.jalvenix.content.ProjectListContent.ProjectItemContent project) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateProjectActivity");
		intent.putExtra("INTENT_PROJECT_DETAIL_KEY", (android.os.Parcelable) project);
		activity.startActivityForResult(intent, 34);
	}

	/** One project's detail (ProjectDetailActivity). */
	public static void openProjectDetail(Activity activity, String projectId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.ProjectDetailActivity").putExtra("INTENT_PROJECT_ID_KEY", projectId));
	}

	public static void openProject(Activity activity, String projectId) {
		openProjectDetail(activity, projectId);
	}

	public static void openProjectInfo(Activity activity, String projectId) {
		openProjectDetail(activity, projectId);
	}

	/**
	 * The tasks of a scope key: a project's ("project_" + id, a project DataService holds) in
	 * ProjectTaskListActivity, the others in the group task list.
	 */
	public static void openTaskList(Activity activity, String groupId, String key, String taskCount, String completeCount,
			boolean fromHome) {
		if (key.startsWith("project_")) {
			activity.startActivity(screen(activity, "com.jalvenix.activity.ProjectTaskListActivity")
					.putExtra("INTENT_PROJECT_ID_KEY", key.substring("project_".length())));
		} else {
			openTaskList(activity, key, taskCount, completeCount);
		}
	}

	/**
	 * Picks a related object of value's type ("13": a task) in ApplicationChooseRelatedActivity;
	 * request 79, answered with INTENT_APPLICATION_CHOOSE_DATA_KEY.
	 */
	public static void openValueChooser(Activity activity, com.jalvenix.content.ShenpiCustomValueContent value, String groupId) {
		Intent intent = screen(activity, "com.jalvenix.activity.ApplicationChooseRelatedActivity");
		intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", value);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
		activity.startActivityForResult(intent, 79);
	}

	/** The work board, with the department at indexPosition (in its list, 0 "全部") open; -1 none. */
	public static void openWorkBoard(Activity activity, int indexPosition) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.WorkTimeCountBoardActivity")
				.putExtra("INTENT_INDEX_POSITION_KEY", indexPosition));
	}

	/** A new work plan (CreateWorkplanActivity, answered with result 76) on request 75. */
	public static void openCreateWorkPlan(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.CreateWorkplanActivity"), 75);
	}

	/** Edits the plan (CreateWorkplanActivity) under title ("" the screen's own), request 99. */
	public static void toEditWorkPlan(Activity activity, com.jalvenix.content.WorkPlanContent plan, String title) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateWorkplanActivity");
		intent.putExtra("INTENT_WORK_PLAN_DATA", plan);
		intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
		activity.startActivityForResult(intent, 99);
	}

	/** A new plan under parentId (CreateWorkplanActivity), request 79. */
	public static void toCreateSubPlan(Activity activity, String parentId, String title) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateWorkplanActivity");
		intent.putExtra("INTENT_WORK_PLAN_PARENT_ID", parentId);
		intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
		activity.startActivityForResult(intent, 79);
	}

	/** One work plan's detail (PlanDetailActivity). */
	public static void openWorkPlanDetail(Activity activity, String planId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.PlanDetailActivity").putExtra("INTENT_WORK_PLAN_ID", planId));
	}

	/** The colleague picker (SelectGroupUserActivity in mode 22/23/24: results 58/59/60) on request 36, with users picked already. */
	public static void openUserListChooser(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openUserSelect(activity, mode, groupId, users);
	}

	public static void openUserListSelect(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openUserListChooser(activity, mode, groupId, users);
	}

	/** The department picker (ChooseOrganizationActivity in mode) on request 36, with groups picked already. */
	public static void openGroupChooser(Activity activity, int mode, java.util.ArrayList<android.os.Parcelable> groups) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseOrganizationActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putParcelableArrayListExtra("INTENT_GROUP_LIST_KEY", groups);
		activity.startActivityForResult(intent, 36);
	}

	/** The pomodoro timer on a task, started at startTime (ms) (TomatoTimerActivity). */
	public static void openTaskTimer(Activity activity, String groupId, String projectId, String taskId, String content,
			long startTime) {
		Intent intent = screen(activity, "com.jalvenix.activity.TomatoTimerActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putExtra("INTENT_JOB_ID_KEY", taskId);
		intent.putExtra("INTENT_JOB_CONTENT_KEY", content);
		intent.putExtra("INTENT_TOMATO_START_TIME_KEY", startTime);
		activity.startActivity(intent);
	}

	/** The pomodoro guide, shown once (TomatoGuideActivity). */
	public static void openTomatoGuide(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.TomatoGuideActivity"));
	}

	/** A copy of the project projectId, in groupId (CopyProjectActivity). */
	public static void openProjectEdit(Activity activity, String projectId, String groupId) {
		Intent intent = screen(activity, "com.jalvenix.activity.CopyProjectActivity");
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		activity.startActivity(intent);
	}

	/** A new project in groupId ("" none), across departments when crossGroup (CreateProjectActivity). */
	public static void openCreateProject(Activity activity, String groupId, boolean crossGroup) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateProjectActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", crossGroup);
		activity.startActivityForResult(intent, AppConstants.REQUEST_PROJECT_CREATE);
	}

	// ---- crm ----

	/**
	 * The table apps bound to a customer (AddConfigAppActivity); canEdit lets the user change them;
	 * creating: the customer has no id yet. requestCode 92 gets result 69 with the new list.
	 */
	public static void toConfigAppList(Activity activity, java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps,
			String customerId, boolean creating, boolean canEdit, int requestCode) {
		openConfigApps(activity, "customer", apps, customerId, creating, canEdit, requestCode);
	}

	/** The table apps bound to a project, as toConfigAppList. */
	public static void openConfigApp(Activity activity, java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps,
			String projectId, boolean creating, boolean canEdit, int requestCode) {
		openConfigApps(activity, "project", apps, projectId, creating, canEdit, requestCode);
	}

	private static void openConfigApps(Activity activity, String targetType,
			java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps, String targetId,
			boolean creating, boolean canEdit, int requestCode) {
		Intent intent = screen(activity, "com.jalvenix.activity.AddConfigAppActivity");
		intent.putExtra("INTENT_CONFIG_APP_TARGET_TYPE_KEY", targetType);
		intent.putExtra("INTENT_CONFIG_APP_TARGET_ID_KEY", targetId);
		intent.putExtra("INTENT_CONFIG_APP_LIST_KEY", apps);
		intent.putExtra("INTENT_CONFIG_APP_CREATE_KEY", creating);
		intent.putExtra("INTENT_CONFIG_APP_EDIT_KEY", canEdit);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks a form field's related object (ApplicationChooseRelatedActivity), answering request 79. */
	public static void openApplicationChoose(Activity activity, com.jalvenix.content.ShenpiCustomValueContent value, String title) {
		openValueChooser(activity, value, "");
	}

	/** A place for a location field where the phone is now (AddLocationActivity), answering request 53. */
	public static void openLocationPicker(Activity activity, boolean outer) {
		openAddLocation(activity);
	}

	public static void toLocationSelect(Activity activity, boolean outer) {
		openLocationPicker(activity, outer);
	}

	private static final String CRM = "com.jalvenix.activity.crm.";

	/** The customer book, on a tag (全部, 最近联系...). */
	public static void openCustomers(Activity activity, String tag) {
		activity.startActivity(screen(activity, CRM + "CrmCustomerListActivity").putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", tag));
	}

	public static void openCustomerDetail(Activity activity, String customerId) {
		activity.startActivity(screen(activity, CRM + "CrmCustomerDetailActivity").putExtra("INTENT_CUSTOMER_ID_KEY", customerId));
	}

	public static void toCustomerDetail(Activity activity, String customerId) {
		openCustomerDetail(activity, customerId);
	}

	/** All of a customer's fields; its managers edit it from there. */
	public static void toCustomerInfo(Activity activity, String customerId, com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		activity.startActivity(screen(activity, CRM + "CrmCustomerInfoActivity").putExtra("INTENT_CUSTOMER_ID_KEY", customerId)
				.putExtra("INTENT_CUSTOMER_CONTENT_KEY", customer));
	}

	/** A new customer, typed in (name: what the user already typed, may be ""). */
	public static void openAddCustomerByInput(Activity activity, String name) {
		com.jalvenix.content.CustomerListContent.CustomerItemContent customer = new com.jalvenix.content.CustomerListContent.CustomerItemContent();
		customer.setName(name == null ? "" : name);
		openAddCustomer(activity, customer);
	}

	/** A new customer, filled in from customer (a card scan, a mail address...). */
	public static void openAddCustomer(Activity activity, com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		activity.startActivity(screen(activity, CRM + "CrmCreateCustomerActivity").putExtra("INTENT_CUSTOMER_CONTENT_KEY", customer));
	}

	public static void openCustomerEditor(Activity activity, com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		openAddCustomer(activity, customer);
	}

	public static void toCreateCustomer(Activity activity, com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		openAddCustomer(activity, customer);
	}

	public static void openNewCustomer(Context context, com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		context.startActivity(screen(context, CRM + "CrmCreateCustomerActivity").putExtra("INTENT_CUSTOMER_CONTENT_KEY", customer));
	}

	/** A new customer; name is what the user already typed (may be ""). */
	public static void openNewCustomer(Context context, String name) {
		com.jalvenix.content.CustomerListContent.CustomerItemContent customer = new com.jalvenix.content.CustomerListContent.CustomerItemContent();
		customer.setName(name == null ? "" : name);
		openNewCustomer(context, customer);
	}

	/** Edits a customer (its managers). */
	public static void openCustomerEdit(Activity activity, String customerId) {
		activity.startActivity(screen(activity, CRM + "CrmCreateCustomerActivity").putExtra("INTENT_CUSTOMER_ID_KEY", customerId));
	}

	/** Adds customers from the phone's contacts (type 0: as new customers). */
	public static void openImportFromContacts(Activity activity, int type) {
		activity.startActivity(screen(activity, CRM + "CrmImportContactsActivity").putExtra("INTENT_IMPORT_TYPE_KEY", type));
	}

	/** Picks customer owners (mode 0) or followers (1) of customerId ("" a new customer): request 36. */
	public static void toSelectCustomerMembers(Activity activity, int mode, String customerId, java.util.ArrayList<String> userIds) {
		Intent intent = screen(activity, CRM + "CrmAddCustomerOwnerOrWatcherActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
		intent.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", userIds);
		activity.startActivityForResult(intent, 36);
	}

	public static void openCustomerMemberPicker(Activity activity, int mode, String customerId, java.util.ArrayList<String> userIds) {
		toSelectCustomerMembers(activity, mode, customerId, userIds);
	}

	/** Picks a new task's owners (2) or followers (3) among the customer's people: request 36. */
	public static void openCustomerMemberSelector(Activity activity, int mode, String customerId, java.util.ArrayList<String> userIds) {
		toSelectCustomerMembers(activity, mode, customerId, userIds);
	}

	/** Picks the owners that filter the opportunities: request 36, result 54. */
	public static void openOwnerSelect(Activity activity, int mode, String customerId, java.util.ArrayList<String> userIds) {
		toSelectCustomerMembers(activity, mode, customerId, userIds);
	}

	/** Picks one of the customers that userId may see: request 61 returns INTENT_CUSTOMER_ID_KEY. */
	public static void openCustomerPicker(Activity activity, String userId, int count) {
		activity.startActivityForResult(screen(activity, CRM + "CrmCustomerPickerActivity").putExtra("INTENT_USER_ID_KEY", userId)
				.putExtra("INTENT_CUSTOMER_COUNT_KEY", count), 61);
	}

	public static void toCustomerSelect(Activity activity, String userId, int count) {
		openCustomerPicker(activity, userId, count);
	}

	/** A CRM company's card, by id. */
	public static void openCompanyDetail(Activity activity, String companyId) {
		activity.startActivity(screen(activity, CRM + "CrmCompanyLoadActivity").putExtra("INTENT_CRM_COMPANY_ID_KEY", companyId));
	}

	public static void toCompanyDetail(Activity activity, String companyId) {
		openCompanyDetail(activity, companyId);
	}

	/** The card of a CRM company the caller holds. */
	public static void openCompanyInfo(Activity activity, com.jalvenix.content.CrmCompanyDetailContent company) {
		activity.startActivity(screen(activity, CRM + "CrmCompanyInfoActivity").putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", company));
	}

	/** Creates (null) or edits a CRM company: request 66 returns INTENT_CRM_COMPANY_CONTENT_KEY. */
	public static void openCompanyEdit(Activity activity, com.jalvenix.content.CrmCompanyDetailContent company) {
		activity.startActivityForResult(screen(activity, CRM + "CrmCompanyEditActivity").putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", company), 66);
	}

	public static void openCrmCompanyEdit(Activity activity, com.jalvenix.content.CrmCompanyDetailContent company) {
		openCompanyEdit(activity, company);
	}

	/**
	 * Searches the CRM companies; select true returns the picked one (request 67:
	 * INTENT_CRM_COMPANY_NAME_KEY, INTENT_CRM_COMPANY_ID_KEY), else a pick opens its card.
	 */
	public static void openCompanySearch(Activity activity, boolean select) {
		activity.startActivityForResult(screen(activity, CRM + "CrmCompanySearchActivity").putExtra("INTENT_CRM_COMPANY_SELECT_KEY", select), 67);
	}

	public static void openCompanySelect(Activity activity, boolean select) {
		openCompanySearch(activity, select);
	}

	/** Picks a country, province and city (request 65); selected: the current ones or null. */
	public static void openCitySelect(Activity activity, int type, java.util.ArrayList<String> selected) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSelectCityActivity").putExtra("INTENT_SELECT_CITY_TYPE_KEY", type)
				.putStringArrayListExtra("INTENT_SELECT_CITY_KEY", selected), 65);
	}

	/** The work records of a customer (0), user (1), group (2) or all (3). */
	public static void toWorkRecordList(Activity activity, int type, String id) {
		activity.startActivity(screen(activity, CRM + "CrmWorkRecordListActivity").putExtra("INTENT_RECORD_LIST_TYPE_KEY", type)
				.putExtra("INTENT_RECORD_LIST_ID_KEY", id));
	}

	public static void openWorkRecords(Activity activity, int type, String id) {
		toWorkRecordList(activity, type, id);
	}

	public static void openRecordList(Activity activity, int type, String id) {
		toWorkRecordList(activity, type, id);
	}

	public static void openGroupRecords(Activity activity, int type, String id) {
		toWorkRecordList(activity, type, id);
	}

	/** One work record: request 63 returns its comment count and likes (57: deleted). */
	public static void openRecord(Activity activity, String recordId) {
		activity.startActivityForResult(screen(activity, CRM + "CrmWorkRecordDetailActivity").putExtra("INTENT_RECORD_ID_KEY", recordId), 63);
	}

	/** A new work record for a group and/or customer, at a place (all may be ""). */
	public static void toCreateWorkRecord(Activity activity, String groupId, String customerId, String lat, String lng, String locationName) {
		openNewWorkRecord(activity, groupId, customerId, lat, lng, locationName);
	}

	public static void openCreateWorkRecord(Activity activity, String groupId, String customerId, String lat, String lng, String locationName) {
		openNewWorkRecord(activity, groupId, customerId, lat, lng, locationName);
	}

	public static void openNewWorkRecord(Context context, String groupId, String customerId, String lat, String lng, String locationName) {
		Intent intent = screen(context, CRM + "CrmCreateWorkRecordActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
		intent.putExtra("INTENT_LOCATION_LAT_KEY", lat);
		intent.putExtra("INTENT_LOCATION_LONG_KEY", lng);
		intent.putExtra("INTENT_LOCATION_NAME_KEY", locationName);
		context.startActivity(intent);
	}

	/** The opportunities by status (进行中, 已完成, 已流失). */
	public static void openSalesOpportunities(Activity activity, String targetId) {
		activity.startActivity(screen(activity, CRM + "CrmSalesOpportunityAllListActivity").putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId));
	}

	/** The opportunities of a customer (type 1) or counted in a sale target (2). */
	public static void toSaleChanceList(Activity activity, String targetId, int type) {
		activity.startActivity(screen(activity, CRM + "CrmSalesOpportunityListActivity").putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId)
				.putExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", type));
	}

	public static void openSaleTargetRecords(Activity activity, String targetId, int type) {
		toSaleChanceList(activity, targetId, type);
	}

	public static void openSaleChance(Activity activity, String opportunityId) {
		activity.startActivity(screen(activity, CRM + "CrmSalesOpportunityDetailActivity").putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", opportunityId));
	}

	/** A new opportunity, for customerId ("" to pick one): request 71. */
	public static void openSalesOpportunityCreate(Activity activity, String customerId) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSalesOpportunityEditActivity").putExtra("INTENT_CUSTOMER_ID_KEY", customerId), 71);
	}

	public static void toCreateSaleChance(Activity activity, String customerId) {
		openSalesOpportunityCreate(activity, customerId);
	}

	/** Edits an opportunity: request 72 returns INTENT_SALES_OPPORTUNITY_CONTENT_KEY. */
	public static void editSalesOpportunity(Activity activity, com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent opportunity) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSalesOpportunityEditActivity").putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity), 72);
	}

	/** Picks an opportunity's source channel: request 68 returns INTENT_SOURCE_NAME_KEY. */
	public static void openSourceSelect(Activity activity) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSourceSelectActivity"), 68);
	}

	/** Picks a sale phase: request 69 returns INTENT_PHASE_NAME_KEY (a SaleStep). */
	public static void openPhaseSelect(Activity activity) {
		activity.startActivityForResult(screen(activity, CRM + "CrmPhaseSelectActivity"), 69);
	}

	/** Pickers the CRM screens call under their own names (the screens belong to other parts). */
	public static void pickPhotos(Activity activity, boolean single) {
		toPhotoPicker(activity, single);
	}

	public static void selectPhotos(Activity activity) {
		toPhotoPicker(activity, false);
	}

	public static void toAlbumSelect(Activity activity, boolean single) {
		toPhotoPicker(activity, single);
	}

	/** The album, answering requestCode (key_photos). */
	public static void pickPhotosForResult(Activity activity, boolean single, int requestCode) {
		Intent intent = screen(activity, "com.jalvenix.activity.PhotoPickerActivity");
		intent.putExtra("INTENT_SINGLE_CHOICE_KEY", single);
		activity.startActivityForResult(intent, requestCode);
	}

	/** A file to attach: request 31. */
	public static void chooseFile(Activity activity, boolean single) {
		openFileChooser(activity, 31);
	}

	public static void openFilePicker(Activity activity) {
		openFileChooser(activity, 31);
	}

	public static void toFileChoose(Activity activity) {
		openFileChooser(activity, 31);
	}

	public static void cropImage(Activity activity, android.net.Uri uri, int requestCode) {
		startPhotoZoom(activity, uri, requestCode);
	}

	public static void cropPhoto(Activity activity, android.net.Uri uri, int requestCode) {
		startPhotoZoom(activity, uri, requestCode);
	}

	public static void startAddGroupMember(Activity activity, String groupId) {
		toAddMemberActivity(activity, groupId);
	}

	public static void openUserProfile(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserInfo(activity, user);
	}

	/** A new task for the customer. */
	public static void toCreateTask(Activity activity, String groupId, String projectId, String customerId, boolean fromHome) {
		openCreateTask(activity, groupId, projectId, customerId, fromHome);
	}

	/** Picks departments (ChooseOrganizationActivity in mode), answering request 36. */
	public static void openGroupSelect(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		openGroupSelector(activity, mode, groupId, groups);
	}

	public static void toGroupSelect(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		openGroupSelector(activity, mode, groupId, groups);
	}

	public static void openGroupPicker(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		openGroupSelector(activity, mode, groupId, groups);
	}

	public static void openMultiGroupPicker(Activity activity, int mode, java.util.ArrayList<android.os.Parcelable> groups) {
		openGroupChooser(activity, mode, groups);
	}

	/** Picks colleagues (SelectGroupUserActivity in mode, with users picked already, the caller named for its check-in conflict check), answering request 36. */
	public static void openUserSelect(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		Intent intent = screen(activity, "com.jalvenix.activity.SelectGroupUserActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
		intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
		activity.startActivityForResult(intent, 36);
	}

	public static void openUserPicker(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openUserSelect(activity, mode, groupId, users);
	}

	/** The sale targets: mine, assigned by me, followed. */
	public static void openSalesTargets(Activity activity) {
		activity.startActivity(screen(activity, CRM + "CrmSaleTargetListActivity"));
	}

	public static void openSaleTarget(Activity activity, String targetId) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSaleTargetDetailActivity").putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", targetId), 73);
	}

	/** Creates (null, or a copy without id) or edits a sale target: request 73. */
	public static void openSaleTargetEdit(Activity activity, com.jalvenix.content.SaleTargetContent target) {
		activity.startActivityForResult(screen(activity, CRM + "CrmSaleTargetEditActivity").putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", target), 73);
	}

	// ---- approvals ----

	/**
	 * Where a task made in the related-item chooser belongs (ChooseOrganizationActivity in mode 8,
	 * the same extras as openMemberSelector): RESULT_OK on request 89 with the group, project or
	 * customer picked.
	 */
	public static void openTaskBelongPicker(Activity activity, int mode, String groupId, String jobId, String cycleEnable,
			String visible, String shareText, String jobContent, String msgId, String fileUrl, String fileLength,
			String fileId, String editGroupPerm, String projectId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users, String userId) {
		openMemberSelector(activity, mode, groupId, jobId, cycleEnable, visible, shareText, jobContent, msgId, fileUrl,
				fileLength, fileId, editGroupPerm, projectId, users, 89);
	}

	/** The approvals hub (FlowListActivity): on the to-approve tab, or opening a new application at once. */
	public static void openApprovals(Activity activity, boolean showApprovalTab, boolean showApplyDialog) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.FlowListActivity")
				.putExtra("INTENT_APPLICATION_TAB_KEY", showApprovalTab)
				.putExtra("INTENT_APPLICATION_SHOW_DIALOG", showApplyDialog));
	}

	/** A new application: the hub, which opens the type chooser at once. */
	public static void openNewApplication(Context context) {
		Intent intent = screen(context, "com.jalvenix.activity.FlowListActivity")
				.putExtra("INTENT_APPLICATION_SHOW_DIALOG", true);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** One application (ApplicationDetailActivity); it answers result 53 when it changed. */
	public static void openFlowDetail(Activity activity, String flowId) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.ApplicationDetailActivity")
				.putExtra("INTENT_APPLICATION_ID_KEY", flowId), 53);
	}

	/** The managers' menu of application types whose approvers they set. */
	public static void openFlowListSetting(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.FlowListSettingActivity"));
	}

	/** The approvers new applications of flowType start with (FlowTypeSettingActivity). */
	public static void openFlowTypeSetting(Activity activity, String flowType) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.FlowTypeSettingActivity")
				.putExtra("INTENT_FLOW_TYPE_KEY", flowType));
	}

	/** The chooser of a new application's type (FlowApplyActivity); a submitted one answers 53. */
	public static void openFlowApply(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.FlowApplyActivity"), 53);
	}

	/** The form of a new application of flowType (CreateApplicationActivity); it answers 53 when submitted. */
	public static void openCreateApplication(Activity activity, String flowType) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.CreateApplicationActivity")
				.putExtra("INTENT_FLOW_TYPE_KEY", flowType), 53);
	}

	/** The form of a new application of the company's template templateId (type 8, CreateApplicationActivity); it answers 53. */
	public static void openCreateApplication(Activity activity, String templateId, String templateName) {
		editApplication(activity, "8", templateId, templateName, null);
	}

	/** Edits and resubmits an application (CreateApplicationActivity, filled from application). */
	public static void editApplication(Activity activity, String flowType, String templateId, String templateName,
			com.jalvenix.content.ApplicationContent.ApplicationWrapper application) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.CreateApplicationActivity")
				.putExtra("INTENT_FLOW_TYPE_KEY", flowType)
				.putExtra("INTENT_FLOW_TEMPLATE_ID_KEY", templateId)
				.putExtra("INTENT_FLOW_TEMPLATE_NAME_KEY", templateName)
				.putExtra("INTENT_APPLICATION_CONTENT_KEY", application), 53);
	}

	/** Picks the colleague to hand an approval to (ChooseOrganizationActivity in mode 13): result 52 on request 36. */
	public static void selectUsers(Activity activity, int mode, String groupId,
			java.util.ArrayList<android.os.Parcelable> selected) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseOrganizationActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", selected);
		activity.startActivityForResult(intent, 36);
	}

	/** Picks an application's followers (the colleague picker in mode, which stores them for flowId): result 58 on request 36. */
	public static void editFollowers(Activity activity, int mode, String flowId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> followers) {
		openUserSelect(activity, mode, flowId, followers);
	}

	/** A form field's colleagues (userIds). */
	public static void openUserPicker(Activity activity, java.util.ArrayList<String> userIds, String title) {
		showUsers(activity, userIds, title);
	}

	public static void openMemberList(Activity activity, java.util.ArrayList<String> userIds) {
		showUsers(activity, userIds, "");
	}

	/** A form field's colleague: their card. */
	public static void openMemberPicker(Activity activity, String userId) {
		com.jalvenix.content.GroupInfoContent.GroupUser user = com.jalvenix.service.DataService.getInstance().getGroupUser(userId);
		if (user != null) {
			openUserInfo(activity, user);
		}
	}

	/** A form field's link, in the browser. */
	public static void openLink(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
	}

	/** A form field's file: downloaded and opened. */
	public static void openAttachment(Activity activity, String url) {
		FileOpener.getInstance().openFile(url, "");
	}

	/** A form field's place, in a map app. */
	public static void openLocation(Activity activity, String place) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=" + android.net.Uri.encode(place))));
	}

	/** A form field's department. */
	public static void openDepartment(Activity activity, String groupId) {
		openGroupInfos(activity, new java.util.ArrayList<String>(java.util.Collections.singletonList(groupId)));
	}

	/** Pictures for a form (PhotoPickerActivity): answers request 11 with key_photos. */
	public static void openAlbum(Activity activity, boolean single) {
		openPhotoPicker(activity, single);
	}

	public static void openAlbum(Activity activity) {
		openPhotoPicker(activity, false);
	}

	public static void openPhotoAlbum(Activity activity, boolean single) {
		openPhotoPicker(activity, single);
	}

	public static void startAlbum(Activity activity, boolean single) {
		openPhotoPicker(activity, single);
	}

	public static void startChooseAttachments(Activity activity) {
		openFileChooser(activity, 31);
	}

	/** A file for a form (FileChooserActivity): answers request 31. */
	public static void openAttachment(Activity activity) {
		openFileChooser(activity, 31);
	}

	public static void openFileChooser(Activity activity, boolean single) {
		openFileChooser(activity, 31);
	}

	/** Shows the colleagues userIds (the colleague picker limited to them). */
	public static void showUsers(Activity activity, java.util.ArrayList<String> userIds, String title) {
		openUserPicker(activity, 0, userIds, new java.util.ArrayList<String>(userIds));
	}

	// ---- table apps ----

	/** A new record of table app appId, or the editor of app (CreateExcelActivity): request 83, an edit answers 63. */
	public static void openExcelEdit(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent app, boolean reload) {
		Intent intent = screen(activity, "com.jalvenix.activity.CreateExcelActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", app);
		intent.putExtra("INTENT_CREATE_FROM_NOTICE", reload);
		activity.startActivityForResult(intent, 83);
	}

	/** A table app record's detail (CustomFlowDetailActivity): a delete answers 62, an edit 63. */
	public static void openExcelDetail(Activity activity, String appId, String id) {
		openCustomFlowDetail(activity, appId, id);
	}

	/** A record's followers (SelectGroupUserActivity in mode), answering 36 with 58 and INTENT_JOB_FOLLOWERS_KEY. */
	public static void openFollowerPicker(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openUserSelect(activity, mode, groupId, users);
	}

	/** The colleague of a form's user field (one, users checked), answering 36 with 3 and INTENT_JOB_OWNERS_KEY. */
	public static void openGroupUserList(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		java.util.ArrayList<String> preset = new java.util.ArrayList<String>();
		for (com.jalvenix.content.GroupInfoContent.GroupUser user : users) {
			preset.add(user.getUser_id());
		}
		openUserPicker(activity, mode, null, preset, 1, 36);
	}

	/** The department of a form's department field (groupId picked), answering 36 with INTENT_GROUP_LIST_KEY. */
	public static void openItemPicker(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups,
			com.jalvenix.content.ExcelAppModuleContent.ApproverReferenceContent logic) {
		openGroupSelector(activity, mode, groupId, groups);
	}

	/** The departments of a form's departments field, answering 36 with INTENT_GROUP_LIST_KEY. */
	public static void openGroupInfoList(Activity activity, int mode, java.util.ArrayList<android.os.Parcelable> groups) {
		openGroupChooser(activity, mode, groups);
	}

	/** The customer of a form's customer field (type 9), answering 61. */
	public static void openPersonDetail(Activity activity, String userId, int count) {
		openCustomerPicker(activity, userId, count);
	}

	/** The place of a form's location field (type 20), answering 53. */
	public static void openSwitch(Activity activity, boolean outer) {
		openLocationPicker(activity, outer);
	}

	/** A form field's customer (type 9). */
	public static void openType9ValueDetail(Activity activity, String customerId) {
		openCustomerDetail(activity, customerId);
	}

	/** A form field's sales opportunity (type 10). */
	public static void openType10ValueDetail(Activity activity, String opportunityId) {
		openSaleChance(activity, opportunityId);
	}

	/** A form field's project (type 11). */
	public static void openType11ValueDetail(Activity activity, String projectId) {
		openProjectDetail(activity, projectId);
	}

	/** A form field's task (type 13). */
	public static void openType13ValueDetail(Activity activity, String taskId) {
		openTaskDetail(activity, taskId);
	}

	/** A form field's sales target (type 14). */
	public static void openType14ValueDetail(Activity activity, String targetId) {
		openSaleTarget(activity, targetId);
	}

	/** A form field's department. */
	public static void openGroupDetail(Activity activity, String groupId) {
		openGroupInfo(activity, groupId);
	}

	/** A form field's colleagues. */
	public static void openUserList(Activity activity, java.util.ArrayList<String> userIds, String title) {
		openMemberList(activity, userIds, title);
	}

	/** A record (id) of another table app (appId) that a form field refers to. */
	public static void openAppDetail(Activity activity, String appId, String id) {
		openExcelDetail(activity, appId, id);
	}

	/** A voice file for a form's attachment field, from the file chooser (31). */
	public static void openAudioChooser(Activity activity) {
		openFileChooser(activity);
	}

	/**
	 * The value of a form's option field (ExcelOptionPickerActivity: one of value's options for type
	 * 7, several otherwise), or of a related-object field (types 10, 11, 13, 14: the related object
	 * chooser); answers 79 with INTENT_APPLICATION_CHOOSE_DATA_KEY.
	 */
	public static void openOptionPicker(Activity activity, com.jalvenix.content.ShenpiCustomValueContent value,
			com.jalvenix.content.ShenpiCustomItemContent.OptionRefContent optionsRef, String title) {
		if (java.util.Arrays.asList("10", "11", "13", "14").contains(value.getType())) {
			openValueChooser(activity, value, "");
			return;
		}
		openReferenceOptionPicker(activity, value, optionsRef, title, null);
	}

	/** As openOptionPicker, the options being the records of the app optionsRef names when it names one. */
	public static void openReferenceOptionPicker(Activity activity, com.jalvenix.content.ShenpiCustomValueContent value,
			com.jalvenix.content.ShenpiCustomItemContent.OptionRefContent optionsRef, String title,
			com.jalvenix.content.ExcelAppModuleContent.ApproverReferenceContent logic) {
		Intent intent = screen(activity, "com.jalvenix.activity.ExcelOptionPickerActivity");
		intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", value);
		intent.putExtra("INTENT_EXCEL_OPTION_REF", optionsRef);
		intent.putExtra("INTENT_EXCEL_ITEM_NAME", title);
		activity.startActivityForResult(intent, 79);
	}

	/** A sub-table row's editor (CustomFlowArrayEditActivity) on request 87 (a row given to the editor is editable). */
	public static void openExcelItemEditor(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent content,
			com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem item, int index, String key, String name, boolean canEdit) {
		openExcelItemEdit(activity, appId, content, item, index, key, name);
	}

	/**
	 * The one-row table of a special field (its template tpl) in the row editor, on request 96: it
	 * answers with the field's index and the filled row.
	 */
	public static void openExcelTable(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent content,
			com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem tpl, int index, String key, String name, boolean special) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowArrayEditActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", content);
		intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", tpl);
		intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
		intent.putExtra("INTENT_EXCEL_ITEM_KEY", key);
		intent.putExtra("INTENT_EXCEL_ITEM_NAME", name);
		activity.startActivityForResult(intent, 96);
	}

	/** The records filter of a table app (ExcelFilterActivity), answering 75 with INTENT_EXCEL_FILTER_VALUES. */
	public static void openExcelFilter(Activity activity, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem appConfig,
			com.jalvenix.content.FilterListContent filterValues) {
		Intent intent = screen(activity, "com.jalvenix.activity.ExcelFilterActivity");
		intent.putExtra("INTENT_EXCEL_APP_CONFIG", appConfig);
		intent.putExtra("INTENT_EXCEL_FILTER_VALUES", filterValues);
		activity.startActivityForResult(intent, 75);
	}

	/** A custom flow record (CustomFlowDetailActivity); an edit of it answers 63. */
	public static void openCustomFlowDetail(Activity activity, String appId, String id) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowDetailActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_ID", id);
		activity.startActivityForResult(intent, 63);
	}

	/** One action (code) at a custom flow record's current step; answers 63 with the changed record. */
	public static void openCustomFlowEdit(Activity activity, com.jalvenix.content.ExcelAppModuleContent content, String action) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowEditActivity");
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", content);
		intent.putExtra("INTENT_EXCEL_ACTION", action);
		activity.startActivityForResult(intent, 63);
	}

	/** The records of a custom flow app of one list type (CustomFlowListActivity). */
	public static void openCustomFlowList(Activity activity, String appId, String listType) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowListActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_LIST_TYPE", listType);
		activity.startActivity(intent);
	}

	/** A sub-table row of a record, read-only (CustomFlowArrayDetailActivity); an edit answers 63. */
	public static void openExcelItemViewer(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent content,
			com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem item, int index, String key, String name, boolean canEdit) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowArrayDetailActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", content);
		intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", item);
		intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
		intent.putExtra("INTENT_EXCEL_ITEM_KEY", key);
		intent.putExtra("INTENT_EXCEL_ITEM_NAME", name);
		intent.putExtra("INTENT_EXCEL_CAN_EDIT", canEdit);
		activity.startActivityForResult(intent, 87);
	}

	/** A sub-table row's editor (CustomFlowArrayEditActivity), answering 87. */
	public static void openExcelItemEdit(Activity activity, String appId, com.jalvenix.content.ExcelAppModuleContent content,
			com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem item, int index, String key, String name) {
		Intent intent = screen(activity, "com.jalvenix.activity.CustomFlowArrayEditActivity");
		intent.putExtra("INTENT_EXCEL_APP_ID", appId);
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", content);
		intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", item);
		intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
		intent.putExtra("INTENT_EXCEL_ITEM_KEY", key);
		intent.putExtra("INTENT_EXCEL_ITEM_NAME", name);
		activity.startActivityForResult(intent, 87);
	}

	/** The steps of a custom flow record: its detail screen, where the current step shows. */
	public static void openFlowProgress(Activity activity, com.jalvenix.content.ExcelAppModuleContent content) {
		openCustomFlowDetail(activity, content.getApp_id(), content.getId());
	}

	// ---- chat ----

	/** The chat screen on chatId: a group id, "p2p_" + a user id, or a private chat "ssl_" + a user id. */
	public static void openChatById(Context context, String chatId) {
		if (chatId.startsWith("ssl_")) {
			openPrivateChat(context, chatId.substring(4));
			return;
		}
		Intent intent = screen(context, "com.jalvenix.activity.ChatActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", chatId);
		context.startActivity(intent);
	}

	/** The chat with a group. */
	public static void openGroupChat(Context context, String groupId) {
		openChatById(context, groupId);
	}

	/** The chats chatIds, as pages, showing index first (the Messages tab's conversations). */
	public static void openChats(Context context, java.util.ArrayList<String> chatIds, int index) {
		Intent intent = screen(context, "com.jalvenix.activity.ChatActivity");
		intent.putStringArrayListExtra("INTENT_CHAT_IDS_KEY", chatIds);
		intent.putExtra("INTENT_CHAT_INDEX_KEY", index);
		context.startActivity(intent);
	}

	/**
	 * The chat with a user; file (forwarded) or text is sent into it once it shows. nickname and
	 * avatar name the user until the organization has them.
	 */
	public static void openChat(Activity activity, String userId, String nickname, String avatar,
			com.jalvenix.content.GroupFileListContent.GroupFileContent file, String text) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChatActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", "p2p_" + userId);
		intent.putExtra("INTENT_GROUP_FILE_KEY", (java.io.Serializable) file);
		intent.putExtra("INTENT_CHAT_CONTENT_KEY", text);
		intent.putExtra("INTENT_USER_NICKNAME_KEY", nickname);
		intent.putExtra("INTENT_USER_AVATAR_KEY", avatar);
		activity.startActivity(intent);
	}

	public static void openChat(Activity activity, String userId, String nickname, String avatar,
			com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		openChat(activity, userId, nickname, avatar, file, "");
	}

	/** A colleague's card (UserInfoActivity). */
	public static void openUserInfo(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		Intent intent = screen(activity, "com.jalvenix.activity.UserInfoActivity");
		intent.putExtra("INTENT_USER_INFO_KEY", (android.os.Parcelable) user);
		activity.startActivity(intent);
	}

	public static void toUserInfo(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserInfo(activity, user);
	}

	/** Renewing a group's paid plan (a group's payment notice): the renewal page in the browser. */
	public static void openGroupRenew(Activity activity, String groupId) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("https://www.app.example/group_renew.php?group_id=" + android.net.Uri.encode(groupId))));
	}

	/** The private (self-destructing) chat with a user. */
	public static void openPrivateChat(Context context, String userId) {
		Intent intent = screen(context, "com.jalvenix.activity.PrivateChatActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", "ssl_" + userId);
		context.startActivity(intent);
	}

	/** Picks the people of a new chat: type 3 a chat, 19 a private chat (SelectGroupUserActivity). */
	public static void startChatActivity(Activity activity, int chooseType, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		Intent intent = screen(activity, "com.jalvenix.activity.SelectGroupUserActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", chooseType);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
		activity.startActivity(intent);
	}

	/**
	 * The people picker that makes a task of a message (chooseType 5: "dispatch"): the task's group,
	 * the task being changed and its cycle, the message (msgId, its text, file address, length and
	 * file id), the project and the shared file.
	 */
	public static void toForward(Activity activity, int chooseType, String groupId, String jobId, String cycleEnable,
			String editGroupId, String msgId, String content, String fileUrl, String fileLength, String fileId,
			String editProjectId, String jobEditGroupId, String projectId, android.os.Parcelable shareFile) {
		Intent intent = screen(activity, "com.jalvenix.activity.SelectGroupUserActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", chooseType);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
		intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", editGroupId.equals("") ? jobEditGroupId : editGroupId);
		intent.putExtra("INTENT_MSG_ID_KEY", msgId);
		intent.putExtra("INTENT_JOB_CONTENT_KEY", content);
		intent.putExtra("INTENT_MSG_FILE_URL_KEY", fileUrl);
		intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", fileLength);
		intent.putExtra("INTENT_MSG_FILE_ID_KEY", fileId);
		intent.putExtra("INTENT_JOB_EDIT_PROJECT_KEY", editProjectId);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putExtra("INTENT_SHARE_FILE_KEY", shareFile);
		activity.startActivity(intent);
	}

	public static void openCreateTask(Activity activity, int chooseType, String groupId, String jobId, String cycleEnable,
			String editGroupId, String msgId, String content, String fileUrl, String fileLength, String fileId,
			String editProjectId, String jobEditGroupId, String projectId, android.os.Parcelable shareFile) {
		toForward(activity, chooseType, groupId, jobId, cycleEnable, editGroupId, msgId, content, fileUrl, fileLength,
				fileId, editProjectId, jobEditGroupId, projectId, shareFile);
	}

	/** Who voted on a message (ChatOperateDialog). */
	public static void toVoterList(Activity activity, com.jalvenix.content.ChatOperateContent.ChatOperateDataWrapper votes) {
		Intent intent = screen(activity, "com.jalvenix.activity.VoterListActivity");
		intent.putExtra("INTENT_VOTE_DATA_KEY", votes);
		activity.startActivity(intent);
	}

	/** The task cards of a chat's task notices (group: the group's name). */
	public static void openTaskDetail(Activity activity, String groupName, int index, java.util.ArrayList<String> jobIds) {
		openJobDetail(activity, groupName, index, jobIds);
	}

	/** Pictures to send: answers requestCode with "key_photos", the chosen paths. */
	public static void openPhotoPicker(Activity activity, int requestCode) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.PhotoPickerActivity"), requestCode);
	}

	/** The private chat's album (request 11); single: one picture only. */
	public static void toPhotoPicker(Activity activity, boolean single) {
		Intent intent = screen(activity, "com.jalvenix.activity.PhotoPickerActivity");
		intent.putExtra("INTENT_SINGLE_CHOICE_KEY", single);
		activity.startActivityForResult(intent, 11);
	}

	/** A file to send: answers requestCode with INTENT_CHOOSE_FILE_KEY (its path) and _NAME_KEY. */
	public static void openFileChooser(Activity activity, int requestCode) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.FileChooserActivity"), requestCode);
	}

	// ---- files ----

	/** The file folders: groups, discussions, projects, "only me" and the company's folders (UserFileActivity). */
	public static void openFiles(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.UserFileActivity"));
	}

	/** The files and pictures of a folder of any kind (GroupFilePicListActivity). */
	public static void openFolder(Activity activity, com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent folder) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupFilePicListActivity");
		intent.putExtra("INTENT_FOLDER_KEY", (android.os.Parcelable) folder);
		activity.startActivity(intent);
	}

	/** A project's folder (ProjectDetailActivity). */
	public static void openFileGroup(Activity activity, com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent folder) {
		openFolder(activity, folder);
	}

	/** UserFileActivity in entryMode (ENTRY_MODE_OPEN_FOLDER: the projects under folder). */
	public static void openFolderOfType(Activity activity, int entryMode,
			com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent folder) {
		Intent intent = screen(activity, "com.jalvenix.activity.UserFileActivity");
		intent.putExtra(AppConstants.ENTRY_MODE_KEY, entryMode);
		intent.putExtra(AppConstants.OPEN_FOLDER_PROJECT_KEY, (android.os.Parcelable) folder);
		activity.startActivity(intent);
	}

	/** Makes a folder (folder null) or renames folder; answers REQUEST_REFRESH_FOLDERS with RESULT_OK. */
	public static void openFolderEditor(Activity activity, com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent folder) {
		Intent intent = screen(activity, "com.jalvenix.activity.FolderEditActivity");
		intent.putExtra(AppConstants.EDIT_FOLDER_KEY, (android.os.Parcelable) folder);
		activity.startActivityForResult(intent, AppConstants.REQUEST_REFRESH_FOLDERS);
	}

	/** Where an upload goes: answers REQUEST_SELECT_FOLDER with SELECTED_FOLDER_TYPE_KEY and SELECTED_FOLDER_ID_KEY. */
	public static void openUploadChooser(Activity activity, String action) {
		Intent intent = screen(activity, "com.jalvenix.activity.FolderChooseActivity");
		intent.putExtra(AppConstants.FOLDER_ACTION_KEY, action);
		activity.startActivityForResult(intent, AppConstants.REQUEST_SELECT_FOLDER);
	}

	/** A file action on fileId: MOVE_FOLDER_ACTION picks a folder and moves the file there (answers REQUEST_CODE_FILE). */
	public static void navigate(Activity activity, String action, String fileId, String extra) {
		if (AppConstants.MOVE_FOLDER_ACTION.equals(action)) {
			Intent intent = screen(activity, "com.jalvenix.activity.FolderChooseActivity");
			intent.putExtra(AppConstants.FOLDER_ACTION_KEY, action);
			intent.putExtra(AppConstants.FOLDER_FILE_ID_KEY, fileId);
			activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_FILE);
		}
	}

	/** Sends file to a colleague or a group: the contact picker, then their chat. */
	public static void openFile(Activity activity, com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseOrganizationActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		intent.putExtra("INTENT_SHARE_FILE_KEY", (android.os.Parcelable) file);
		activity.startActivity(intent);
	}

	/** Mail (MailLauncher, used by the file share dialog): the setup of a mail account. */
	public static void openMailSetup(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.mail.MailChooseProviderActivity"));
	}

	/** Mail: a new mail to the addresses to, with subject and body. */
	public static void openMailCompose(Activity activity, java.util.ArrayList<String> to, String subject, String body) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.MailComposeActivity");
		intent.putStringArrayListExtra("INTENT_MAIL_TO_KEY", to);
		intent.putExtra("INTENT_MAIL_SUBJECT_KEY", subject);
		intent.putExtra("INTENT_MAIL_BODY_KEY", body);
		activity.startActivity(intent);
	}

	/** Mail: the mails that search finds, under title. */
	public static void openMailList(Activity activity, com.fsck.k9.search.LocalSearch search, String title) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.MailListActivity");
		intent.putExtra("INTENT_MAIL_SEARCH_KEY", search);
		intent.putExtra("INTENT_MAIL_TITLE_KEY", title);
		activity.startActivity(intent);
	}

	/** The search of everything for keyword, opened on the page type ("文件": files). */
	public static void openSearch(Activity activity, String keyword, String type) {
		Intent intent = screen(activity, "com.jalvenix.activity.SearchActivity");
		intent.putExtra("INTENT_SEARCH_KEY", keyword);
		intent.putExtra("INTENT_SEARCH_TYPE_KEY", type);
		activity.startActivity(intent);
	}

	// ---- colleagues ----

	/**
	 * A status that is a check-in action ("34-checkin", "28-go_to_work", "31-go_off_work"): the
	 * user's own check-in page, on request 42.
	 */
	public static void startStatusAction(Activity activity, String action) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.CompanyCheckInActivity"), 42);
	}

	/** Asks to give up the running pomodoro (FinishTomatoActivity): RESULT_OK on request 35 once it ended. */
	public static void confirmFinishCurrentTask(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.FinishTomatoActivity"), 35);
	}

	/** The organization picker in mode with a job's extras (the same as openMemberSelector), on request 36. */
	public static void openChooseOrganization(Activity activity, int mode, String groupId, String jobId, String cycleEnable,
			String visible, String shareText, String jobContent, String msgId, String fileUrl, String fileLength,
			String fileId, String editGroupPerm, String projectId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openMemberSelector(activity, mode, groupId, jobId, cycleEnable, visible, shareText, jobContent, msgId, fileUrl,
				fileLength, fileId, editGroupPerm, projectId, users);
	}

	/**
	 * A job's project chooser (ChooseProjectActivity): the projects of groupId, or the
	 * cross-department ones; RESULT_OK with INTENT_PROJECT_ID_KEY on request 44.
	 */
	public static void openChooseProject(Activity activity, String jobId, String groupId, String projectId,
			String cycleEnable, boolean crossDept, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseProjectActivity");
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
		intent.putExtra("INTENT_PROJECT_CROSSDEP_KEY", crossDept);
		if (users != null) {
			intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
		}
		activity.startActivityForResult(intent, 44);
	}

	/** The colleagues screen on its own (not as the main host's tab: back just closes it). */
	public static void openColleagues(Activity activity, boolean standalone) {
		Intent intent = screen(activity, "com.jalvenix.activity.OrganizationActivity");
		intent.putExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", standalone);
		activity.startActivity(intent);
	}

	/** The CRM sales team's organization, on its own; marginButton: the search button's layout. */
	public static void openSalesTeam(Activity activity, boolean marginButton) {
		Intent intent = screen(activity, "com.jalvenix.activity.OrganizationActivity");
		intent.putExtra("INTENT_IS_CRM_ORGATION", true);
		intent.putExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", true);
		intent.putExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", marginButton);
		activity.startActivity(intent);
	}

	/** A department's page (SettingGroupsActivity). */
	public static void openGroupInfo(Activity activity, String groupId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.SettingGroupsActivity").putExtra("INTENT_GROUP_ID_KEY", groupId));
	}

	public static void toGroupInfoActivity(Activity activity, String groupId) {
		openGroupInfo(activity, groupId);
	}

	/**
	 * The projects of a department (groupId), or with "" the cross-department (crossDep), the
	 * favourite (favorite) or the personal ones (GroupProjectListActivity); request 47, answered
	 * with INTENT_PROJECT_COUNT_KEY and INTENT_PROJECT_ARCHIVE_KEY.
	 */
	public static void openProjectList(Activity activity, String groupId, boolean crossDep, boolean favorite,
			String projectCount, String archiveCount) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupProjectListActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_PROJECT_CROSSDEP_KEY", crossDep);
		intent.putExtra("INTENT_PROJECT_FAVORITE_KEY", favorite);
		intent.putExtra("INTENT_PROJECT_COUNT_KEY", projectCount);
		intent.putExtra("INTENT_PROJECT_ARCHIVE_KEY", archiveCount);
		activity.startActivityForResult(intent, 47);
	}

	public static void openGroupProjects(Activity activity, String groupId, boolean crossDep, boolean favorite,
			String projectCount, String archiveCount) {
		openProjectList(activity, groupId, crossDep, favorite, projectCount, archiveCount);
	}

	/** The files of a group or of a 1:1 chat ("p2p_" + user id): GroupFilePicListActivity. */
	public static void openGroupFiles(Activity activity, String groupId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.GroupFilePicListActivity").putExtra("INTENT_GROUP_ID_KEY", groupId));
	}

	public static void openFileList(Activity activity, String groupId) {
		openGroupFiles(activity, groupId);
	}

	/** The customers of a member (the CRM customer book on that member). */
	public static void openCustomerList(Activity activity, String userId, int type) {
		Intent intent = screen(activity, "com.jalvenix.activity.crm.CrmCustomerListActivity");
		intent.putExtra("INTENT_USER_ID_KEY", userId);
		intent.putExtra("INTENT_CUSTOMER_LIST_TYPE_KEY", type);
		activity.startActivity(intent);
	}

	/**
	 * The general colleague picker (UserPickerActivity) for mode 6: the colleagues of range
	 * (everyone when null or empty), preset checked, at most max (no limit when 0 or less); answers
	 * result 3 with INTENT_JOB_OWNERS_KEY, here on request 97.
	 */
	public static void openUserChooser(Activity activity, int mode, java.util.ArrayList<String> range,
			java.util.ArrayList<String> preset, int max) {
		openUserPicker(activity, mode, range, preset, max, 97);
	}

	public static void openUserSelect(Activity activity, int mode, java.util.ArrayList<String> range,
			java.util.ArrayList<String> preset, int max) {
		openUserPicker(activity, mode, range, preset, max, 97);
	}

	/** The general colleague picker on request 36 (see openUserChooser). */
	public static void openUserPicker(Activity activity, int mode, java.util.ArrayList<String> range,
			java.util.ArrayList<String> preset) {
		openUserPicker(activity, mode, range, preset, 0, 36);
	}

	public static void openGroupMemberPicker(Activity activity, int mode, java.util.ArrayList<String> checked,
			java.util.ArrayList<String> range, int max) {
		openUserPicker(activity, mode, range, checked, max, 36);
	}

	private static void openUserPicker(Activity activity, int mode, java.util.ArrayList<String> range,
			java.util.ArrayList<String> preset, int max, int requestCode) {
		Intent intent = screen(activity, "com.jalvenix.activity.UserPickerActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putStringArrayListExtra("INTENT_USER_RANGE_KEY", range);
		intent.putStringArrayListExtra("INTENT_USER_PRESET_KEY", preset);
		intent.putExtra("INTENT_USER_MAX_KEY", max);
		activity.startActivityForResult(intent, requestCode);
	}

	/** The referral programme's rules (when the user has no referral link yet). */
	public static void openReferralRules(Context context) {
		openTuiGuangProtocol(context, "", false);
	}

	/** Edits and posts a status card to Weibo: type 2 Sina, 1 Tencent (ShareUserStatusByWeiboActivity). */
	public static void openWeiboShare(Activity activity, String content, String picPath, int type) {
		Intent intent = screen(activity, "com.jalvenix.activity.ShareUserStatusByWeiboActivity");
		intent.putExtra("INTENT_SHARE_STATE_CONTENT_KEY", content);
		intent.putExtra("INTENT_SHARE_STATE_PIC_KEY", picPath);
		intent.putExtra("INTENT_THIRD_SITE_TAG_KEY", type);
		activity.startActivity(intent);
	}

	/** A department's members, without the manager actions. */
	public static void openGroupContacts(Activity activity, String groupId) {
		openGroupMembers(activity, groupId, false);
	}

	/** The main host (after leaving a department). */
	public static void openHome(Activity activity) {
		openMain(activity);
	}

	/** The user's companies, to pick one (after leaving the current company). */
	public static void toMainPage(Context context, java.util.ArrayList<com.jalvenix.content.OrganizationInfoContent> companies,
			boolean fromLogin, boolean newUser) {
		openCompanySetup(context, companies, fromLogin, newUser);
	}

	/** The album (request 11, "key_photos"); single: one picture. */
	public static void openPhotoPicker(Activity activity, boolean single) {
		toPhotoPicker(activity, single);
	}

	public static void toPickPhoto(Activity activity, boolean single) {
		toPhotoPicker(activity, single);
	}

	/** Crops the picture at uri to a square (see startPhotoZoom). */
	public static void openImageCrop(Activity activity, android.net.Uri uri, int requestCode) {
		startPhotoZoom(activity, uri, requestCode);
	}

	public static void toCropPickedPhoto(Activity activity, android.net.Uri uri, int requestCode) {
		startPhotoZoom(activity, uri, requestCode);
	}

	public static void toCropTakenPhoto(Activity activity, android.net.Uri uri, int requestCode) {
		startPhotoZoom(activity, uri, requestCode);
	}

	/** The departments with these ids (DepartmentListActivity). */
	public static void openGroupInfos(Activity activity, java.util.ArrayList<String> groupIds) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.DepartmentListActivity").putStringArrayListExtra("INTENT_GROUP_LIST_KEY", groupIds));
	}

	/** A department's members; showOperate: with the manager actions. */
	public static void openGroupMembers(Activity activity, String groupId, boolean showOperate) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupMemberManageActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", showOperate);
		activity.startActivity(intent);
	}

	/** A department's options: rename, picture, parent department, dissolve. */
	public static void openGroupOptions(Activity activity, String groupId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.GroupOptionsActivity").putExtra("INTENT_GROUP_ID_KEY", groupId));
	}

	/** Creates a department under parentId ("" for the company itself). */
	public static void openCreateGroup(Activity activity, String parentId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.CreateGroupActivity").putExtra("INTENT_GROUP_ID_KEY", parentId));
	}

	public static void toCreateGroupActivity(Activity activity, String parentId) {
		openCreateGroup(activity, parentId);
	}

	public static void openCreateSubGroup(Activity activity, String groupId) {
		openCreateGroup(activity, groupId);
	}

	/** Adds a member: to the company ("" groupId) by account, or to a department from the company. */
	public static void toAddMemberActivity(Activity activity, String groupId) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.AddMemberActivity").putExtra("INTENT_GROUP_ID_KEY", groupId));
	}

	public static void openAddGroupMember(Activity activity, String groupId) {
		toAddMemberActivity(activity, groupId);
	}

	public static void toAddGroupMember(Activity activity, String groupId) {
		toAddMemberActivity(activity, groupId);
	}

	public static void startInviteMember(Activity activity, String groupId) {
		toAddMemberActivity(activity, groupId);
	}

	/**
	 * The department picker (ChooseOrganizationActivity) in mode: 1 a department's new parent
	 * (groupId the department), 2 a member's departments (groupId the member's user id), 4 members
	 * to add to the department groupId; the others as their callers say. Answers request 36.
	 */
	public static void openGroupSelector(Activity activity, int mode, String groupId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		Intent intent = screen(activity, "com.jalvenix.activity.ChooseOrganizationActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		if (groups != null) {
			intent.putExtra("INTENT_GROUP_LIST_KEY", groups);
		}
		activity.startActivityForResult(intent, 36);
	}

	public static void toChangeDepartment(Activity activity, int mode, String userId, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		openGroupSelector(activity, mode, userId, groups);
	}

	/** Managing a department's members and sub-departments (ChooseOrganizationActivity mode 7). */
	public static void openGroupManage(Activity activity, String groupId) {
		openGroupSelector(activity, 7, groupId, null);
	}

	public static void toUserInfoActivity(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserInfo(activity, user);
	}

	/** A colleague's card by id; the organization's entry when there is one. */
	public static void openUserInfo(Activity activity, String userId, String nickname, String avatar,
			com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		com.jalvenix.content.GroupInfoContent.GroupUser user = com.jalvenix.service.DataService.getInstance().getGroupUser(userId);
		if (user == null) {
			user = new com.jalvenix.content.GroupInfoContent.GroupUser();
			user.setUser_id(userId);
			user.setNickname(nickname);
			user.setAvatar(avatar);
		}
		openUserInfo(activity, user);
	}

	/** A member's details (SettingUserDetailActivity), request 39; onlyChangeInfo: no department or removal actions. */
	public static void openUserDetail(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user,
			com.jalvenix.content.MemberInfoContent.MemberDetailInfo detail, boolean onlyChangeInfo) {
		Intent intent = screen(activity, "com.jalvenix.activity.SettingUserDetailActivity");
		intent.putExtra("INTENT_USER_INFO_KEY", (android.os.Parcelable) user);
		if (detail != null) {
			intent.putExtra("INTENT_USER_DETAIL_INFO_KEY", detail);
		}
		intent.putExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", onlyChangeInfo);
		activity.startActivityForResult(intent, 39);
	}

	public static void openUserDetail(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserDetail(activity, user, null, false);
	}

	public static void openUserSetting(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserDetail(activity, user, null, false);
	}

	/**
	 * Picks who takes over a removed member's work (SelectTransferActivity), request 36; answers
	 * result 71 with INTENT_TRANFER_USER_ID_KEY.
	 */
	public static void toSelectTransferUser(Activity activity, int mode, java.util.ArrayList<String> ownerIds,
			java.util.ArrayList<String> groupUserIds, int count, String userName, String tips) {
		Intent intent = screen(activity, "com.jalvenix.activity.SelectTransferActivity");
		intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mode);
		intent.putStringArrayListExtra("INTENT_JOB_OWNERS_KEY", ownerIds);
		intent.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", groupUserIds);
		intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", count);
		intent.putExtra("INTENT_GROUP_USER_NAME", userName);
		intent.putExtra("INTENT_GROUP_ARRARY_NAME", tips);
		activity.startActivityForResult(intent, 36);
	}

	// ---- check-in ----

	/** The user's own check-in page (CompanyCheckInActivity): the "打考勤" action and the "考勤" app. */
	public static void openAttendance(Context context) {
		context.startActivity(screen(context, "com.jalvenix.activity.CompanyCheckInActivity"));
	}

	/** The "签到" quick action: the user's own check-in page; fromShortcut changes nothing there. */
	public static void openSignIn(Context context, boolean fromShortcut) {
		openAttendance(context);
	}

	/** The company attendance board (CompanyCheckinStateActivity). */
	public static void openCheckin(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.CompanyCheckinStateActivity"));
	}

	/** The check-in with a photo (CheckinSubmitActivity); the stored punch comes back with result 77. */
	public static void openCheckinSubmit(Activity activity, String photoPath, String remark,
			com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		Intent intent = screen(activity, "com.jalvenix.activity.CheckinSubmitActivity");
		intent.putExtra("INTENT_CHECK_IN_PHOTO_KEY", photoPath);
		intent.putExtra("INTENT_CHECK_IN_REMARK_KEY", remark);
		intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", item);
		activity.startActivityForResult(intent, 77);
	}

	public static void openCheckInPhotoSubmit(Activity activity, String photoPath, String remark,
			com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		openCheckinSubmit(activity, photoPath, remark, item);
	}

	/** Where the member was (CheckinLocationActivity): a map at lat/lng; with the punch made there, if any. */
	public static void openCheckinLocation(Activity activity, String userId, String lat, String lng,
			com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		Intent intent = screen(activity, "com.jalvenix.activity.CheckinLocationActivity");
		intent.putExtra("INTENT_USER_ID_KEY", userId);
		intent.putExtra("INTENT_LOCATION_LAT_KEY", lat);
		intent.putExtra("INTENT_LOCATION_LONG_KEY", lng);
		intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", item);
		activity.startActivity(intent);
	}

	public static void showUserLocation(Activity activity, String userId, String lat, String lng,
			com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		openCheckinLocation(activity, userId, lat, lng, item);
	}

	public static void launchUserLocation(Activity activity, String userId, String lat, String lng) {
		openCheckinLocation(activity, userId, lat, lng, null);
	}

	/** A punch with a photo and no position (CheckinRecordActivity): its time, note and photo. */
	public static void openCheckinRecord(Activity activity, String userId,
			com.jalvenix.content.CheckinListContent.CheckinItemContent item, Object unused) {
		Intent intent = screen(activity, "com.jalvenix.activity.CheckinRecordActivity");
		intent.putExtra("INTENT_USER_ID_KEY", userId);
		intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", item);
		activity.startActivity(intent);
	}

	/** The company's attendance rules (CheckinRuleListActivity). */
	public static void launchCheckinSetting(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.CheckinRuleListActivity"));
	}

	/** Edits rule position of the set (-1: a new rule) in SettingCheckInActivity; the saved set comes back with result 73. */
	public static void openCheckinRule(Activity activity, com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent rules, int position) {
		Intent intent = screen(activity, "com.jalvenix.activity.SettingCheckInActivity");
		if (position >= 0) {
			intent.putExtra("INTENT_CHECK_DETAIL_INFO_KEY", (android.os.Parcelable) rules.getAtd_configs().get(position));
		}
		intent.putExtra("INTENT_CHECK_DETAIL_CONTENT_KEY", (android.os.Parcelable) rules);
		intent.putExtra("INTENT_CHECK_DETAIL_POSITION_KEY", position);
		activity.startActivityForResult(intent, 73);
	}

	/** The workdays of a rule (WorkdaySettingActivity), answering request 52 with the rule. */
	public static void openWorkdaySetting(Activity activity, com.jalvenix.content.CheckinSettingContent setting) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.WorkdaySettingActivity")
				.putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (android.os.Parcelable) setting), 52);
	}

	/** An office where the phone is now (AddLocationActivity), answering request 53. */
	public static void openAddLocation(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.AddLocationActivity"), 53);
	}

	/** A Wi-Fi the phone sees (ScanWifiActivity), answering request 76. */
	public static void openScanWifi(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.ScanWifiActivity"), 76);
	}

	/** Picks colleagues (SelectGroupUserActivity in mode), answering request 36. */
	public static void openSelectUsers(Activity activity, int mode, String groupId,
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		openUserSelect(activity, mode, groupId, users);
	}

	/** Picks departments (ChooseOrganizationActivity in mode), answering request 36. */
	public static void openSelectGroups(Activity activity, java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups, int mode) {
		openGroupSelector(activity, mode, "", groups);
	}

	/** The company Wi-Fi a punch was made on. */
	public static void showWifiInfo(Activity activity, String wifiName) {
		new android.app.AlertDialog.Builder(activity).setTitle("公司Wi-Fi").setMessage(wifiName)
				.setPositiveButton("确定", null).show();
	}

	// ---- logs, appraisals ----

	/** A member's contribution to a department (GroupOneUserAppraiseActivity), from the department's ranking. */
	public static void openGroupUserDetail(Activity activity, String userId, String groupId) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupOneUserAppraiseActivity");
		intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		activity.startActivity(intent);
	}

	/** The execution index (AppraiseActivity) with the analysis already loaded. */
	public static void openAnalysis(Activity activity, com.jalvenix.content.UserAnalysisContent.UserAnalysis analysis) {
		Intent intent = screen(activity, "com.jalvenix.activity.AppraiseActivity");
		intent.putExtra("INTENT_ANALYSIS_KEY", analysis);
		activity.startActivity(intent);
	}

	/** The execution index (AppraiseActivity); it loads the analysis itself. */
	public static void openExecution(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.AppraiseActivity"));
	}

	/** The daily report table (WorkLogActivity). */
	public static void openLog(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.WorkLogActivity"));
	}

	public static void openDailyReport(Activity activity) {
		openLog(activity);
	}

	/** A department's log of a day with its likes and comments (GroupLogDetailActivity). */
	public static void openGroupLogDetail(Activity activity, String groupId, hirondelle.date4j.DateTime date) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupLogDetailActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_DATETIME_KEY", date);
		activity.startActivity(intent);
	}

	/** A member's log of a day with its summary, likes and comments (UserLogDetailActivity). */
	public static void openUserLogDetail(Activity activity, String userId, hirondelle.date4j.DateTime date) {
		Intent intent = screen(activity, "com.jalvenix.activity.UserLogDetailActivity");
		intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
		intent.putExtra("INTENT_DATETIME_KEY", date);
		activity.startActivityForResult(intent, 42);
	}

	/**
	 * The editor of the signed-in user's summary of a day (LogContentEditActivity), request 0x28;
	 * answers RESULT_OK with INTENT_COMMENT_CONTENT_KEY and INTENT_FOLLWER_UIDS_KEY.
	 */
	public static void openLogContentEditor(Activity activity, hirondelle.date4j.DateTime date, String content,
			java.util.ArrayList<String> followers) {
		Intent intent = screen(activity, "com.jalvenix.activity.LogContentEditActivity");
		intent.putExtra("INTENT_DATETIME_KEY", date);
		intent.putExtra("INTENT_COMMENT_CONTENT_KEY", content);
		intent.putExtra("INTENT_FOLLWER_UIDS_KEY", followers == null ? new java.util.ArrayList<String>() : followers);
		activity.startActivityForResult(intent, 0x28);
	}

	/**
	 * A department's log for a day (GroupLogActivity), request 41; answers RESULT_OK with
	 * INTENT_GROUP_ID_KEY and the changed day counts in INTENT_COMMENT_SCORE_KEY.
	 */
	public static void toGroupUserLog(Activity activity, String groupId, hirondelle.date4j.DateTime date) {
		Intent intent = screen(activity, "com.jalvenix.activity.GroupLogActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_DATETIME_KEY", date);
		activity.startActivityForResult(intent, 41);
	}

	// ---- mail ----

	/** Mail setup for a listed provider (key MAIL_PROVIDER_*): address and password, then the automatic check. */
	public static void openProviderSetup(Activity activity, String providerKey) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.MailSetupAccountActivity");
		intent.putExtra("INTENT_MAIL_PROVIDER_KEY", providerKey);
		activity.startActivityForResult(intent, 0);
	}

	/** The manual IMAP/SMTP setup: a new account (isCreate, prefilled with name and password) or the saved one. */
	public static void openAdvancedSetup(Activity activity, String providerKey, String accountName, String password, boolean isCreate) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.MailAdvancedSetupActivity");
		intent.putExtra("INTENT_MAIL_PROVIDER_KEY", providerKey);
		intent.putExtra("INTENT_MAIL_ACCOUNT_NAME_KEY", accountName);
		intent.putExtra("INTENT_MAIL_ACCOUNT_PASSWORD_KEY", password);
		intent.putExtra("INTENT_MAIL_IS_CREATE_KEY", isCreate);
		activity.startActivityForResult(intent, 0);
	}

	public static void toMailManualSetup(Activity activity, String providerKey, String accountName, String password, boolean isCreate) {
		openAdvancedSetup(activity, providerKey, accountName, password, isCreate);
	}

	/** The mail list of a search (a folder's mails), titled with the search's name. */
	public static void openSearch(Activity activity, com.fsck.k9.search.LocalSearch search, boolean noThreading) {
		openMailList(activity, search, search.getName());
	}

	public static void openMailList(Activity activity, com.fsck.k9.search.LocalSearch search, boolean noThreading) {
		openMailList(activity, search, search.getName());
	}

	/** The mail settings (address, signature); a reset or new account comes back as result 61 or RESULT_OK. */
	public static void openMailSetting(Activity activity) {
		activity.startActivityForResult(screen(activity, "com.jalvenix.activity.mail.MailSettingActivity"), 0);
	}

	/** The editor of the mail signature. */
	public static void openSignatureSetting(Activity activity) {
		activity.startActivity(screen(activity, "com.jalvenix.activity.mail.MailSettingSignatureActivity"));
	}

	/** The text editor for a plan's content of type, titled title; the text comes back with request 81. */
	public static void toEditContent(Activity activity, String type, String content, String title) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.MailSettingSignatureActivity");
		intent.putExtra("INTENT_EDIT_TYPE_KEY", type);
		intent.putExtra("INTENT_EDIT_CONTENT", content);
		intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
		activity.startActivityForResult(intent, 81);
	}

	/** The reader of the mails refs, opened at index, titled name. */
	public static void openMailDetail(Activity activity, java.util.ArrayList<com.fsck.k9.mailstore.MessageReference> refs, int index, String name) {
		Intent intent = screen(activity, "com.jalvenix.activity.mail.EmailDetaiActivity");
		intent.putParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY", refs);
		intent.putExtra("INTENT_EMAIL_INDEX_KEY", index);
		intent.putExtra("INTENT_EMAIL_NAME_KEY", name);
		activity.startActivity(intent);
	}

	public static void toUserDetail(Activity activity, com.jalvenix.content.GroupInfoContent.GroupUser user) {
		openUserDetail(activity, user);
	}
}
