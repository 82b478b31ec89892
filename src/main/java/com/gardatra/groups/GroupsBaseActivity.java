package com.gardatra.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalvenix.base.ActivityLifecycleHelper;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;

/**
 * The base of the app's screens. It keeps the screen in front (currentActivity), the signed-in
 * user under the names the screens read it by, the image loaders that receive the images a screen
 * shows, one progress dialog, and the page indexes that tell a tab page to reload when it resumes.
 * The hooks below are called by the app's services and by the screens' own helpers; a screen
 * overrides those it handles.
 */
public class GroupsBaseActivity extends FragmentActivity {

	/** The screen in front, or the last one that was. */
	public static GroupsBaseActivity currentActivity = null;
	/** The screen waiting for the WeChat sign-in reply (handleResult(7, reply)). */
	public static GroupsBaseActivity currentWeixinActivity = null;

	/** The signed-in user (UserSession's current profile), under each name the screens use. */
	public static UserProfile currentUser = null;
	public static UserProfile userProfile = null;
	public static UserProfile loginUser = null;
	public static UserProfile userInfo = null;
	public static UserProfile user = null;
	public static UserProfile account = null;

	/** Told of app-wide events (type, data), such as new company messages (4). */
	public static EventListener eventListener = null;

	/** The loader of the default-avatar images that screens share. */
	public static final BitmapLoader defaultAvatar = new BitmapLoader();

	/** Receive the images this screen shows; imageCache keeps them for reuse. */
	public BitmapLoader imageLoadListener = new BitmapLoader();
	public BitmapLoader imageLoadingListener = imageLoadListener;
	public BitmapLoader avatarListener = imageLoadListener;
	public BitmapLoader defaultOptions = imageLoadListener;
	public BitmapLoader imageCache = imageLoadListener;
	public BitmapLoader displayListener = imageLoadListener;
	public BitmapLoader bitmapLoader = imageLoadListener;

	protected Context context = this;

	/** The tab page the screen opened at and the one shown now. */
	protected int pageIndex = 0;
	protected int currentPageIndex = 0;
	/** The page that reloads on its next resume (-1: none) and the page that reloads after a result. */
	private int refreshPageIndex = -1;
	private int reloadPageIndex = -1;

	/** The group (or "p2p_" + user id) whose messages this screen shows. */
	protected String groupId = "";

	private ProgressDialog progressDialog = null;

	public interface EventListener {
		void onEvent(int type, Object data);
	}

	/**
	 * Sets the signed-in user under all of its names; UserSession calls this when the user
	 * changes.
	 */
	public static void updateCurrentUser(UserProfile profile) {
		currentUser = profile;
		userProfile = profile;
		loginUser = profile;
		userInfo = profile;
		user = profile;
		account = profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		updateCurrentUser(UserSession.getUserProfile());
		ActivityLifecycleHelper.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		updateCurrentUser(UserSession.getUserProfile());
		// The screens' resume hooks: refresh shows the state again, onActivityResumed restarts
		// what a host runs while shown (SettingMessageActivity, SettingProjectActivity, the Today
		// and Apps hosts).
		if (!isFinishing()) {
			dispatchResume(false);
		}
	}

	/**
	 * The screen came to the front: its resume hook redraws it. Each screen overrides the hook
	 * under one of these names (the argument is not used).
	 */
	private void dispatchResume(boolean flag) {
		onRefresh(flag);
		refresh(flag);
		refreshData(flag);
		refreshPage(flag);
		refreshView(flag);
		onRefreshData(flag);
		onRefreshRequested(flag);
		onResumeRefresh(flag);
		onDataChanged(flag);
		onDataRefresh(flag);
		onDataUpdated(flag);
		onStateChanged(flag);
		onStatusChanged(flag);
		onNetworkChanged(flag);
		onConnectionChanged(flag);
		onServiceStateChanged(flag);
		onAccountStateChanged(flag);
		onLoginStateChanged(flag);
		onFlagChanged(flag);
		onNightModeChanged(flag);
		onSettingChanged(flag);
		onToggleChanged(flag);
		onSoftKeyboardShow(flag);
		onActivityResumed(flag);
		onResumeStateChanged(flag);
		onGroupsResume(flag);
		onDataLoaded(flag);
		onVisible(flag);
		onVisibilityChanged(flag);
		onLoadingChanged(flag);
		onLoadStateChanged(flag);
		onLoadingState(flag);
		setLoading(flag);
		setLoadingState(flag);
		setProgressVisible(flag);
		setBusy(flag);
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		// The images this screen received are let go with it.
		imageLoadListener.finalize();
		ActivityLifecycleHelper.unregister(this);
		if (currentWeixinActivity == this) {
			currentWeixinActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A screen opened from a page changed something: the page shown reloads on resume.
			reloadPageIndex = currentPageIndex;
		}
	}

	// ---- progress ----

	public void showProgressDialog() {
		showProgressWithMessage("");
	}

	public void showProgressWithMessage(String message) {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void hideProgressDialog() {
		dismissProgressDialog();
	}

	public void showProgress() {
		showProgressDialog();
	}

	public void hideProgress() {
		dismissProgressDialog();
	}

	public void showLoading() {
		showProgressDialog();
	}

	public void hideLoading() {
		dismissProgressDialog();
	}

	public void showLoadingDialog() {
		showProgressDialog();
	}

	public boolean isProgressShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	// ---- tab pages: which page reloads when it resumes ----

	/** Marks the page shown now to reload when it resumes. */
	public void refreshPageState() {
		refreshPageIndex = currentPageIndex;
	}

	public void updatePageState() {
		refreshPageState();
	}

	public void prepareActivity() {
		refreshPageState();
	}

	public int getRefreshPageIndex() {
		return refreshPageIndex;
	}

	public int getRefreshPage() {
		return refreshPageIndex;
	}

	public int getPendingRefreshPage() {
		return refreshPageIndex;
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	public int getCurrentPage() {
		return currentPageIndex;
	}

	public int getPagePosition() {
		return refreshPageIndex;
	}

	public int getReloadPageIndex() {
		return reloadPageIndex;
	}

	public int getPendingReloadPage() {
		return reloadPageIndex;
	}

	public int getLastPageIndex() {
		return reloadPageIndex;
	}

	public int getInitialPage() {
		return pageIndex;
	}

	public int getTargetPageIndex() {
		return reloadPageIndex;
	}

	/** A page has reloaded: no page waits for a reload any more. */
	public void clearRefreshPageIndex() {
		refreshPageIndex = -1;
		reloadPageIndex = -1;
	}

	public void clearRefreshPage() {
		clearRefreshPageIndex();
	}

	public void clearPendingRefresh() {
		clearRefreshPageIndex();
	}

	public void clearPagePosition() {
		clearRefreshPageIndex();
	}

	public void markPageRefreshed() {
		clearRefreshPageIndex();
	}

	public void markPageShown() {
		clearRefreshPageIndex();
	}

	public void onCurrentPageResumed() {
		clearRefreshPageIndex();
	}

	public void resetPageIndex() {
		clearRefreshPageIndex();
	}

	public void resetPageState() {
		clearRefreshPageIndex();
	}

	public void updateLoadState() {
		clearRefreshPageIndex();
	}

	// ---- the group this screen shows ----

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	// ---- hooks: events of the app's services ----

	/**
	 * An app-wide event of type (the remote-assistance states arrive as 16, 17 and 18); a screen
	 * handles it under one of the hook names below.
	 */
	public void handleEvent(int type, Object data) {
		onEvent(type, data);
		onEventReceived(type, data);
		onNotify(type, data);
		onDataEvent(type, data);
		onTaskIdChanged(type, data);
		onRemoteUpdate(type, data);
		onCallback(type, data);
		onResult(type, data);
		handleMessage(type, data);
	}

	/**
	 * Data that a service or task delivers to the screen in front; true when the screen took it.
	 * A screen overrides one of the hooks below.
	 */
	public boolean handleEvent(Object data) {
		onEvent(data);
		onDataUpdate(data);
		onObjectResult(data);
		onResult(data);
		onTaskResult(data);
		onNotify(data);
		onDataChanged(data);
		return onDataLoaded(data);
	}

	/** The reply of an outside sign-in (requestType 7: WeChat) or another outside call. */
	public void handleResult(int requestType, Object obj) {
	}

	public void handleMessage(int msgId, Object obj) {
	}

	public boolean handleFailedResponse(Object failedResponse) {
		return false;
	}

	public void onEvent(Object object) {
	}

	public void onEvent(int type, Object data) {
	}

	public void onEventReceived(int what, Object event) {
	}

	public void onNotify(Object obj) {
	}

	public void onNotify(int type, Object obj) {
	}

	public void onDataEvent(int dataType, Object obj) {
	}

	public void onTaskIdChanged(int notifyType, Object obj) {
	}

	public void onRemoteUpdate(int commandType, Object data) {
	}

	public void onCallback(int action, Object result) {
	}

	public void onResult(Object obj) {
	}

	public void onResult(int requestCode, Object result) {
	}

	public void onObjectResult(Object result) {
	}

	public void onTaskResult(Object object) {
	}

	public void onItemUpdated(String jobId, Object newItem) {
	}

	public void onDataUpdate(Object data) {
	}

	public void onDataChanged(Object obj) {
	}

	public boolean onDataLoaded(Object loadTag) {
		return false;
	}

	public void onDataLoaded(boolean loaded) {
	}

	public void onMessage(String message) {
	}

	public void onTitleReceived(String title) {
	}

	public void updateTitle(String title) {
	}

	// ---- hooks: chat messages (true: handled) ----

	public boolean onMessage(Object data) {
		return false;
	}

	public boolean onChatMessage(Object message) {
		return false;
	}

	public boolean handleChatMessage(Object data) {
		return false;
	}

	public boolean onGroupChatMessage(Object message) {
		return false;
	}

	public boolean onGroupMessage(Object data) {
		return false;
	}

	public boolean onReceiveMessage(Object message) {
		return false;
	}

	public boolean onMessageReceived(Object message) {
		return false;
	}

	// ---- hooks: the screen came to the front (dispatchResume; also the states and loading below) ----

	public void onRefresh(boolean force) {
	}

	public void refresh(boolean sync) {
	}

	public void refreshData(boolean first) {
	}

	public void refreshPage(boolean stayUnChanged) {
	}

	public void refreshView(boolean changed) {
	}

	public void onRefreshData(boolean showDialog) {
	}

	public void onRefreshRequested(boolean force) {
	}

	public void onResumeRefresh(boolean first) {
	}

	public void onDataChanged(boolean changed) {
	}

	public void onDataRefresh(boolean changed) {
	}

	public void onDataUpdated(boolean currentUser) {
	}

	// ---- hooks: states ----

	public void onStateChanged(boolean state) {
	}

	public void onStatusChanged(boolean status) {
	}

	public void onNetworkChanged(boolean connected) {
	}

	public void onConnectionChanged(boolean connected) {
	}

	public void onServiceStateChanged(boolean stopService) {
	}

	public void onAccountStateChanged(boolean isLogout) {
	}

	public void onLoginStateChanged(boolean isLogin) {
	}

	public void onFlagChanged(boolean flag) {
	}

	public void onNightModeChanged(boolean mode) {
	}

	public void onSettingChanged(boolean changed) {
	}

	public void onToggleChanged(boolean isToggleToOn) {
	}

	public void onSoftKeyboardShow(boolean isShow) {
	}

	public void onActivityResumed(boolean offlineMode) {
	}

	public void onResumeStateChanged(boolean resume) {
	}

	public void onGroupsResume(boolean initData) {
	}

	public void onVisible(boolean visible) {
	}

	public void onVisibilityChanged(boolean visible) {
	}

	// ---- hooks: loading ----

	public void onLoadingChanged(boolean isLoading) {
	}

	public void onLoadStateChanged(boolean isLoading) {
	}

	public void onLoadingState(boolean isLoading) {
	}

	public void setLoading(boolean isLoading) {
	}

	public void setLoadingState(boolean isLoading) {
	}

	public void setProgressVisible(boolean visible) {
	}

	public void setBusy(boolean busy) {
	}

	/** Shows the wait indicator while a call of this screen runs (HistoryFeedActivity). */
	public void showTabRoot() {
		showProgressDialog();
	}

	public void hideTabRoot() {
		dismissProgressDialog();
	}

	/** Closes what showLoadingDialog opened. */
	public void dismissLoadingDialog() {
		dismissProgressDialog();
	}

	/** The id of what this screen shows (a member or a group). */
	protected String targetId = "";

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	/** The wait dialog under its other names (the sale target screen). */
	public void showWaitDialog() {
		showProgressDialog();
	}

	public void hideWaitDialog() {
		dismissProgressDialog();
	}

	public void dismissWaitDialog() {
		dismissProgressDialog();
	}

	public void showWaitingDialog() {
		showProgressDialog();
	}

	public void hideWaitingDialog() {
		dismissProgressDialog();
	}

	/** Closes what showLoadingDialog opened (the log screens' name). */
	public void hideLoadingDialog() {
		dismissProgressDialog();
	}

	/** A page that is not made yet loads when it resumes (the log pagers). */
	public void loadPageData(int index) {
		refreshPageIndex = index;
	}

	/** A result that reached the tab host holding this screen (HomePageActivity), handed on to it. */
	public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}
}
