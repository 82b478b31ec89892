package com.jalvenix.service;

/**
 * The app's data hub: the signed-in company's organization, lists and caches, kept in memory
 * and refreshed from the server.
 */
public class DataService {

	private static DataService instance;

	public static synchronized DataService getInstance() {
		if (instance == null) {
			instance = new DataService();
		}
		return instance;
	}

	// ---- core ----

	/** The signed-in user's own folder under the app's folders (the shared one before sign-in). */
	public String getDataDirectory() {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		String uid = user == null || user.getId().equals("") ? "shared" : user.getId();
		return com.jalvenix.base.AppConstants.ROOT_DIR + "data/" + uid + "/";
	}

	/** The company's app configuration (apps, shortcuts, common apps), as the server last sent it. */
	private com.jalvenix.content.ApplicationConfigContent applicationConfig = null;

	public com.jalvenix.content.ApplicationConfigContent getApplicationConfig() {
		return applicationConfig;
	}

	public void setApplicationConfig(com.jalvenix.content.ApplicationConfigContent applicationConfig) {
		this.applicationConfig = applicationConfig;
	}

	/** Lets go of everything held in memory: the next getInstance() starts empty. */
	public void release() {
		synchronized (DataService.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * The server asked to wipe this device: the user's local data and session are deleted and the
	 * screens return to the login.
	 */
	public void cleanDevice() {
		deleteTree(new java.io.File(getDataDirectory()));
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.FILE_DIR));
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.IMAGE_DIR));
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.AUDIO_DIR));
		android.content.Context context = com.jalvenix.base.ContextHolder.getInstance().getContext();
		java.io.File[] copies = context == null ? null : context.getFilesDir().listFiles();
		if (copies != null) {
			for (java.io.File copy : copies) {
				if (copy.getName().startsWith("customers_") || copy.getName().startsWith("organization_")) {
					copy.delete();
				}
			}
		}
		setApplicationConfig(null);
		com.jalvenix.base.AppConfigs.putString(KEY_APP_CONFIG, "");
		com.jalvenix.base.AppConfigs.putString(KEY_SEARCH_HISTORY, "");
		com.jalvenix.base.AppConfigs.putString(KEY_RECENT_APPS, "");
		com.jalvenix.base.UserSession.clearSession(null);
		if (com.gardatra.groups.GroupsBaseActivity.currentActivity != null) {
			com.gardatra.groups.AppExit.logoutToLogin(com.gardatra.groups.GroupsBaseActivity.currentActivity);
		} else {
			disconnect();
			release();
		}
	}

	private static void deleteTree(java.io.File file) {
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	// ---- start, sign-in, home host ----

	/** The older host's More tab tip: as its own title tip, the unread messages. */
	public int getMoreTipCount() {
		return getUnreadCount();
	}

	/** The older host's home tab tip: unread task and project notices. */
	public int getProjectTipCount() {
		return getFeedUnreadCount("task") + getFeedUnreadCount("project");
	}

	/** The task notices were seen on the older host's home tab. */
	public void clearTaskTip() {
		clearFeedModuleUnread("task");
	}

	/** Unread messages of all conversations (the older More tab's tip). */
	public int getUnreadCount() {
		return getUnreadMessageCount();
	}

	/** The notice the notification bar opened (identifyId) is read. */
	public void removeFeedRecord(String identifyId) {
		markFeedItemRead(identifyId);
	}

	/** The connection's step as the relogin notice sets it: 5 when the user asked to reconnect. */
	public static int state = 0;

	private int companyMessageCount = 0;

	/** Keeps the company's news from getCompanyNewMsg (CleanDeviceTask). */
	public synchronized void saveCompanyNewMsg(com.jalvenix.content.CompanyNewMsgContent content) {
		companyMessageCount = content.getData() == null ? 0 : content.getData().getNew_msg_count();
	}

	/** Unread company notices, as last fetched (the Me tab's badge). */
	public synchronized int getCompanyMessageCount() {
		return companyMessageCount;
	}

	public int getCompanyNewMessageCount() {
		return getCompanyMessageCount();
	}

	// ---- today, apps, search, feeds, settings ----

	/** The folders kept on the device for the visit demonstration (the older app grid's "拜访演示"). */
	private static final String KEY_VISIT_FILE_LIST = "VISIT_FILE_LIST";

	/** The kept folder list, or null when none was kept. */
	public com.jalvenix.content.VisitFileGroupListContent getLocalVisitFileList() {
		String saved = com.jalvenix.base.AppConfigs.getString(KEY_VISIT_FILE_LIST);
		return saved.equals("") ? null
				: com.alibaba.fastjson.JSON.parseObject(saved, com.jalvenix.content.VisitFileGroupListContent.class);
	}

	public void saveLocalVisitFileList(com.jalvenix.content.VisitFileGroupListContent list) {
		com.jalvenix.base.AppConfigs.putString(KEY_VISIT_FILE_LIST, com.alibaba.fastjson.JSON.toJSONString(list));
	}

	/** The folder the visit demonstration shows: the first kept one the user may open, or null. */
	public com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent getVisitFileGroup() {
		com.jalvenix.content.VisitFileGroupListContent list = getLocalVisitFileList();
		java.util.ArrayList<com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent> folders = list == null ? null
				: list.getCanViewFolder();
		return folders == null || folders.isEmpty() ? null : folders.get(0);
	}

	/** The server's clock (seconds) as last heard in a reply, "" before any (the Today board reads it). */
	public volatile String serverTime = "";

	/** A thread (not started) that loads the company's app configuration again (the Today host's reload). */
	public Thread newLoadTask(DataServiceCallback callback) {
		return fetchConfig(callback);
	}

	/** A thread (not started) that brings the notices' unread counts up to date. */
	public Thread newSyncTask() {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				ChatService.getInstance().refresh();
			}
		});
	}

	/** Brings the notices up to date now (Today board, at most every 30 s). */
	public void syncData() {
		newSyncTask().start();
	}

	/** The work the user started at a place (Today board's timer); null when none runs. */
	private com.jalvenix.content.WorksInOneDayContent currentWork = null;
	/** Where the last quick-created task went: a project (1), a group (2) or a customer (3). */
	private Object lastTaskTarget = null;
	private int lastTaskTargetType = 0;

	public synchronized com.jalvenix.content.WorksInOneDayContent getCurrentWork() {
		return currentWork;
	}

	public synchronized void setCurrentWork(com.jalvenix.content.WorksInOneDayContent work) {
		this.currentWork = work;
	}

	public synchronized void setLastProject(com.jalvenix.content.ProjectListContent.ProjectItemContent project, int type) {
		lastTaskTarget = project;
		lastTaskTargetType = type;
	}

	public synchronized void setLastGroup(com.jalvenix.content.GroupInfoContent.GroupInfo group, int type) {
		lastTaskTarget = group;
		lastTaskTargetType = type;
	}

	public synchronized void setLastCustomer(com.jalvenix.content.CustomerListContent.CustomerItemContent customer, int type) {
		lastTaskTarget = customer;
		lastTaskTargetType = type;
	}

	/** Whether the company has the module named name among its apps (the Today board's check-in prompt). */
	public boolean isModuleEnabled(String name) {
		for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app : com.jalvenix.base.AppConfigs.getApplicationItems()) {
			if (name.equals(app.getName())) {
				return true;
			}
		}
		return false;
	}

	private static final String KEY_NOTIFY_SINCE = "global_notify_since";

	/** The mid of the newest message kept: the global notify list starts after it ("" the first time). */
	public String getNotifyListParam() {
		return com.jalvenix.base.AppConfigs.getString(KEY_NOTIFY_SINCE);
	}

	public void setNotifyListParam(String mid) {
		com.jalvenix.base.AppConfigs.putString(KEY_NOTIFY_SINCE, mid);
	}

	/** Group of the apps the user keeps first on the Apps tab. */
	public static final String COMMON_APP_GROUP = "常用";
	/** Group whose apps are the common apps until the user saves a set. */
	public static final String DEFAULT_COMMON_GROUP = "工作";
	private static final String KEY_APP_CONFIG = "application_config";
	private static final String KEY_SEARCH_HISTORY = "search_history";
	private static final String KEY_RECENT_APPS = "recent_applications";
	/** Recently opened apps kept for the pull-down search. */
	private static final int RECENT_APP_COUNT = 8;

	/** Told on the main thread when fetchConfig has a reply (null when it failed). */
	public interface DataServiceCallback {
		void onConfigLoaded(com.jalvenix.content.ApplicationConfigContent config);
	}

	/** Unread notices by module, each as the set of the things (identify ids) they are about. */
	private final java.util.HashMap<String, java.util.LinkedHashSet<String>> feedUnread = new java.util.HashMap<String, java.util.LinkedHashSet<String>>();

	public String getSessionId() {
		return com.jalvenix.base.UserSession.getSessionId();
	}

	/**
	 * A thread (not started) that loads the app configuration from the server, keeps it (here and
	 * in AppConfigs) and tells callback.
	 */
	public Thread fetchConfig(final DataServiceCallback callback) {
		final String sessionId = getSessionId();
		return new Thread(new Runnable() {
			@Override
			public void run() {
				final com.jalvenix.content.ApplicationConfigContent config = com.jalvenix.net.ApiClient.getAppConfig(sessionId);
				new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (config != null && config.isSuccess()) {
							keepShortcutOrder(config);
							saveApplicationConfig(config);
						}
						if (callback != null) {
							callback.onConfigLoaded(config != null && config.isSuccess() ? config : null);
						}
					}
				});
			}
		});
	}

	/**
	 * The order of the shortcuts under "+" is the user's (SmartCoverButtonSettingActivity keeps it
	 * on the device): a loaded configuration takes the kept order, new shortcuts after the kept ones.
	 */
	private void keepShortcutOrder(com.jalvenix.content.ApplicationConfigContent config) {
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList kept = configList();
		if (kept == null || kept.getShortcut_list() == null || config.getData() == null || config.getData().getShortcut_list() == null) {
			return;
		}
		final java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem item : kept.getShortcut_list()) {
			names.add(item.getName());
		}
		java.util.Collections.sort(config.getData().getShortcut_list(), new java.util.Comparator<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>() {
			@Override
			public int compare(com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem a, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem b) {
				return Integer.compare(rank(a), rank(b));
			}

			private int rank(com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem item) {
				int index = names.indexOf(item.getName());
				return index < 0 ? Integer.MAX_VALUE : index;
			}
		});
	}

	/** Keeps config as the current app configuration, also for the next start. */
	public void saveApplicationConfig(com.jalvenix.content.ApplicationConfigContent config) {
		setApplicationConfig(config);
		com.jalvenix.base.AppConfigs.putString(KEY_APP_CONFIG, com.alibaba.fastjson.JSON.toJSONString(config));
	}

	/** The configuration in memory, else the one kept from the last start. */
	private com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList configList() {
		com.jalvenix.content.ApplicationConfigContent config = getApplicationConfig();
		if (config == null) {
			String saved = com.jalvenix.base.AppConfigs.getString(KEY_APP_CONFIG);
			if (!saved.equals("")) {
				config = com.alibaba.fastjson.JSON.parseObject(saved, com.jalvenix.content.ApplicationConfigContent.class);
				setApplicationConfig(config);
			}
		}
		if (config == null) {
			return null;
		}
		if (config.getData() == null) {
			config.setData(new com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList());
		}
		return config.getData();
	}

	/**
	 * The Apps tab: "常用" (the saved common apps, or the default group's apps) first, then every
	 * other group of the company's apps, each app with its unread count.
	 */
	public java.util.LinkedHashMap<String, java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>> getAppGroups() {
		java.util.LinkedHashMap<String, java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>> groups = new java.util.LinkedHashMap<String, java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>>();
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> common = new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>();
		groups.put(COMMON_APP_GROUP, common);
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps = com.jalvenix.base.AppConfigs.getApplicationItems();
		for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app : apps) {
			app.setAppUnReadCount(getAppUnreadCount(app));
			String group = app.getGroup_name() == null || app.getGroup_name().equals("") ? "其他" : app.getGroup_name();
			if (!groups.containsKey(group)) {
				groups.put(group, new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>());
			}
			groups.get(group).add(app);
		}
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list != null && list.getCommon_app_list() != null) {
			for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem saved : list.getCommon_app_list()) {
				com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app = findApp(apps, saved.getName());
				if (app != null) {
					common.add(app);
				}
			}
		} else if (groups.get(DEFAULT_COMMON_GROUP) != null) {
			common.addAll(groups.get(DEFAULT_COMMON_GROUP));
		}
		return groups;
	}

	private static com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem findApp(
			java.util.List<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps, String name) {
		for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app : apps) {
			if (app.getName().equals(name)) {
				return app;
			}
		}
		return null;
	}

	/** Keeps items as the user's common apps (saveAppConfig sends them to the server). */
	public void saveCommonApps(java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> items) {
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list == null) {
			com.jalvenix.content.ApplicationConfigContent config = new com.jalvenix.content.ApplicationConfigContent();
			config.setData(new com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList());
			setApplicationConfig(config);
			list = config.getData();
		}
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> kept = getExtraCommonApps();
		kept.addAll(0, items);
		list.setCommon_app_list(kept);
		saveApplicationConfig(getApplicationConfig());
	}

	/** The saved common apps that this company's app list does not hold (kept when the set is saved). */
	public java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> getExtraCommonApps() {
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> extra = new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>();
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list != null && list.getCommon_app_list() != null) {
			java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> apps = com.jalvenix.base.AppConfigs.getApplicationItems();
			for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem saved : list.getCommon_app_list()) {
				if (findApp(apps, saved.getName()) == null) {
					extra.add(saved);
				}
			}
		}
		return extra;
	}

	/** The older app grid: the company's apps with the user's folders. */
	public java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> getAppConfigItems() {
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList list = configList();
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> items = new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>();
		if (list != null && list.getApp_list() != null) {
			items.addAll(list.getApp_list());
		}
		return items;
	}

	public void saveAppConfigItems(java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> items) {
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list != null) {
			list.setApp_list(new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>(items));
			saveApplicationConfig(getApplicationConfig());
		}
	}

	/** Opens app (ActivityNavigator.openAppByConfig) and remembers it among the recent apps. */
	public void openApp(android.app.Activity activity, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		addRecentApplication(app);
		com.jalvenix.base.ActivityNavigator.openAppByConfig(activity, app);
	}

	public void openApplication(android.app.Activity activity, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		openApp(activity, app);
	}

	/** The recently opened apps, oldest first. */
	public java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> getRecentApplications() {
		String saved = com.jalvenix.base.AppConfigs.getString(KEY_RECENT_APPS);
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> items = new java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem>();
		if (!saved.equals("")) {
			items.addAll(com.alibaba.fastjson.JSON.parseArray(saved, com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem.class));
		}
		return items;
	}

	private void addRecentApplication(com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		java.util.ArrayList<com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem> items = getRecentApplications();
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem same = findApp(items, app.getName());
		if (same != null) {
			items.remove(same);
		}
		items.add(app);
		while (items.size() > RECENT_APP_COUNT) {
			items.remove(0);
		}
		com.jalvenix.base.AppConfigs.putString(KEY_RECENT_APPS, com.alibaba.fastjson.JSON.toJSONString(items));
	}

	/** The search keywords, oldest first. */
	public java.util.ArrayList<String> getSearchHistory() {
		String saved = com.jalvenix.base.AppConfigs.getString(KEY_SEARCH_HISTORY);
		java.util.ArrayList<String> history = new java.util.ArrayList<String>();
		if (!saved.equals("")) {
			history.addAll(com.alibaba.fastjson.JSON.parseArray(saved, String.class));
		}
		return history;
	}

	public void saveSearchHistory(java.util.List<String> history) {
		com.jalvenix.base.AppConfigs.putString(KEY_SEARCH_HISTORY, com.alibaba.fastjson.JSON.toJSONString(history));
	}

	public void clearSearchHistory() {
		com.jalvenix.base.AppConfigs.putString(KEY_SEARCH_HISTORY, "");
	}

	/** Replaces the unread notices of each module with those in feeds (ChatService). */
	public synchronized void setFeedUnread(java.util.List<com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem> feeds, String module) {
		if (module.equals("")) {
			feedUnread.clear();
		} else {
			feedUnread.remove(module);
		}
		for (com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem feed : feeds) {
			if ("0".equals(feed.getIs_read())) {
				if (!feedUnread.containsKey(feed.getModule())) {
					feedUnread.put(feed.getModule(), new java.util.LinkedHashSet<String>());
				}
				feedUnread.get(feed.getModule()).add(feed.getParams() == null ? feed.getFeed_id() : feed.getParams().getIdentify_id());
			}
		}
	}

	public synchronized int getFeedUnreadCount(String module) {
		java.util.LinkedHashSet<String> unread = feedUnread.get(module);
		return unread == null ? 0 : unread.size();
	}

	public synchronized void clearFeedModuleUnread(String module) {
		if (module.equals("")) {
			feedUnread.clear();
		} else {
			feedUnread.remove(module);
		}
	}

	/** The notices about identifyId are read, in whichever module. */
	public synchronized void markFeedItemRead(String identifyId) {
		for (java.util.LinkedHashSet<String> unread : feedUnread.values()) {
			unread.remove(identifyId);
		}
	}

	/** The module whose notices an app shows: its own app id for the company's apps, else by name. */
	public static String getAppFeedModule(com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		if (app.getApp_id() != null && !app.getApp_id().equals("")) {
			return "tableapp" + app.getApp_id();
		}
		String[][] modules = {{"任务", "task"}, {"公告", "an"}, {"申请", "flow"}, {"客户", "customer"},
				{"日报", "dailylog"}, {"工作记录", "workrecord"}, {"销售机会", "salechance"},
				{"销售目标", "salestarget"}, {"项目", "project"}};
		for (String[] module : modules) {
			if (module[0].equals(app.getName())) {
				return module[1];
			}
		}
		return "";
	}

	private int getAppUnreadCount(com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem app) {
		String module = getAppFeedModule(app);
		return module.equals("") ? 0 : getFeedUnreadCount(module);
	}

	// ---- tasks ----

	/** Keeps a project just read (a scope task screen's project) among the loaded ones. */
	public void addProject(com.jalvenix.content.ProjectListContent.ProjectItemContent project) {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> one =
				new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();
		one.add(project);
		saveProjects(one);
	}

	/** The signed-in user's open tasks (as owner or creator), as the last list call gave them. */
	private final java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> jobs = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
	private final java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> followedJobs = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
	/** Tasks created while offline, kept until they are sent. */
	private final java.util.ArrayList<com.jalvenix.content.JobDetailResultContent.JobDetailContent> offlineJobs = new java.util.ArrayList<com.jalvenix.content.JobDetailResultContent.JobDetailContent>();
	private int doneCount = 0;
	private final android.database.DataSetObservable jobChangeNotifier = new android.database.DataSetObservable();

	public android.database.DataSetObservable getJobChangeNotifier() {
		return jobChangeNotifier;
	}

	private static String myId() {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getCurrentUser();
		return user == null ? "" : user.getId();
	}

	public synchronized void setJobs(java.util.List<com.jalvenix.content.JobListContent.JobItemContent> list) {
		jobs.clear();
		if (list != null) {
			jobs.addAll(list);
		}
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getJobList() {
		return new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>(jobs);
	}

	public synchronized void addJob(com.jalvenix.content.JobListContent.JobItemContent job) {
		for (int i = 0; i < jobs.size(); i++) {
			if (jobs.get(i).getId().equals(job.getId())) {
				jobs.set(i, job);
				return;
			}
		}
		jobs.add(job);
	}

	/** Puts job in place of the stored task with its id (open or followed). */
	public synchronized void updateJob(com.jalvenix.content.JobListContent.JobItemContent job) {
		for (java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> list : java.util.Arrays.asList(jobs, followedJobs)) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId().equals(job.getId())) {
					list.set(i, job);
				}
			}
		}
	}

	public synchronized com.jalvenix.content.JobListContent.JobItemContent getJob(String jobId) {
		for (com.jalvenix.content.JobListContent.JobItemContent job : jobs) {
			if (job.getId().equals(jobId)) {
				return job;
			}
		}
		for (com.jalvenix.content.JobListContent.JobItemContent job : followedJobs) {
			if (job.getId().equals(jobId)) {
				return job;
			}
		}
		return null;
	}

	/** Open for the user: the user owns it and hasn't done the user's part. */
	private static boolean isMyOpenJob(com.jalvenix.content.JobListContent.JobItemContent job, String uid) {
		com.jalvenix.content.GroupInfoContent.GroupUser owner = job.findOwner(uid);
		return owner != null && !job.isJobComplete() && !com.jalvenix.base.AppConstants.PRIORITY_COMPLETE_KEY.equals(owner.getStatu());
	}

	/** Today's to-dos: the user's open tasks that fall due (or start) today, or are overdue. */
	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getTodayJobs() {
		java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> result = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
		String uid = myId();
		for (com.jalvenix.content.JobListContent.JobItemContent job : jobs) {
			if (isMyOpenJob(job, uid) && isTodayJob(job)) {
				result.add(job);
			}
		}
		return result;
	}

	/** The user's open tasks that are not for today (later ones and those without a time). */
	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getLaterJobs() {
		java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> result = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
		String uid = myId();
		for (com.jalvenix.content.JobListContent.JobItemContent job : jobs) {
			if (isMyOpenJob(job, uid) && !isTodayJob(job)) {
				result.add(job);
			}
		}
		return result;
	}

	static boolean isTodayJob(com.jalvenix.content.JobListContent.JobItemContent job) {
		String time = job.getSortTime(false);
		if (time.length() < 10) {
			return false;
		}
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
		return time.substring(0, 10).compareTo(today) <= 0 || job.getStart_date().startsWith(today);
	}

	/** Open tasks the user created for others. */
	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getAssignedJobs() {
		java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> result = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
		String uid = myId();
		for (com.jalvenix.content.JobListContent.JobItemContent job : jobs) {
			if (!job.isJobComplete() && job.getUser_id().equals(uid) && job.getOwners() != null) {
				for (com.jalvenix.content.GroupInfoContent.GroupUser owner : job.getOwners()) {
					if (!uid.equals(owner.getUser_id())) {
						result.add(job);
						break;
					}
				}
			}
		}
		return result;
	}

	public synchronized void setFollowedJobs(java.util.List<com.jalvenix.content.JobListContent.JobItemContent> list) {
		followedJobs.clear();
		if (list != null) {
			followedJobs.addAll(list);
		}
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getFollowedJobs() {
		return new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>(followedJobs);
	}

	public synchronized void setDoneCount(int count) {
		doneCount = count;
	}

	public synchronized int getDoneCount() {
		return doneCount;
	}

	/** How many tasks the user has done so far. */
	public synchronized int getCompletedTaskCount() {
		return doneCount;
	}

	/** A task was completed: it leaves the open lists and counts as done. */
	public void notifyJobCompleted(String jobId) {
		synchronized (this) {
			for (java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> list : java.util.Arrays.asList(jobs, followedJobs)) {
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).getId().equals(jobId)) {
						list.remove(i);
					}
				}
			}
			doneCount++;
		}
		notifyJobsChanged();
	}

	/** Tells the task screens that tasks changed: they reload when they come back. */
	public void notifyJobsChanged() {
		com.jalvenix.base.AppConstants.sNeedSyncTasks = true;
		com.jalvenix.base.AppConstants.needRefreshJobs = true;
		jobChangeNotifier.notifyChanged();
	}

	public synchronized void addOfflineJob(com.jalvenix.content.JobDetailResultContent.JobDetailContent job) {
		offlineJobs.add(job);
	}

	public synchronized void removeOfflineJob(String jobId) {
		for (int i = offlineJobs.size() - 1; i >= 0; i--) {
			if (offlineJobs.get(i).getId().equals(jobId)) {
				offlineJobs.remove(i);
			}
		}
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.JobDetailResultContent.JobDetailContent> getOfflineJobDetails() {
		return new java.util.ArrayList<com.jalvenix.content.JobDetailResultContent.JobDetailContent>(offlineJobs);
	}

	// ---- projects, plans ----

	/** The home projects tab's notice badge: unread task and project notices. */
	public int getFeedNum() {
		return getProjectTipCount();
	}

	/** The company the user is in (its organization); an empty one (group id "") when none is loaded. */
	public com.jalvenix.content.GroupInfoContent.GroupInfo getCurrentGroup() {
		com.jalvenix.content.GroupInfoContent.GroupInfo organization = getOrganization();
		return organization == null ? new com.jalvenix.content.GroupInfoContent.GroupInfo() : organization;
	}

	/** The home counters' lists (the names the home projects tab uses for the task lists). */
	public java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getTodayJobList() {
		return getTodayJobs();
	}

	public java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getPendingJobList() {
		return getLaterJobs();
	}

	public java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getWatchedJobList() {
		return getAssignedJobs();
	}

	public java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getUserJobList() {
		return getFollowedJobs();
	}

	public void setUserJobList(java.util.List<com.jalvenix.content.JobListContent.JobItemContent> list) {
		setFollowedJobs(list);
	}

	public void setJobList(java.util.List<com.jalvenix.content.JobListContent.JobItemContent> list) {
		setJobs(list);
	}

	/** The loaded projects of one department ("" all of them), the choices for a task's project. */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getGroupProjects(String groupId) {
		return getProjects(groupId);
	}

	/** Whether the user is a member of any of the departments (ids). */
	public boolean isMemberOfGroups(String userId, java.util.ArrayList<String> groupIds) {
		for (String groupId : groupIds == null ? new java.util.ArrayList<String>() : groupIds) {
			com.jalvenix.content.GroupInfoContent.GroupInfo group = getGroupInfo(groupId);
			if (group != null && group.getGroup_users() != null) {
				for (com.jalvenix.content.GroupInfoContent.GroupUser user : group.getGroup_users()) {
					if (user.getUser_id().equals(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Archived projects the screens have seen (they are not in the project list). */
	private java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> archivedProjects =
			new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();

	public synchronized void addArchivedProject(com.jalvenix.content.ProjectListContent.ProjectItemContent project) {
		removeArchivedProject(project.getId());
		archivedProjects.add(project);
	}

	public synchronized void removeArchivedProject(String projectId) {
		for (int i = archivedProjects.size() - 1; i >= 0; i--) {
			if (archivedProjects.get(i).getId().equals(projectId)) {
				archivedProjects.remove(i);
			}
		}
	}

	/** The project leaves the project list (deleted). */
	public void removeProject(String projectId) {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> all = getProjects();
		com.jalvenix.content.ProjectListContent.ProjectItemContent old = getProject(projectId);
		if (old != null) {
			all.remove(old);
			setProjectList(all);
		}
	}

	/**
	 * The custom fields a project form fills in: a copy of the stored field template (setExtInfo),
	 * so filling the form leaves the template as it was.
	 */
	public java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent> getCustomItems() {
		return new java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent>(com.alibaba.fastjson.JSON.parseArray(
				com.alibaba.fastjson.JSON.toJSONString(getCustomerTemplate()), com.jalvenix.content.ShenpiCustomItemContent.class));
	}

	/** The signed-in user's work running now (work board), null when none. */
	private com.jalvenix.content.WorksInOneDayContent myWork = null;

	public com.jalvenix.content.WorksInOneDayContent getMyWork() {
		return myWork;
	}

	public void setMyWork(com.jalvenix.content.WorksInOneDayContent work) {
		myWork = work;
	}

	/** The projects as last loaded (the same list as getProjectList). */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getProjects() {
		return new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>(getProjectList());
	}

	/** The loaded projects of one department; with "" all of them. */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getProjects(String groupId) {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> found =
				new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : getProjectList()) {
			if (groupId == null || groupId.equals("") || groupId.equals(project.getFrom_group_id())) {
				found.add(project);
			}
		}
		return found;
	}

	public com.jalvenix.content.ProjectListContent.ProjectItemContent getProject(String projectId) {
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : getProjectList()) {
			if (project.getId().equals(projectId)) {
				return project;
			}
		}
		return null;
	}

	public com.jalvenix.content.ProjectListContent.ProjectItemContent getProjectById(String projectId) {
		return getProject(projectId);
	}

	/** Replaces the stored projects with projects. */
	public void saveProjectList(java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projects) {
		setProjectList(new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>(projects));
	}

	public void updateProjects(java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projects) {
		saveProjects(projects);
	}

	/** The loaded projects the user made favourites. */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getFavoriteProjects() {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> found =
				new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : getProjectList()) {
			if ("1".equals(project.getIs_fav())) {
				found.add(project);
			}
		}
		return found;
	}

	public void saveFavoriteProjects(java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projects) {
		saveProjects(projects);
	}

	/** Loaded open projects whose end date (yyyy-MM-dd...) is today or past. */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getUrgentProjects() {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> found =
				new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : getProjectList()) {
			String end = project.getDate_end();
			if (!"1".equals(project.getIs_archive()) && !isFinished(project) && end.length() >= 10
					&& end.substring(0, 10).compareTo(today) <= 0) {
				found.add(project);
			}
		}
		return found;
	}

	/** Loaded projects whose tasks are all done. */
	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getFinishedProjects() {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> found =
				new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : getProjectList()) {
			if (isFinished(project)) {
				found.add(project);
			}
		}
		return found;
	}

	private static boolean isFinished(com.jalvenix.content.ProjectListContent.ProjectItemContent project) {
		return !"0".equals(project.getTotal_count()) && project.getTotal_count().equals(project.getComplete_count());
	}

	/** Keeps loaded projects: each replaces the one with its id, or is added. */
	public void saveProjects(java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projects) {
		java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> all = getProjects();
		for (com.jalvenix.content.ProjectListContent.ProjectItemContent project : projects) {
			com.jalvenix.content.ProjectListContent.ProjectItemContent old = getProject(project.getId());
			if (old != null) {
				all.set(all.indexOf(old), project);
			} else {
				all.add(project);
			}
		}
		setProjectList(all);
	}

	// ---- crm ----

	/** The customers and CRM companies the user may see, as the server last sent them (null: not read yet). */
	private java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> customers = null;
	private java.util.ArrayList<com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = null;
	private com.jalvenix.content.AllWorkRecordCountContent allWorkRecordCount = null;

	/** The remote update that tells the screen shown that the customers changed. */
	public static final int UPDATE_CUSTOMERS = 12;

	public synchronized java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> getCustomers() {
		readCustomersFile();
		return customers;
	}

	public java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> getCustomerList() {
		return getCustomers();
	}

	public synchronized com.jalvenix.content.CustomerListContent.CustomerItemContent getCustomer(String customerId) {
		for (com.jalvenix.content.CustomerListContent.CustomerItemContent customer : getCustomers()) {
			if (customer.getId().equals(customerId)) {
				return customer;
			}
		}
		return null;
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent> getCrmCompanies() {
		readCustomersFile();
		return crmCompanies;
	}

	/** The CRM company with this title (case aside), or null. */
	public synchronized com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent findCompanyByName(String name) {
		for (com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent company : getCrmCompanies()) {
			if (name != null && company.getTitle().trim().equalsIgnoreCase(name.trim())) {
				return company;
			}
		}
		return null;
	}

	/** Keeps a CRM company that the server named (after a customer was saved with it). */
	public synchronized void saveCompany(String companyId, String title, String alias) {
		if (companyId == null || companyId.equals("")) {
			return;
		}
		com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent company = null;
		for (com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent item : getCrmCompanies()) {
			if (item.getId().equals(companyId)) {
				company = item;
			}
		}
		if (company == null) {
			company = new com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent();
			company.setId(companyId);
			crmCompanies.add(company);
		}
		company.setTitle(title == null ? "" : title.trim());
		if (alias != null && !alias.equals("")) {
			company.setAlias(alias);
		}
		writeCustomersFile();
	}

	/** Adds the customers (or replaces those with the same id) and keeps the list. */
	public synchronized void saveCustomers(java.util.List<com.jalvenix.content.CustomerListContent.CustomerItemContent> list) {
		if (list != null) {
			for (com.jalvenix.content.CustomerListContent.CustomerItemContent customer : list) {
				updateCustomer(customer);
			}
		}
		writeCustomersFile();
	}

	/** Keeps the customers after one of them was changed in place. */
	public void saveCustomers() {
		writeCustomersFile();
	}

	public void saveCustomerList() {
		writeCustomersFile();
	}

	/** Puts customer in place of the one with its id (or adds it) and keeps the list. */
	public synchronized void updateCustomer(com.jalvenix.content.CustomerListContent.CustomerItemContent customer) {
		java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> list = getCustomers();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(customer.getId())) {
				list.set(i, customer);
				writeCustomersFile();
				return;
			}
		}
		list.add(customer);
		writeCustomersFile();
	}

	public synchronized void removeCustomer(String customerId) {
		java.util.Iterator<com.jalvenix.content.CustomerListContent.CustomerItemContent> it = getCustomers().iterator();
		while (it.hasNext()) {
			if (it.next().getId().equals(customerId)) {
				it.remove();
			}
		}
		writeCustomersFile();
	}

	/**
	 * Fetches the customers and CRM companies from the server in the background and keeps them;
	 * then the screen shown hears UPDATE_CUSTOMERS.
	 */
	public void refreshCustomers() {
		com.jalvenix.request.BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (loadCustomers()) {
					new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (com.gardatra.groups.GroupsBaseActivity.currentActivity != null) {
								com.gardatra.groups.GroupsBaseActivity.currentActivity.onRemoteUpdate(UPDATE_CUSTOMERS, null);
							}
						}
					});
				}
			}
		});
	}

	public void refreshCustomerList() {
		refreshCustomers();
	}

	/** Fetches the customers and CRM companies now (not on the main thread); false when a call failed. */
	public boolean loadCustomers() {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (user == null) {
			return false;
		}
		com.jalvenix.content.CustomerListContent list = com.jalvenix.net.ApiClient.getCustomerList(user.getId(), user.getToken());
		com.jalvenix.content.CrmCompanyListContent companies = com.jalvenix.net.ApiClient.getCrmCompanyList(user.getId(), user.getToken());
		if (list == null || !list.isSuccess() || companies == null || !companies.isSuccess()) {
			return false;
		}
		synchronized (this) {
			customers = list.getData() == null ? new java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent>() : list.getData();
			crmCompanies = companies.getData() == null ? new java.util.ArrayList<com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent>() : companies.getData();
			writeCustomersFile();
		}
		return true;
	}

	/** Whether the user's customers were fetched once (their local copy is there). */
	public synchronized boolean isDataReady(String userId) {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		java.io.File file = customersFile();
		return user != null && user.getId().equals(userId) && file != null && file.exists();
	}

	public boolean isDataLoaded(String userId) {
		return isDataReady(userId);
	}

	/** Managers of the company look after the customers that have no owner. */
	public boolean isCustomerAdmin(String userId) {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		return user != null && user.getCom_info() != null && user.getCom_info().getManagers() != null
				&& user.getCom_info().getManagers().contains(userId);
	}

	/** Whether the user works with customers: the company has the CRM module or the user owns a customer. */
	public boolean hasCustomerPermission(String userId) {
		if (!"0".equals(com.jalvenix.base.UserSession.getCrmModule())) {
			return true;
		}
		for (com.jalvenix.content.CustomerListContent.CustomerItemContent customer : getCustomers()) {
			if (customer.isCustomerManager(userId)) {
				return true;
			}
		}
		return false;
	}

	/** The customer form's custom fields, as the server last sent them (empty before). */
	private java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent> customerTemplate = new java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent>();

	public synchronized void setCustomerTemplate(java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent> template) {
		customerTemplate = template == null ? new java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent>() : template;
	}

	public void setExtInfo(java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent> template) {
		setCustomerTemplate(template);
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.ShenpiCustomItemContent> getCustomerTemplate() {
		return customerTemplate;
	}

	public synchronized void setAllWorkRecordCount(com.jalvenix.content.AllWorkRecordCountContent count) {
		allWorkRecordCount = count;
	}

	/** The notices about a CRM item (identifyId: "customer_<id>", "workrecord_<id>"...) are read. */
	public void clearUnreadNotice(String identifyId) {
		markFeedItemRead(identifyId);
	}

	public void clearUnread(String identifyId) {
		markFeedItemRead(identifyId);
	}

	/** The item is gone (deleted): its notices go too. */
	public void removeRecord(String identifyId) {
		markFeedItemRead(identifyId);
	}

	public void removeCache(String identifyId) {
		markFeedItemRead(identifyId);
	}

	private java.io.File customersFile() {
		android.content.Context context = com.jalvenix.base.ContextHolder.getInstance().getContext();
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (context == null || user == null || user.getCom_info() == null) {
			return null;
		}
		return new java.io.File(context.getFilesDir(), "customers_" + user.getId() + "_" + user.getCom_info().getId() + ".json");
	}

	/** The local copy: {"customers": [...], "companies": [...]}. */
	private synchronized void readCustomersFile() {
		if (customers != null) {
			return;
		}
		customers = new java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent>();
		crmCompanies = new java.util.ArrayList<com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent>();
		java.io.File file = customersFile();
		if (file == null || !file.exists()) {
			return;
		}
		try {
			com.alibaba.fastjson.JSONObject copy = com.alibaba.fastjson.JSON.parseObject(
					new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
			customers.addAll(copy.getJSONArray("customers").toJavaList(com.jalvenix.content.CustomerListContent.CustomerItemContent.class));
			crmCompanies.addAll(copy.getJSONArray("companies").toJavaList(com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent.class));
		} catch (Exception e) {
			android.util.Log.w("DataService", "customers copy unreadable", e);
		}
	}

	private synchronized void writeCustomersFile() {
		java.io.File file = customersFile();
		if (file == null || customers == null) {
			return;
		}
		com.alibaba.fastjson.JSONObject copy = new com.alibaba.fastjson.JSONObject();
		copy.put("customers", customers);
		copy.put("companies", crmCompanies);
		try {
			java.nio.file.Files.write(file.toPath(), com.alibaba.fastjson.JSON.toJSONString(copy).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			android.util.Log.w("DataService", "customers not saved", e);
		}
	}

	// ---- approvals ----

	/** How many applications wait for the user's approval, as the to-approve list last loaded them. */
	private int approvalCount = 0;

	public synchronized int getApprovalCount() {
		return approvalCount;
	}

	public synchronized void setApprovalCount(int count) {
		approvalCount = count;
	}

	/** The user's open tasks whose start has not come yet (a form's related task is picked among them). */
	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getUndoneJobList() {
		return openJobs(false);
	}

	/** The user's open tasks whose start has come. */
	public synchronized java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> getStartedJobList() {
		return openJobs(true);
	}

	private java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> openJobs(boolean started) {
		java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent> result = new java.util.ArrayList<com.jalvenix.content.JobListContent.JobItemContent>();
		String uid = myId();
		for (com.jalvenix.content.JobListContent.JobItemContent job : jobs) {
			if (isMyOpenJob(job, uid) && job.isJobStart() == started) {
				result.add(job);
			}
		}
		return result;
	}

	/** A colleague of the company, or null. */
	public com.jalvenix.content.GroupInfoContent.GroupUser findUser(String userId) {
		return getGroupUser(userId);
	}

	/** The applications with unread notices ("flow_<id>"), for the changed-marker in the lists. */
	public synchronized java.util.HashMap<String, String> getUpdateMap() {
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		java.util.LinkedHashSet<String> unread = feedUnread.get("flow");
		if (unread != null) {
			for (String identifyId : unread) {
				map.put(identifyId, identifyId);
			}
		}
		return map;
	}

	/** The notices about identifyId ("flow_<id>") are read. */
	public void clearNotice(String identifyId) {
		markFeedItemRead(identifyId);
	}

	/** The application changed here (acted on, deleted): its notices are read. */
	public void refreshApplication(String applicationId) {
		markFeedItemRead("flow_" + applicationId);
	}

	/** The company's approval template templateId (one of the app configuration's), or null when it is gone. */
	public com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem getFlowTemplate(String templateId) {
		for (com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem template : com.jalvenix.base.AppConfigs.getFlowTemplates()) {
			if (template.getApp_id().equals(templateId)) {
				return template;
			}
		}
		return null;
	}

	// ---- table apps ----

	/**
	 * Whether record excelId of the table app counted under showId waits for the user: an unread
	 * notice of that module is about it. Such rows come first in the table and open in the editor.
	 */
	public synchronized boolean isEditableExcel(String showId, String excelId) {
		java.util.LinkedHashSet<String> unread = feedUnread.get(showId);
		return unread != null && unread.contains(excelId);
	}

	/** The user has dealt with record excelId of the app counted under showId. */
	public synchronized void markRead(String showId, String excelId) {
		java.util.LinkedHashSet<String> unread = feedUnread.get(showId);
		if (unread != null) {
			unread.remove(excelId);
		}
	}

	// ---- chat ----

	/**
	 * The live chat connection's state, as the connection bars read it: "SOCKET_CONNECT_NONE" (not
	 * connected yet), "SOCKET_CONNECT_START" (connecting), "SOCKET_CONNECT_OK", "SOCKET_CONNECT_FIAL"
	 * (refused or lost) and "SOCKET_CONNECT_NONE_FAIL" (the server could not be reached at all).
	 */
	public static volatile String socketState = "SOCKET_CONNECT_NONE";

	/** Screen events (GroupsBaseActivity.onEvent) for the chats: a private chat's messages were read. */
	public static final int EVENT_SSL_READ = 14;

	private static final String CHAT_HISTORY_FILE = "history_chats.json";

	/** The user whose chats this instance keeps (set on first use). */
	private String chatOwnerId = null;
	private final java.util.HashMap<String, java.util.ArrayList<com.jalvenix.content.GroupChatContent>> chatLists = new java.util.HashMap<String, java.util.ArrayList<com.jalvenix.content.GroupChatContent>>();
	private java.util.LinkedHashMap<String, com.jalvenix.content.HistoryChatListContentEx> historyChats = null;
	/** The newest mid received: the connection asks for what came after it. */
	private String lastChatMid = "";
	private ChatConnection chatConnection = null;
	private final java.util.concurrent.ExecutorService chatSender = new java.util.concurrent.ThreadPoolExecutor(0, 1, 60L, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<Runnable>());
	private final android.os.Handler chatHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	private final android.database.DataSetObservable chatChangeNotifier = new android.database.DataSetObservable();

	/** Told when a chat or the conversation list changed (the Messages tab listens). */
	public android.database.DataSetObservable getChatChangeNotifier() {
		return chatChangeNotifier;
	}

	private synchronized String chatOwner() {
		if (chatOwnerId == null || chatOwnerId.equals("")) {
			chatOwnerId = com.jalvenix.base.UserSession.getUserId();
			if (!chatOwnerId.equals("")) {
				lastChatMid = readChatText("last_mid.txt");
			}
		}
		return chatOwnerId;
	}

	private java.io.File chatFile(String name) {
		java.io.File dir = new java.io.File(com.jalvenix.base.AppConstants.ROOT_DIR + "data/" + chatOwner() + "/chats/");
		dir.mkdirs();
		return new java.io.File(dir, name.replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	private String readChatText(String name) {
		java.io.File file = chatFile(name);
		try {
			return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	private void writeChatText(String name, String text) {
		try {
			java.nio.file.Files.write(chatFile(name).toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			android.util.Log.w("DataService", "chat not saved", e);
		}
	}

	/**
	 * The messages of a chat (a group id, "p2p_" or "ssl_" + a user id), oldest first: the same
	 * list each time, which the chat screens show; read from the device the first time.
	 */
	public synchronized java.util.ArrayList<com.jalvenix.content.GroupChatContent> getChatList(String chatId) {
		ensureChatConnection();
		java.util.ArrayList<com.jalvenix.content.GroupChatContent> list = chatLists.get(chatId);
		if (list == null) {
			list = new java.util.ArrayList<com.jalvenix.content.GroupChatContent>();
			String saved = readChatText(chatId + ".json");
			if (!saved.equals("")) {
				list.addAll(com.alibaba.fastjson.JSON.parseArray(saved, com.jalvenix.content.GroupChatContent.class));
			}
			chatLists.put(chatId, list);
		}
		return list;
	}

	/** Keeps the chat's messages on the device (unsent ones too). */
	public synchronized void saveChatList(String chatId) {
		writeChatText(chatId + ".json", com.alibaba.fastjson.JSON.toJSONString(getChatList(chatId)));
	}

	/** Replaces the chat's messages with messages (a private chat's history) and keeps them. */
	public synchronized void saveChatList(String chatId, java.util.List<com.jalvenix.content.GroupChatContent> messages) {
		java.util.ArrayList<com.jalvenix.content.GroupChatContent> list = getChatList(chatId);
		java.util.ArrayList<com.jalvenix.content.GroupChatContent> unsent = new java.util.ArrayList<com.jalvenix.content.GroupChatContent>();
		for (com.jalvenix.content.GroupChatContent message : list) {
			if (message.isFake()) {
				unsent.add(message);
			}
		}
		list.clear();
		list.addAll(messages);
		list.addAll(unsent);
		saveChatList(chatId);
	}

	/** The chat a message belongs to, seen from this instance's user. */
	public String getChatId(com.jalvenix.content.GroupChatContent message) {
		String me = chatOwner();
		String peer = message.getFrom().equals(me) || message.getFrom().equals("") ? message.getTarget() : message.getFrom();
		peer = peer.replaceFirst("^(p2p_|ssl_)", "");
		if (message.getSsl().equals("true")) {
			return "ssl_" + peer;
		}
		if (message.getTarget().equals("*") && !message.getRid().equals("")) {
			return message.getRid();
		}
		return "p2p_" + peer;
	}

	// ---- the conversation list ----

	private synchronized java.util.LinkedHashMap<String, com.jalvenix.content.HistoryChatListContentEx> historyChats() {
		if (historyChats == null) {
			historyChats = new java.util.LinkedHashMap<String, com.jalvenix.content.HistoryChatListContentEx>();
			String saved = readChatText(CHAT_HISTORY_FILE);
			if (!saved.equals("")) {
				for (com.jalvenix.content.HistoryChatListContentEx chat : com.alibaba.fastjson.JSON.parseArray(saved, com.jalvenix.content.HistoryChatListContentEx.class)) {
					historyChats.put(chat.getChat_id(), chat);
				}
			}
		}
		return historyChats;
	}

	/** The conversations (Messages tab), the latest first. */
	public synchronized java.util.ArrayList<com.jalvenix.content.HistoryChatListContentEx> getHistoryChats() {
		ensureChatConnection();
		java.util.ArrayList<com.jalvenix.content.HistoryChatListContentEx> list = new java.util.ArrayList<com.jalvenix.content.HistoryChatListContentEx>(historyChats().values());
		java.util.Collections.sort(list, new java.util.Comparator<com.jalvenix.content.HistoryChatListContentEx>() {
			@Override
			public int compare(com.jalvenix.content.HistoryChatListContentEx a, com.jalvenix.content.HistoryChatListContentEx b) {
				return Long.compare(b.getUpdate_time(), a.getUpdate_time());
			}
		});
		return list;
	}

	/** The conversation of a chat, or null when there is none yet. */
	public synchronized com.jalvenix.content.HistoryChatListContentEx getHistoryChat(String chatId) {
		return historyChats().get(chatId);
	}

	/** The conversation of a chat, made when missing. */
	public synchronized com.jalvenix.content.HistoryChatListContentEx openHistoryChat(String chatId) {
		com.jalvenix.content.HistoryChatListContentEx chat = historyChats().get(chatId);
		if (chat == null) {
			chat = new com.jalvenix.content.HistoryChatListContentEx();
			chat.setChat_id(chatId);
			chat.setUpdate_time(System.currentTimeMillis());
			historyChats().put(chatId, chat);
			saveHistoryChats();
		}
		return chat;
	}

	public synchronized void saveHistoryChats() {
		writeChatText(CHAT_HISTORY_FILE, com.alibaba.fastjson.JSON.toJSONString(new java.util.ArrayList<com.jalvenix.content.HistoryChatListContentEx>(historyChats().values())));
	}

	/** Takes a conversation off the list (its messages stay). */
	public synchronized void removeHistoryChat(String chatId) {
		historyChats().remove(chatId);
		saveHistoryChats();
		notifyChatsChanged();
	}

	/** The chat was read: its unread count goes to 0. */
	public synchronized void resetUnread(String chatId) {
		com.jalvenix.content.HistoryChatListContentEx chat = historyChats().get(chatId);
		if (chat != null && chat.getUnread_count() != 0) {
			chat.setUnread_count(0);
			saveHistoryChats();
			notifyChatsChanged();
		}
	}

	/** Unread messages in all conversations (the Messages tab's badge). */
	public synchronized int getUnreadMessageCount() {
		int count = 0;
		for (com.jalvenix.content.HistoryChatListContentEx chat : historyChats().values()) {
			count += chat.getUnread_count();
		}
		return count;
	}

	public int getNewMessageCount() {
		return getUnreadMessageCount();
	}

	/** How many incoming pictures and voices a private chat holds. */
	public synchronized void setMediaCount(String chatId, int count) {
		com.jalvenix.content.HistoryChatListContentEx chat = historyChats().get(chatId);
		if (chat != null) {
			chat.setMedia_count(count);
			saveHistoryChats();
		}
	}

	/** The conversation shows message as its latest; unread counts one more for others' messages. */
	private synchronized void updateHistoryChat(String chatId, com.jalvenix.content.GroupChatContent message, boolean unread) {
		com.jalvenix.content.HistoryChatListContentEx chat = openHistoryChat(chatId);
		chat.setLast_message(message);
		chat.setUpdate_time(System.currentTimeMillis());
		if (unread) {
			chat.setUnread_count(chat.getUnread_count() + 1);
		}
		if (message.getFrom().equals(chatOwner())) {
			chat.setIs_new_chat(false);
		}
		saveHistoryChats();
	}

	private void notifyChatsChanged() {
		chatHandler.post(new Runnable() {
			@Override
			public void run() {
				chatChangeNotifier.notifyChanged();
			}
		});
	}

	// ---- local messages ----

	/** Adds the user's own message (being sent: mid "-1") to its chat, and shows it. */
	public void addGroupMessage(com.jalvenix.content.GroupChatContent message) {
		addLocalMessage(message);
	}

	public void addP2pMessage(com.jalvenix.content.GroupChatContent message) {
		addLocalMessage(message);
	}

	/** A private chat's own message being sent. */
	public void addSendingMessage(com.jalvenix.content.GroupChatContent message) {
		addLocalMessage(message);
	}

	private void addLocalMessage(com.jalvenix.content.GroupChatContent message) {
		if (message.getFrom().equals("")) {
			message.setFrom(chatOwner());
		}
		String chatId = getChatId(message);
		synchronized (this) {
			getChatList(chatId).add(message);
			updateHistoryChat(chatId, message, false);
			saveChatList(chatId);
		}
		dispatchChatMessage(message);
	}

	/** Adds a message the server already has (mid set) to the chat chatId. */
	public void addMessage(String chatId, com.jalvenix.content.GroupChatContent message) {
		synchronized (this) {
			if (findMessage(chatId, message.getMid()) == null) {
				insertByMid(getChatList(chatId), message);
				updateHistoryChat(chatId, message, false);
				saveChatList(chatId);
			}
		}
		dispatchChatMessage(message);
	}

	/** Messages the check found missing locally: added in their place by mid. */
	public synchronized void addNewMessages(String chatId, java.util.List<com.jalvenix.content.GroupChatContent> messages) {
		java.util.ArrayList<com.jalvenix.content.GroupChatContent> list = getChatList(chatId);
		for (com.jalvenix.content.GroupChatContent message : messages) {
			if (findMessage(chatId, message.getMid()) == null) {
				insertByMid(list, message);
			}
		}
	}

	/** A page of older messages: those not here yet go before the others. */
	public synchronized void addHistoryMessages(String chatId, java.util.List<com.jalvenix.content.GroupChatContent> messages) {
		addNewMessages(chatId, messages);
	}

	private static void insertByMid(java.util.ArrayList<com.jalvenix.content.GroupChatContent> list, com.jalvenix.content.GroupChatContent message) {
		int at = list.size();
		while (at > 0 && (list.get(at - 1).isFake() || compareMid(list.get(at - 1).getMid(), message.getMid()) > 0)) {
			at--;
		}
		list.add(at, message);
	}

	private static int compareMid(String a, String b) {
		return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
	}

	private synchronized com.jalvenix.content.GroupChatContent findMessage(String chatId, String mid) {
		for (com.jalvenix.content.GroupChatContent message : getChatList(chatId)) {
			if (message.getMid().equals(mid) && !message.isFake()) {
				return message;
			}
		}
		return null;
	}

	/** Deletes a message from the chat on this device. */
	public void deleteMessage(String chatId, com.jalvenix.content.GroupChatContent message) {
		removeMessage(chatId, message);
	}

	public synchronized void removeMessage(String chatId, com.jalvenix.content.GroupChatContent message) {
		if (getChatList(chatId).remove(message)) {
			saveChatList(chatId);
			notifyChatsChanged();
		}
	}

	/** The user voted on a message: its count goes up at once (the server has the vote). */
	public synchronized void voteMessage(String chatId, String mid, String vote) {
		com.jalvenix.content.GroupChatContent message = findMessage(chatId, mid);
		if (message == null) {
			return;
		}
		if (vote.equals(com.jalvenix.base.AppConstants.MSG_VOTE_UP_KEY)) {
			message.setVote_count(String.valueOf(com.jalvenix.base.UiUtils.parseInt(message.getVote_count(), 0) + 1));
		} else if (vote.equals(com.jalvenix.base.AppConstants.MSG_VOTE_DOWN_KEY)) {
			message.setVote_down_count(String.valueOf(com.jalvenix.base.UiUtils.parseInt(message.getVote_down_count(), 0) + 1));
		} else if (vote.equals(com.jalvenix.base.AppConstants.MSG_VOTE_MIDDLE_KEY)) {
			message.setVote_middle_count(String.valueOf(com.jalvenix.base.UiUtils.parseInt(message.getVote_middle_count(), 0) + 1));
		}
		saveChatList(chatId);
	}

	/** A quick reply the server made (mid set): shown in its chat. */
	public void sendGroupComment(com.jalvenix.content.GroupChatContent comment) {
		addMessage(getChatId(comment), comment);
	}

	public void sendP2pComment(com.jalvenix.content.GroupChatContent comment) {
		addMessage(getChatId(comment), comment);
	}

	// ---- sending ----

	private com.jalvenix.content.GroupChatContent newTextMessage(String chatId, String text) {
		com.jalvenix.content.GroupChatContent message = new com.jalvenix.content.GroupChatContent();
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		message.setFrom(chatOwner());
		message.setNickname(user == null ? "" : user.getNickname());
		message.setAvatar(user == null ? "" : user.getAvatar());
		message.setContent(text);
		message.setMid("-1");
		if (chatId.startsWith("p2p_") || chatId.startsWith("ssl_")) {
			message.setTarget(chatId);
			message.setRid(chatId);
			message.setIsSendByP2P("true");
		} else {
			message.setRid(chatId);
			message.setTarget("*");
		}
		message.setType("chat");
		if (chatId.startsWith("ssl_")) {
			message.setType("chat4ssl");
			message.setSsl("true");
		}
		message.getParams().setMsg_type("text");
		return message;
	}

	/** Sends text into a group: shown at once, confirmed (or failed) by the server. */
	public void sendGroupText(String groupId, String text) {
		com.jalvenix.content.GroupChatContent message = newTextMessage(groupId, text);
		addLocalMessage(message);
		sendMessage(message);
	}

	/** Sends text to a user (chat id "p2p_" + the user id). */
	public void sendP2pText(String chatId, String text) {
		sendGroupText(chatId.startsWith("p2p_") ? chatId : "p2p_" + chatId, text);
	}

	/** Sends text into a private chat ("ssl_" + the user id). */
	public void sendTextMessage(String chatId, String text) {
		sendGroupText(chatId, text);
	}

	/** Forwards a file (a picture is sent by the page itself) as a file message. */
	public void sendGroupFile(String groupId, String nickname, com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		com.jalvenix.content.GroupChatContent message = newTextMessage(groupId, file.getTitle());
		message.setNickname(nickname);
		message.setType("share_file");
		message.getParams().setMsg_type("file");
		message.getParams().setFile_url(file.getFile_url());
		message.getParams().setFile_id(file.getId());
		message.getParams().setTitle(file.getTitle());
		addLocalMessage(message);
		sendMessage(message);
	}

	public void sendP2pFile(String chatId, String nickname, com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		sendGroupFile(chatId, nickname, file);
	}

	/** Sends a message already in its chat (mid "-1"; a resend sets it back to "-1" first). */
	public void sendGroupMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		message.setMid("-1");
		sendMessage(message);
	}

	public void sendP2pMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		sendGroupMessage(message, resend);
	}

	public void sendGroupTextMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		sendGroupMessage(message, resend);
	}

	public void sendP2pTextMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		sendGroupMessage(message, resend);
	}

	public void sendFileMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		sendGroupMessage(message, resend);
	}

	public void resendMessage(com.jalvenix.content.GroupChatContent message, boolean resend) {
		sendGroupMessage(message, resend);
	}

	/** Hands the message to the live connection; without one it fails at once. */
	private void sendMessage(final com.jalvenix.content.GroupChatContent message) {
		final ChatConnection connection = chatConnection;
		if (connection == null || !connection.online) {
			ensureChatConnection();
			onMessageSent(message, null, null);
			return;
		}
		chatSender.execute(new Runnable() {
			@Override
			public void run() {
				if (!connection.send(message)) {
					onMessageSent(message, null, null);
				}
			}
		});
	}

	/** The server's answer on a message: its mid, or (mid null) failed. */
	private void onMessageSent(final com.jalvenix.content.GroupChatContent message, final String mid, final String time) {
		chatHandler.post(new Runnable() {
			@Override
			public void run() {
				String chatId = getChatId(message);
				synchronized (DataService.this) {
					if (mid == null) {
						message.setMid("-2");
					} else {
						message.setMid(mid);
						message.setTime(time);
						java.util.ArrayList<com.jalvenix.content.GroupChatContent> list = getChatList(chatId);
						if (list.remove(message)) {
							insertByMid(list, message);
						}
					}
					saveChatList(chatId);
				}
				notifyChatsChanged();
				dispatchChatMessage(message);
			}
		});
	}

	/** Tells the server that the user has read the chat (id: the group, or the other user). */
	public void sendReadState(final String id, final String userId, String nickname, final boolean isGroup) {
		chatSender.execute(new Runnable() {
			@Override
			public void run() {
				com.jalvenix.net.ApiClient.setChatRead(id.replaceFirst("^p2p_", ""), userId, isGroup);
			}
		});
	}

	// ---- the live connection ----

	/** Connects when there is a signed-in user and no connection yet. */
	private void ensureChatConnection() {
		if (chatConnection == null && !com.jalvenix.base.UserSession.getUserId().equals("")) {
			reconnect(false);
		}
	}

	public boolean isConnecting() {
		return socketState.equals("SOCKET_CONNECT_START");
	}

	public void reconnect() {
		reconnect(false);
	}

	/**
	 * Drops the live connection and makes a new one (the connection bars' "tap to reconnect"); when
	 * onlyIfLost, only a lost or missing connection is made again.
	 */
	public synchronized void reconnect(boolean onlyIfLost) {
		if (onlyIfLost && chatConnection != null && !socketState.equals("SOCKET_CONNECT_FIAL")
				&& !socketState.equals("SOCKET_CONNECT_NONE_FAIL")) {
			return;
		}
		if (chatConnection != null) {
			chatConnection.close();
		}
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (user == null || user.getId().equals("")) {
			setSocketState("SOCKET_CONNECT_NONE");
			chatConnection = null;
			return;
		}
		chatOwner();
		setSocketState("SOCKET_CONNECT_START");
		chatConnection = new ChatConnection(user.getId(), user.getToken(), lastChatMid);
		chatConnection.start();
	}

	/** Closes the live connection (signing out). */
	public synchronized void disconnect() {
		if (chatConnection != null) {
			chatConnection.close();
			chatConnection = null;
		}
		setSocketState("SOCKET_CONNECT_NONE");
	}

	/**
	 * The user signed out: the live connection closes, the user's app configuration is forgotten
	 * here and on the device, and the next user starts with an empty DataService.
	 */
	public void signedOut() {
		disconnect();
		setApplicationConfig(null);
		com.jalvenix.base.AppConfigs.putString(KEY_APP_CONFIG, "");
		release();
	}

	/** The state the connection bars show is that of the app's current DataService. */
	private void setSocketState(String state) {
		synchronized (DataService.class) {
			if (instance == this || instance == null) {
				socketState = state;
			}
		}
	}

	/** One event the server pushed, on the main thread. */
	private void onLiveEvent(ChatConnection connection, com.alibaba.fastjson.JSONObject event) {
		String type = event.getString("type");
		if ("msg".equals(type)) {
			com.jalvenix.content.GroupChatContent message = event.getObject("msg", com.jalvenix.content.GroupChatContent.class);
			String chatId = getChatId(message);
			synchronized (this) {
				if (findMessage(chatId, message.getMid()) != null) {
					return;
				}
				insertByMid(getChatList(chatId), message);
				updateHistoryChat(chatId, message, !message.getFrom().equals(chatOwner()));
				saveChatList(chatId);
				if (compareMid(message.getMid(), lastChatMid) > 0) {
					lastChatMid = message.getMid();
					connection.since = lastChatMid;
					writeChatText("last_mid.txt", lastChatMid);
				}
			}
			notifyChatsChanged();
			dispatchChatMessage(message);
			if (instance == this && !message.getFrom().equals(chatOwner())) {
				Notifier.postMessage(message, chatId);
			}
		} else if ("relogin".equals(type)) {
			// The account signed in on another device: the notice stays until the user reconnects.
			com.jalvenix.base.PomodoroState.put("RELOGIN_NEED_KEY", "1");
			com.jalvenix.base.PomodoroState.put("RELOGIN_DEVICE_KEY", event.getString("device"));
			com.jalvenix.base.PomodoroState.put("RELOGIN_LASTTIME_KEY", event.getString("time"));
			disconnect();
			com.gardatra.groups.GroupsBaseActivity screen = com.gardatra.groups.GroupsBaseActivity.currentActivity;
			if (screen != null && instance == this) {
				com.jalvenix.base.ActivityNavigator.startRelogin(screen, event.getString("device"), event.getString("time"));
			}
		} else if ("ssl_read".equals(type)) {
			String chatId = event.getString("chat");
			com.alibaba.fastjson.JSONArray mids = event.getJSONArray("mids");
			synchronized (this) {
				for (com.jalvenix.content.GroupChatContent message : getChatList(chatId)) {
					if (mids.contains(message.getMid())) {
						message.setSslRead(true);
					}
				}
				saveChatList(chatId);
			}
			com.gardatra.groups.GroupsBaseActivity screen = com.gardatra.groups.GroupsBaseActivity.currentActivity;
			if (screen != null && instance == this) {
				screen.onEvent(EVENT_SSL_READ, chatId);
			}
		}
	}

	/** Shows a new or changed message on the screen in front: the first hook that takes it. */
	private void dispatchChatMessage(final com.jalvenix.content.GroupChatContent message) {
		chatHandler.post(new Runnable() {
			@Override
			public void run() {
				com.gardatra.groups.GroupsBaseActivity screen = com.gardatra.groups.GroupsBaseActivity.currentActivity;
				if (screen == null || instance != DataService.this) {
					return;
				}
				boolean handled = screen.onChatMessage(message) || screen.onReceiveMessage(message)
						|| screen.onMessageReceived(message) || screen.handleChatMessage(message)
						|| screen.onGroupChatMessage(message) || screen.onGroupMessage(message);
				if (!handled) {
					screen.onMessage((Object) message);
				}
			}
		});
	}

	/**
	 * The live connection to the server's chat listener (ApiClient.getChatSocket gives its port on
	 * the server's host): signs in, then reads pushed messages and the answers to sends.
	 */
	private class ChatConnection extends Thread {
		private final String userId;
		private final String token;
		volatile String since;
		private volatile boolean closed = false;
		/** Signed in: sends can go. */
		volatile boolean online = false;
		private java.net.Socket socket;
		private java.io.OutputStream out;
		private long seq = 0;
		private final java.util.HashMap<String, com.jalvenix.content.GroupChatContent> waiting = new java.util.HashMap<String, com.jalvenix.content.GroupChatContent>();

		ChatConnection(String userId, String token, String since) {
			super("chat-connection");
			setDaemon(true);
			this.userId = userId;
			this.token = token;
			this.since = since;
		}

		@Override
		public void run() {
			String failState = "SOCKET_CONNECT_FIAL";
			try {
				com.jalvenix.content.ChatSocketContent info = com.jalvenix.net.ApiClient.getChatSocket();
				if (info == null || !info.isSuccess()) {
					failState = "SOCKET_CONNECT_NONE_FAIL";
					return;
				}
				java.net.URL base = new java.net.URL(com.jalvenix.net.ApiClient.getBaseUrl());
				String host = base.getHost();
				// Over TLS, with the server's name checked, when the calls go over https.
				java.net.Socket opened;
				if ("https".equals(base.getProtocol())) {
					opened = javax.net.ssl.SSLSocketFactory.getDefault().createSocket(host, info.getPort());
					if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((javax.net.ssl.SSLSocket) opened).getSession())) {
						opened.close();
						throw new java.io.IOException("chat server not verified: " + host);
					}
				} else {
					opened = new java.net.Socket(host, info.getPort());
				}
				synchronized (this) {
					socket = opened;
					out = opened.getOutputStream();
				}
				if (closed) {
					return;
				}
				com.alibaba.fastjson.JSONObject auth = new com.alibaba.fastjson.JSONObject();
				auth.put("cmd", "auth");
				auth.put("uid", userId);
				auth.put("token", token);
				auth.put("since", since);
				write(auth);
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(opened.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
				String line = in.readLine();
				com.alibaba.fastjson.JSONObject reply = line == null ? null : com.alibaba.fastjson.JSON.parseObject(line);
				if (reply == null || !"1".equals(reply.getString("status"))) {
					return;
				}
				synchronized (DataService.this) {
					if (lastChatMid.equals("") && reply.getString("last_mid") != null) {
						// "0": before every mid, when the server has no message yet
						lastChatMid = reply.getString("last_mid").equals("") ? "0" : reply.getString("last_mid");
						since = lastChatMid;
						writeChatText("last_mid.txt", lastChatMid);
					}
				}
				online = true;
				if (chatConnection == this) {
					setSocketState("SOCKET_CONNECT_OK");
				}
				while ((line = in.readLine()) != null) {
					final com.alibaba.fastjson.JSONObject event = com.alibaba.fastjson.JSON.parseObject(line);
					if ("ack".equals(event.getString("type"))) {
						com.jalvenix.content.GroupChatContent message;
						synchronized (this) {
							message = waiting.remove(event.getString("seq"));
						}
						if (message != null) {
							boolean ok = "1".equals(event.getString("status"));
							onMessageSent(message, ok ? event.getString("mid") : null, event.getString("time"));
						}
					} else {
						chatHandler.post(new Runnable() {
							@Override
							public void run() {
								onLiveEvent(ChatConnection.this, event);
							}
						});
					}
				}
			} catch (java.io.IOException | RuntimeException e) {
				android.util.Log.w("DataService", "chat connection: " + e);
			} finally {
				online = false;
				if (chatConnection == this && !closed) {
					setSocketState(failState);
				}
				close();
			}
		}

		/** Sends message; false when the connection can't take it. */
		boolean send(com.jalvenix.content.GroupChatContent message) {
			String key;
			synchronized (this) {
				if (closed || out == null) {
					return false;
				}
				key = String.valueOf(++seq);
				waiting.put(key, message);
			}
			com.alibaba.fastjson.JSONObject command = new com.alibaba.fastjson.JSONObject();
			command.put("cmd", "send");
			command.put("seq", key);
			command.put("msg", com.alibaba.fastjson.JSON.toJSON(message));
			if (!write(command)) {
				synchronized (this) {
					waiting.remove(key);
				}
				return false;
			}
			return true;
		}

		private synchronized boolean write(com.alibaba.fastjson.JSONObject command) {
			try {
				out.write((com.alibaba.fastjson.JSON.toJSONString(command) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (java.io.IOException | RuntimeException e) {
				return false;
			}
		}

		/** Closes the socket; messages still waiting for an answer fail. */
		void close() {
			java.util.ArrayList<com.jalvenix.content.GroupChatContent> failed;
			synchronized (this) {
				closed = true;
				failed = new java.util.ArrayList<com.jalvenix.content.GroupChatContent>(waiting.values());
				waiting.clear();
				if (socket != null) {
					try {
						socket.close();
					} catch (java.io.IOException e) {
						// closing anyway
					}
				}
			}
			for (com.jalvenix.content.GroupChatContent message : failed) {
				onMessageSent(message, null, null);
			}
		}
	}

	// ---- files ----

	/** The projects the user may see, as last loaded (setProjectList); their folders hold files. */
	private java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projectList =
			new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>();

	public java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> getProjectList() {
		return projectList;
	}

	public void setProjectList(java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent> projects) {
		projectList = projects == null ? new java.util.ArrayList<com.jalvenix.content.ProjectListContent.ProjectItemContent>() : projects;
	}

	// ---- colleagues ----

	/** The user's favourite contacts: group chats and members. */
	private final java.util.ArrayList<com.jalvenix.content.ContactFavContent> contactList = new java.util.ArrayList<com.jalvenix.content.ContactFavContent>();

	public synchronized java.util.ArrayList<com.jalvenix.content.ContactFavContent> getContactList() {
		return contactList;
	}

	/** Whether the group chat groupId (or, with groupId "", the member userId) is a favourite contact. */
	public synchronized boolean isFavorite(String groupId, String userId) {
		for (com.jalvenix.content.ContactFavContent contact : contactList) {
			if (groupId.equals("") ? contact.getGroup_id().equals("") && contact.getAnother_uid().equals(userId)
					: contact.getGroup_id().equals(groupId)) {
				return true;
			}
		}
		return false;
	}

	/** The signed-in company's organization: the root group with its departments; null until loaded. */
	private com.jalvenix.content.GroupInfoContent.GroupInfo organization;
	/** Every member of the organization by user id (the first entry met in the tree). */
	private java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> organizationUsers;
	/** Ids of the departments the signed-in user belongs to. */
	private java.util.ArrayList<String> myGroupIds = new java.util.ArrayList<String>();
	private final android.database.DataSetObservable groupChangeNotifier = new android.database.DataSetObservable();

	/** Told when the organization or the user's departments change. */
	public android.database.DataSetObservable getGroupChangeNotifier() {
		return groupChangeNotifier;
	}

	/**
	 * The root group of the signed-in user's company. Loaded from the local copy, or from the
	 * server when there is none.
	 */
	public synchronized com.jalvenix.content.GroupInfoContent.GroupInfo getOrganization() {
		com.jalvenix.content.UserProfile current = com.jalvenix.base.UserSession.getUserProfile();
		String currentKey = current == null || current.getCom_info() == null ? null : current.getId() + "_" + current.getCom_info().getId();
		if (organization != null && currentKey != null && !currentKey.equals(organizationKey)) {
			organization = null;
			organizationUsers = null;
		}
		if (organization == null) {
			organization = readOrganizationFile();
			organizationKey = currentKey;
			if (organization == null) {
				com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
				String key = user == null || user.getCom_info() == null ? null : user.getId() + "_" + user.getCom_info().getId();
				if (key != null && !key.equals(organizationLoadFailed)) {
					organizationLoadFailed = loadOrganization() ? null : key;
				}
			} else {
				onOrganizationChanged();
			}
		}
		return organization;
	}

	/** The user and company whose organization could not be fetched; only reloadOrganization tries again for them. */
	private String organizationLoadFailed = null;
	/** The user and company the organization in memory belongs to. */
	private String organizationKey = null;

	public com.jalvenix.content.GroupInfoContent.GroupInfo getRootGroupInfo() {
		return getOrganization();
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getRootGroup() {
		return getOrganization();
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getOrganizationGroup() {
		return getOrganization();
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupCache() {
		return getOrganization();
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupInfo() {
		return getOrganization();
	}

	/** Fetches the organization from the server now and keeps it; false when the call failed. */
	public boolean reloadOrganization() {
		organizationLoadFailed = null;
		return loadOrganization();
	}

	private synchronized boolean loadOrganization() {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (user == null || user.getCom_info() == null) {
			return false;
		}
		com.jalvenix.content.GroupInfoContent result = com.jalvenix.net.ApiClient.getOrganization(user.getId(),
				user.getToken(), user.getCom_info().getId());
		if (result == null || !result.isSuccess() || result.getData() == null) {
			return false;
		}
		saveOrganization(result.getData());
		return true;
	}

	/** Keeps group as the organization (in memory and in the local copy). */
	public synchronized void saveOrganization(com.jalvenix.content.GroupInfoContent.GroupInfo group) {
		if (group == null) {
			return;
		}
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		organizationKey = user == null || user.getCom_info() == null ? null : user.getId() + "_" + user.getCom_info().getId();
		organization = group;
		organization.linkTree();
		onOrganizationChanged();
		writeOrganizationFile();
	}

	/** Keeps the organization after a change to its departments (groups are its departments). */
	public void saveGroups(java.util.List<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		saveOrganization(organization);
	}

	private void onOrganizationChanged() {
		refreshUsers();
		reloadMyGroups();
		groupChangeNotifier.notifyChanged();
	}

	private java.io.File organizationFile() {
		android.content.Context context = com.jalvenix.base.ContextHolder.getInstance().getContext();
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (context == null || user == null || user.getCom_info() == null) {
			return null;
		}
		return new java.io.File(context.getFilesDir(), "organization_" + user.getId() + "_" + user.getCom_info().getId() + ".json");
	}

	private void writeOrganizationFile() {
		java.io.File file = organizationFile();
		if (file == null) {
			return;
		}
		try {
			java.nio.file.Files.write(file.toPath(), com.alibaba.fastjson.JSON.toJSONString(organization)
					.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			android.util.Log.w("DataService", "organization not saved", e);
		}
	}

	private com.jalvenix.content.GroupInfoContent.GroupInfo readOrganizationFile() {
		java.io.File file = organizationFile();
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			com.jalvenix.content.GroupInfoContent.GroupInfo group = com.alibaba.fastjson.JSON.parseObject(
					new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8),
					com.jalvenix.content.GroupInfoContent.GroupInfo.class);
			if (group != null) {
				group.linkTree();
			}
			return group;
		} catch (Exception e) {
			android.util.Log.w("DataService", "organization copy unreadable", e);
			return null;
		}
	}

	/** Forgets a company's organization (the user left it). */
	public synchronized void removeCompany(String companyId) {
		java.io.File file = organizationFile();
		if (file != null && file.getName().endsWith("_" + companyId + ".json")) {
			file.delete();
		}
		organization = null;
		organizationUsers = null;
		myGroupIds.clear();
	}

	/** Forgets the in-memory organization; the next use reads it again. */
	public synchronized void clearGroupCache() {
		organization = null;
		organizationUsers = null;
	}

	/** Rebuilds the member index from the organization. */
	public synchronized void refreshUsers() {
		java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> users = new java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser>();
		if (organization != null) {
			java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups = organization.getChildGroups();
			groups.add(0, organization);
			for (com.jalvenix.content.GroupInfoContent.GroupInfo group : groups) {
				if (group.getGroup_users() == null) {
					continue;
				}
				for (com.jalvenix.content.GroupInfoContent.GroupUser user : group.getGroup_users()) {
					if (!users.containsKey(user.getUser_id())) {
						users.put(user.getUser_id(), user);
					}
				}
			}
		}
		organizationUsers = users;
	}

	private synchronized java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> users() {
		if (organizationUsers == null) {
			getOrganization();
			if (organizationUsers == null) {
				refreshUsers();
			}
		}
		return organizationUsers;
	}

	/** A member of the organization by user id, or null. */
	public com.jalvenix.content.GroupInfoContent.GroupUser getGroupUser(String userId) {
		return userId == null ? null : users().get(userId);
	}

	/** The member as listed in one department, or null when not a member there. */
	public com.jalvenix.content.GroupInfoContent.GroupUser getGroupUser(String groupId, String userId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo group = getGroupInfo(groupId);
		return group == null ? null : group.getUser(userId);
	}

	/** The service's support account (the screens fix its id): known to every user, member or not. */
	private static final String SUPPORT_USER_ID = "52396ae0f5b787a72000000c";

	/** A member by user id, or the support account when it is no member; else null. */
	public com.jalvenix.content.GroupInfoContent.GroupUser getUserById(String userId) {
		com.jalvenix.content.GroupInfoContent.GroupUser user = getGroupUser(userId);
		if (user == null && SUPPORT_USER_ID.equals(userId)) {
			user = new com.jalvenix.content.GroupInfoContent.GroupUser();
			user.setUser_id(SUPPORT_USER_ID);
			user.setNickname("客服小梦");
		}
		return user;
	}

	public com.jalvenix.content.GroupInfoContent.GroupUser getUser(String userId) {
		return getGroupUser(userId);
	}

	public com.jalvenix.content.GroupInfoContent.GroupUser findUserById(String userId) {
		return getGroupUser(userId);
	}

	public boolean containsUser(String userId) {
		return getGroupUser(userId) != null;
	}

	public boolean isUserExist(String userId) {
		return getGroupUser(userId) != null;
	}

	/** Every member of the organization, once each. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getAllUsers() {
		return new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>(users().values());
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getAllMembers() {
		return getAllUsers();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getOrganizationUsers() {
		return getAllUsers();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getGroupUsers() {
		return getAllUsers();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getDepartmentMembers() {
		return getAllUsers();
	}

	public int getMemberCount() {
		return users().size();
	}

	/** The department (or the root) with this id, or null. */
	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupInfo(String groupId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		return root == null ? null : root.getDepartment(groupId);
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroup(String groupId) {
		return getGroupInfo(groupId);
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupById(String groupId) {
		return getGroupInfo(groupId);
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupInfoByName(String name) {
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : getAllGroups()) {
			if (group.getGroup_name().equals(name)) {
				return group;
			}
		}
		return null;
	}

	/** Every department below the root. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getAllGroups() {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		return root == null ? new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>() : root.getChildGroups();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getGroupList() {
		return getAllGroups();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getGroups() {
		return getAllGroups();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getGroupInfos() {
		return getAllGroups();
	}

	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getOrganizationGroups() {
		return getAllGroups();
	}

	/** The departments right below the root. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getTopGroups() {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> list = new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>();
		if (root != null && root.getGroup_subs() != null) {
			list.addAll(root.getGroup_subs());
		}
		return list;
	}

	/** The department and every department below it. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getGroupWithSubs(String groupId) {
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> list = new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>();
		com.jalvenix.content.GroupInfoContent.GroupInfo group = getGroupInfo(groupId);
		if (group != null) {
			list.add(group);
			list.addAll(group.getChildGroups());
		}
		return list;
	}

	/** The department whose group_special is type (e.g. "crm", the sales team), or null. */
	public com.jalvenix.content.GroupInfoContent.GroupInfo getSpecialGroup(String type) {
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : getAllGroups()) {
			if (type.equals(group.getGroup_special())) {
				return group;
			}
		}
		return null;
	}

	public com.jalvenix.content.GroupInfoContent.GroupInfo getGroupByType(String type) {
		return getSpecialGroup(type);
	}

	/** The sales team ("crm") and the departments below it; with no sales team, the whole organization. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getCrmGroups() {
		com.jalvenix.content.GroupInfoContent.GroupInfo crm = getSpecialGroup("crm");
		if (crm == null) {
			crm = getOrganization();
		}
		return crm == null ? new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>() : getGroupWithSubs(crm.getGroup_id());
	}

	/** The members of the sales team and its departments, once each. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getCrmUsers() {
		java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> map = new java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser>();
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : getCrmGroups()) {
			if (group.getGroup_users() == null) {
				continue;
			}
			for (com.jalvenix.content.GroupInfoContent.GroupUser user : group.getGroup_users()) {
				if (!map.containsKey(user.getUser_id())) {
					map.put(user.getUser_id(), user);
				}
			}
		}
		return new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>(map.values());
	}

	/** True when the member works with customers: one of getCrmUsers (anyone when there is no sales team). */
	public boolean hasCustomerAccess(String userId) {
		for (com.jalvenix.content.GroupInfoContent.GroupUser user : getCrmUsers()) {
			if (user.getUser_id().equals(userId)) {
				return true;
			}
		}
		return false;
	}

	/** The customers the member owns. */
	public java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> getCustomerList(String userId) {
		java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent> list = new java.util.ArrayList<com.jalvenix.content.CustomerListContent.CustomerItemContent>();
		for (com.jalvenix.content.CustomerListContent.CustomerItemContent customer : getCustomerList()) {
			if (customer.getOwner_uids() != null && customer.getOwner_uids().contains(userId)) {
				list.add(customer);
			}
		}
		return list;
	}

	/** The departments the member belongs to. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getUserGroups(String userId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		return root == null ? new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>() : root.getBelongGroups(userId);
	}

	/** The members of these departments, once each. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getSamePositionUsers(
			java.util.List<com.jalvenix.content.GroupInfoContent.GroupInfo> groups, String userId) {
		java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> map = new java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser>();
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : groups) {
			for (com.jalvenix.content.GroupInfoContent.GroupUser user : group.getGroup_users()) {
				if (!map.containsKey(user.getUser_id())) {
					map.put(user.getUser_id(), user);
				}
			}
		}
		return new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>(map.values());
	}

	/** Forgets the messages kept for a chat (a removed member's). */
	public synchronized void clearCache(String chatId) {
		chatLists.remove(chatId);
	}

	/** Drops the conversation with a removed member (groupId "": the private one) from the list. */
	public synchronized void removeUserRecord(String groupId, String userId) {
		historyChats().remove(groupId.equals("") ? "p2p_" + userId : groupId);
	}

	/** The temporary groups (is_temp "1") the signed-in user is a member of. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getCollectedGroups() {
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> list = new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>();
		String userId = com.jalvenix.base.UserSession.getUserId();
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : getAllGroups()) {
			if ("1".equals(group.getIs_temp()) && group.getUser(userId) != null) {
				list.add(group);
			}
		}
		return list;
	}

	/** Recomputes the signed-in user's department ids from the organization. */
	public synchronized void reloadMyGroups() {
		java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
		if (organization != null) {
			for (com.jalvenix.content.GroupInfoContent.GroupInfo group : organization.getBelongGroups(com.jalvenix.base.UserSession.getUserId())) {
				ids.add(group.getGroup_id());
			}
		}
		myGroupIds = ids;
	}

	public synchronized void setMyGroupIds(java.util.ArrayList<String> ids) {
		myGroupIds = new java.util.ArrayList<String>(ids);
	}

	public synchronized java.util.ArrayList<String> getMyGroupIds() {
		return new java.util.ArrayList<String>(myGroupIds);
	}

	/** Keeps the user's department ids in the local copy of the organization. */
	public void updateMyGroups() {
		writeOrganizationFile();
	}

	/** True when a change to this user's departments needs the organization fetched again. */
	public boolean shouldReloadForUser(String userId) {
		return getGroupUser(userId) == null || userId.equals(com.jalvenix.base.UserSession.getUserId());
	}

	/** True when a change to this department needs the organization fetched again. */
	public boolean shouldReloadForGroup(String groupId) {
		return getGroupInfo(groupId) == null;
	}

	/** Adds the member to the department (no change when already there). */
	public synchronized void addUserToGroup(com.jalvenix.content.GroupInfoContent.GroupUser user, String groupId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo group = getGroupInfo(groupId);
		if (group == null || user == null) {
			return;
		}
		if (group.getUser(user.getUser_id()) == null) {
			user.setGroup_id(groupId);
			group.getGroup_users().add(user);
			group.setPerson_num(group.getGroup_users().size());
		}
		refreshUsers();
	}

	/** Takes the member out of the department. */
	public synchronized void removeGroupMember(String userId, String groupId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo group = getGroupInfo(groupId);
		if (group != null) {
			com.jalvenix.content.GroupInfoContent.GroupUser user = group.getUser(userId);
			if (user != null) {
				group.getGroup_users().remove(user);
				group.setPerson_num(group.getGroup_users().size());
			}
		}
		refreshUsers();
	}

	/** Takes the member out of every department (and the root); getUser still finds them until the index is rebuilt. */
	public synchronized void removeUserFromGroups(String userId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root == null) {
			return;
		}
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : root.getBelongGroups(userId)) {
			group.getGroup_users().remove(group.getUser(userId));
			group.setPerson_num(group.getGroup_users().size());
		}
	}

	/** Removes a member who left the company. */
	public void removeUser(String userId) {
		removeUserFromGroups(userId);
		refreshUsers();
		writeOrganizationFile();
	}

	/** Removes the department from the organization; its sub-departments move up to its parent, as on the server. */
	public synchronized void removeGroup(String groupId, boolean save) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root == null) {
			return;
		}
		com.jalvenix.content.GroupInfoContent.GroupInfo removed = root.getDepartment(groupId);
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups = root.getChildGroups();
		groups.add(0, root);
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : groups) {
			if (group.getGroup_subs() != null && group.getGroup_subs().remove(removed)) {
				if (removed.getGroup_subs() != null) {
					for (com.jalvenix.content.GroupInfoContent.GroupInfo sub : removed.getGroup_subs()) {
						sub.setParent_id(removed.getParent_id());
					}
					group.getGroup_subs().addAll(removed.getGroup_subs());
					group.linkTree();
				}
				break;
			}
		}
		onOrganizationChanged();
		if (save) {
			writeOrganizationFile();
		}
	}

	/** Moves the department under another one. */
	public synchronized void updateGroupParent(String groupId, String parentId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root == null) {
			return;
		}
		com.jalvenix.content.GroupInfoContent.GroupInfo group = root.getDepartment(groupId);
		com.jalvenix.content.GroupInfoContent.GroupInfo parent = root.getDepartment(parentId);
		if (group == null || parent == null || group == root || group.getDepartment(parentId) != null) {
			return;
		}
		com.jalvenix.content.GroupInfoContent.GroupInfo oldParent = root.getDepartment(group.getParent_id());
		if (oldParent == null) {
			oldParent = root;
		}
		if (oldParent.getGroup_subs() != null) {
			oldParent.getGroup_subs().remove(group);
		}
		if (parent.getGroup_subs() == null) {
			parent.setGroup_subs(new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>());
		}
		parent.getGroup_subs().add(group);
		group.setParent_id(parentId);
		saveOrganization(root);
	}

	/** Shows the member's new avatar everywhere in the organization. */
	public synchronized void updateUserAvatar(String userId, String avatar) {
		for (com.jalvenix.content.GroupInfoContent.GroupUser user : entriesOf(userId)) {
			user.setAvatar(avatar);
		}
	}

	/** Shows the member's new name everywhere in the organization. */
	public synchronized void updateUserNickname(String userId, String nickname) {
		for (com.jalvenix.content.GroupInfoContent.GroupUser user : entriesOf(userId)) {
			user.setNickname(nickname);
		}
	}

	private java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> entriesOf(String userId) {
		java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> list = new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>();
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root != null) {
			for (com.jalvenix.content.GroupInfoContent.GroupInfo group : root.getBelongGroups(userId)) {
				list.add(group.getUser(userId));
			}
		}
		return list;
	}

	// ---- check-in ----

	/** The signed-in user's last punch as a status (time and "28-go_to_work"/"31-go_off_work"). */
	private com.jalvenix.content.MemberInfoContent.UserCheckinStatusContent checkinStatus = null;

	public void setCheckinStatus(com.jalvenix.content.MemberInfoContent.UserCheckinStatusContent status) {
		checkinStatus = status;
	}

	public com.jalvenix.content.MemberInfoContent.UserCheckinStatusContent getCheckinStatus() {
		return checkinStatus;
	}

	/** Today's punches of the signed-in user that this run made, oldest first. */
	private final java.util.ArrayList<com.jalvenix.content.CheckinListContent.CheckinItemContent> todayCheckins = new java.util.ArrayList<com.jalvenix.content.CheckinListContent.CheckinItemContent>();

	/** Keeps a punch the user just made (today's punches; an older day's list is dropped). */
	public synchronized void cacheCheckin(com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		if (item == null) {
			return;
		}
		String today = hirondelle.date4j.DateTime.now(java.util.TimeZone.getDefault()).format("YYYY-MM-DD");
		for (int i = todayCheckins.size() - 1; i >= 0; i--) {
			if (!todayCheckins.get(i).getTime().startsWith(today)) {
				todayCheckins.remove(i);
			}
		}
		if (item.getTime().startsWith(today)) {
			todayCheckins.add(item);
		}
	}

	public void addCheckin(com.jalvenix.content.CheckinListContent.CheckinItemContent item) {
		cacheCheckin(item);
	}

	public synchronized java.util.ArrayList<com.jalvenix.content.CheckinListContent.CheckinItemContent> getTodayCheckins() {
		return new java.util.ArrayList<com.jalvenix.content.CheckinListContent.CheckinItemContent>(todayCheckins);
	}

	/**
	 * Whether time ("hh:mm:ss") is in the window for punching in today: today is a workday of the
	 * user's attendance rule and the first duty hasn't ended yet.
	 */
	public boolean isCheckinTime(String time) {
		com.jalvenix.content.UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null) {
			return false;
		}
		com.jalvenix.content.CheckinSettingContent rule = user.getCom_info().getAtd_config();
		int weekday = hirondelle.date4j.DateTime.now(java.util.TimeZone.getDefault()).getWeekDay();
		// date4j counts Sunday as 1; the rule counts Monday as 1
		String workday = String.valueOf(weekday == 1 ? 7 : weekday - 1);
		if (rule.getWorkdays() != null && !rule.getWorkdays().isEmpty() && !rule.getWorkdays().contains(workday)) {
			return false;
		}
		if (rule.getDuty_list() == null || rule.getDuty_list().isEmpty()) {
			return false;
		}
		return com.jalvenix.content.CheckinSettingContent.toSeconds(time)
				< com.jalvenix.content.CheckinSettingContent.toSeconds(rule.getDuty_list().get(0).getOffduty_time());
	}

	// ---- logs, appraisals ----

	private final java.util.Map<String, com.jalvenix.content.UserAnalysisContent.UserAnalysis> targetSummaries =
			new java.util.HashMap<String, com.jalvenix.content.UserAnalysisContent.UserAnalysis>();
	private final java.util.Map<String, com.jalvenix.content.UserAnalysisContent.UserAnalysis> userSummaries =
			new java.util.HashMap<String, com.jalvenix.content.UserAnalysisContent.UserAnalysis>();

	/** Keeps a department's last appraisal totals (AnalyseSummaryTask), shown again before the next load. */
	public synchronized void saveTargetSummary(String groupId, com.jalvenix.content.UserAnalysisContent.UserAnalysis summary) {
		targetSummaries.put(groupId, summary);
	}

	public synchronized com.jalvenix.content.UserAnalysisContent.UserAnalysis getTargetSummary(String groupId) {
		return targetSummaries.get(groupId);
	}

	/** Keeps the signed-in user's own last totals in a department. */
	public synchronized void saveUserSummary(String groupId, com.jalvenix.content.UserAnalysisContent.UserAnalysis summary) {
		userSummaries.put(groupId, summary);
	}

	private com.jalvenix.content.UserAnalysisContent.UserAnalysis analysis;

	/** Keeps the last execution index loaded, for the screens that show it again. */
	public synchronized void saveAnalysis(com.jalvenix.content.UserAnalysisContent.UserAnalysis analysis) {
		this.analysis = analysis;
	}

	public synchronized com.jalvenix.content.UserAnalysisContent.UserAnalysis getAnalysis() {
		return analysis;
	}

	/** The notices about a day's log ("dailylog_group_<id>_<date>", "dailylog_user_<id>_<date>") are read. */
	public void markNoticeRead(String identifyId) {
		markFeedItemRead(identifyId);
	}

	public void clearNotification(String identifyId) {
		markFeedItemRead(identifyId);
		Notifier.cancel(identifyId, Notifier.ID_NOTICE);
	}

	// ---- mail ----

	/** Set when the mails of the inbox changed (one was deleted); the mail list reloads and clears it. */
	public volatile boolean inboxChanged = false;

	public void notifyInboxChanged() {
		inboxChanged = true;
	}

	/** The mail account was reset: nothing of its mails is pending any more. */
	public void reset() {
		inboxChanged = false;
	}
}
