package com.jalvenix.service;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.HistoryFeedListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the user's notices (feeds) in step with the server: refresh() reloads the unread notices
 * of every module, each load...() those of one module, and DataService keeps the counts that the
 * app icons and lists show.
 */
public class ChatService {

	/** Notices the server gives a page. */
	public static final int FEED_PAGE_SIZE = 20;
	/** Pages read at most in one load (the newest notices). */
	private static final int MAX_PAGES = 10;

	private static ChatService instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean started = false;

	public static synchronized ChatService getInstance() {
		if (instance == null) {
			instance = new ChatService();
		}
		return instance;
	}

	/** Starts keeping the notices: the first refresh. */
	public void start() {
		started = true;
		refresh();
	}

	public boolean isStarted() {
		return started;
	}

	/** Reloads the unread notices of every module. */
	public void refresh() {
		loadModule("");
	}

	public void loadAnnouncements() {
		loadModule("an");
	}

	public void loadTasks() {
		loadModule("task");
	}

	public void loadWorkRecords() {
		loadModule("workrecord");
	}

	public void loadWorkHandovers() {
		loadModule("workhandover");
	}

	public void loadCustomers() {
		loadModule("customer");
	}

	public void loadDailyLogs() {
		loadModule("dailylog");
	}

	public void loadSalesChances() {
		loadModule("salechance");
	}

	public void loadProjects() {
		loadModule("project");
	}

	public void loadSystemNotices() {
		loadModule("tuishiben");
	}

	public void loadTableApp(String appId) {
		loadModule("tableapp" + appId);
	}

	public void loadIflowApp(String appId) {
		loadModule("iflow" + appId);
	}

	public void loadIflow2App(String appId) {
		loadModule("iflow\u2161" + appId);
	}

	public void loadHybridApp(String module) {
		loadModule(module);
	}

	private final ArrayList<com.jalvenix.content.GroupChatContent> savedChats = new ArrayList<com.jalvenix.content.GroupChatContent>();

	/** Keeps a message that came with the global notify list; the next list starts after it. */
	public synchronized void saveGroupChat(com.jalvenix.content.GroupChatContent chat) {
		savedChats.add(chat);
		String newest = DataService.getInstance().getNotifyListParam();
		if (newest.equals("") || chat.getMid().compareTo(newest) > 0) {
			DataService.getInstance().setNotifyListParam(chat.getMid());
		}
	}

	public synchronized ArrayList<com.jalvenix.content.GroupChatContent> getSavedChats() {
		return new ArrayList<com.jalvenix.content.GroupChatContent>(savedChats);
	}

	/** Reads the module's notices ("" every module) in the background and keeps the unread ones. */
	public void loadModule(final String module) {
		final UserProfile profile = UserSession.getUserProfile();
		if (profile == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<HistoryFeedListContent.HistoryFeedItem> feeds = new ArrayList<HistoryFeedListContent.HistoryFeedItem>();
				for (int page = 1; page <= MAX_PAGES; page++) {
					HistoryFeedListContent result = ApiClient.getFeedList(profile.getId(), profile.getToken(), module, page);
					if (result == null || !result.isSuccess() || result.getData() == null) {
						return;
					}
					feeds.addAll(result.getData());
					if (result.getData().size() < FEED_PAGE_SIZE) {
						break;
					}
				}
				DataService.getInstance().setFeedUnread(feeds, module);
				Notifier.postNotices(profile.getId(), feeds, module.equals(""));
			}
		});
	}

	// A notice of one kind was opened from the notification bar (NotifyJumpActivity): that kind's
	// notices are read again, so the counts show what is still unread.

	public void onChatNotifyOpened() {
		refresh();
	}

	public void onJobNotifyOpened() {
		loadTasks();
	}

	public void onFlowNotifyOpened() {
		loadModule("flow");
	}

	public void onApplicationNotifyOpened() {
		loadModule("ai");
	}

	public void onAnnouncementNotifyOpened() {
		loadAnnouncements();
	}

	public void onCustomerNotifyOpened() {
		loadCustomers();
	}

	public void onWorkRecordNotifyOpened() {
		loadWorkRecords();
	}

	public void onLogNotifyOpened() {
		loadDailyLogs();
	}

	public void onSaleOpportunityNotifyOpened() {
		loadSalesChances();
	}

	public void onSaleTargetNotifyOpened() {
		loadModule("salestarget");
	}

	public void onProjectNotifyOpened() {
		loadProjects();
	}

	public void onExcelNotifyOpened(String appId) {
		loadTableApp(appId);
	}
}
