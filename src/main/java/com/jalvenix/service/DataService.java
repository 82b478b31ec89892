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

	// ---- core (issue 2) ----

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

	// ---- start, sign-in, home host (issue 3) ----

	// ---- today, apps, search, feeds, settings (issue 4) ----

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

	// ---- tasks (issue 5) ----

	// ---- projects, plans (issue 6) ----

	// ---- crm (issue 7) ----

	// ---- approvals (issue 8) ----

	// ---- table apps (issue 9) ----

	// ---- chat (issue 10) ----

	// ---- files (issue 11) ----

	// ---- colleagues (issue 12) ----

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
		if (organization == null) {
			organization = readOrganizationFile();
			if (organization == null) {
				loadOrganization();
			} else {
				onOrganizationChanged();
			}
		}
		return organization;
	}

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

	public com.jalvenix.content.GroupInfoContent.GroupUser getUserById(String userId) {
		return getGroupUser(userId);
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

	/** The sales team ("crm") and the departments below it. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> getCrmGroups() {
		com.jalvenix.content.GroupInfoContent.GroupInfo crm = getSpecialGroup("crm");
		return crm == null ? new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo>() : getGroupWithSubs(crm.getGroup_id());
	}

	/** The members of the sales team and its departments, once each. */
	public java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> getCrmUsers() {
		java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser> map = new java.util.LinkedHashMap<String, com.jalvenix.content.GroupInfoContent.GroupUser>();
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : getCrmGroups()) {
			for (com.jalvenix.content.GroupInfoContent.GroupUser user : group.getGroup_users()) {
				if (!map.containsKey(user.getUser_id())) {
					map.put(user.getUser_id(), user);
				}
			}
		}
		return new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>(map.values());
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

	/** Takes the member out of every department (and the root). */
	public synchronized void removeUserFromGroups(String userId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root == null) {
			return;
		}
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : root.getBelongGroups(userId)) {
			group.getGroup_users().remove(group.getUser(userId));
			group.setPerson_num(group.getGroup_users().size());
		}
		refreshUsers();
	}

	/** Removes a member who left the company. */
	public void removeUser(String userId) {
		removeUserFromGroups(userId);
		writeOrganizationFile();
	}

	/** Removes the department (and what is below it) from the organization. */
	public synchronized void removeGroup(String groupId, boolean save) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = getOrganization();
		if (root == null) {
			return;
		}
		for (com.jalvenix.content.GroupInfoContent.GroupInfo group : root.getChildGroups()) {
			if (group.getGroup_subs() != null && group.getGroup_subs().remove(getGroupInfo(groupId))) {
				break;
			}
		}
		if (root.getGroup_subs() != null) {
			root.getGroup_subs().remove(root.getDepartment(groupId));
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

	// ---- check-in (issue 13) ----

	// ---- logs, appraisals (issue 14) ----

	// ---- mail (issue 15) ----
}
