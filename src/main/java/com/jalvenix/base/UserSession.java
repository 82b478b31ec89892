package com.jalvenix.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.UserProfile;

import java.util.UUID;

/**
 * The signed-in user: the profile that the server sent at sign-in (id, token, company), kept in
 * memory and in the app's preferences so that the next start is still signed in. The session key
 * names this device's session at the server; it exists from sign-in until the session is cleared.
 */
public class UserSession {

	private static final String PREFS = "user_session";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_SESSION = "session_key";
	private static final String KEY_LAUNCH_TAG = "launch_tag";
	private static final String KEY_SHARE_CODE = "share_code";
	private static final String KEY_THEME = "theme";
	private static final String KEY_MODULE_CRM = "module_crm";

	private static UserProfile current = null;
	private static boolean loaded = false;
	private static String currentText = "";

	private static SharedPreferences prefs() {
		Context context = ContextHolder.getInstance().getContext();
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String getPref(String key) {
		SharedPreferences prefs = prefs();
		return prefs == null ? "" : prefs.getString(key, "");
	}

	private static void putPref(String key, String value) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putString(key, value).commit();
		}
	}

	/** Reads the stored profile, once, at the app's start. */
	public static synchronized void init(Context context) {
		if (ContextHolder.getInstance().getContext() == null) {
			ContextHolder.getInstance().init(context);
		}
		loaded = false;
		getUserProfile();
	}

	public static synchronized UserProfile getUserProfile() {
		if (!loaded) {
			loaded = true;
			String json = getPref(KEY_PROFILE);
			if (!json.equals("")) {
				try {
					current = JSON.parseObject(json, UserProfile.class);
				} catch (RuntimeException e) {
					current = null;
				}
			}
			GroupsBaseActivity.updateCurrentUser(current);
		}
		return current;
	}

	public static UserProfile getCurrentUser() {
		return getUserProfile();
	}

	public static UserProfile getCurrent() {
		return getUserProfile();
	}

	public static UserProfile getUser() {
		return getUserProfile();
	}

	public static UserProfile getLoginUser() {
		return getUserProfile();
	}

	/** Reads the profile again from the stored copy. */
	public static UserProfile refreshUserProfile() {
		synchronized (UserSession.class) {
			loaded = false;
		}
		return getUserProfile();
	}

	/**
	 * Makes profile the signed-in user (null: nobody); save also stores it for the next start.
	 */
	public static synchronized void setCurrentUser(UserProfile profile, boolean save) {
		current = profile;
		loaded = true;
		GroupsBaseActivity.updateCurrentUser(profile);
		if (profile != null && getPref(KEY_SESSION).equals("")) {
			putPref(KEY_SESSION, UUID.randomUUID().toString());
		}
		if (save) {
			persistProfile();
		}
	}

	public static void setUser(UserProfile profile, boolean save) {
		setCurrentUser(profile, save);
	}

	public static void setUserProfile(UserProfile profile, boolean save) {
		setCurrentUser(profile, save);
	}

	public static void saveUser(UserProfile profile, boolean save) {
		setCurrentUser(profile, save);
	}

	public static void saveUser(UserProfile profile, Context context) {
		setCurrentUser(profile, true);
	}

	public static void saveProfile(UserProfile profile, boolean save) {
		setCurrentUser(profile, save);
	}

	private static synchronized void persistProfile() {
		putPref(KEY_PROFILE, current == null ? "" : JSON.toJSONString(current));
	}

	/** Stores the current profile after a screen changed it. */
	public static void saveCurrentUser(Context context) {
		persistProfile();
	}

	public static void saveProfile(Context context) {
		persistProfile();
	}

	public static void save(Context context) {
		persistProfile();
	}

	public static void persist(Context context) {
		persistProfile();
	}

	public static void saveTuiGuangLink(String link) {
		UserProfile profile = getUserProfile();
		if (profile != null) {
			profile.setTuiguang_link(link);
			persistProfile();
		}
	}

	public static boolean isLoggedIn() {
		UserProfile profile = getUserProfile();
		return profile != null && profile.getId() != null && !profile.getId().equals("");
	}

	/** True while the user tries the app in the demo company. */
	public static boolean isTestAccount() {
		UserProfile profile = getUserProfile();
		return profile != null && "1".equals(profile.getIs_test_company());
	}

	public static String getUserId() {
		UserProfile profile = getUserProfile();
		return profile == null ? "" : profile.getId();
	}

	public static String getCurrentUserId() {
		return getUserId();
	}

	public static String getToken() {
		UserProfile profile = getUserProfile();
		return profile == null ? "" : profile.getToken();
	}

	/** This device's session at the server; "" while nobody is signed in. */
	public static String getSessionKey() {
		return getPref(KEY_SESSION);
	}

	public static String getSessionId() {
		return getSessionKey();
	}

	public static String getClientId() {
		return getSessionKey();
	}

	public static String getDeviceId() {
		return getSessionKey();
	}

	/** Set when the app was started for a purpose other than the normal launch. */
	public static String getLaunchTag() {
		return getPref(KEY_LAUNCH_TAG);
	}

	public static String getShareCode() {
		return getPref(KEY_SHARE_CODE);
	}

	public static String getThemeName() {
		return getPref(KEY_THEME);
	}

	public static String getThemeId() {
		return getThemeName();
	}

	public static String getCurrentText() {
		return currentText;
	}

	public static void setCrmModule(String moduleCrm) {
		putPref(KEY_MODULE_CRM, moduleCrm == null ? "" : moduleCrm);
	}

	/** Drops the stored weibo authorization; the profile keeps its cleared validity flags. */
	public static void clearWeiboAuth(Context context) {
		AppConfigs.oauthParams.clear();
		persistProfile();
	}

	/** Forgets the company the user signed in to, so the next start asks for one. */
	public static void clearLoginCompany(Context context) {
		UserProfile profile = getUserProfile();
		if (profile != null) {
			profile.setLoginCom_info(null);
			persistProfile();
		}
	}

	/**
	 * Signs out on this device: the live connection and the user's app configuration go
	 * (DataService.signedOut), the profile and the session key are dropped.
	 */
	public static void clearSession(Context context) {
		com.jalvenix.service.DataService.getInstance().signedOut();
		dropSession();
	}

	private static synchronized void dropSession() {
		current = null;
		loaded = true;
		GroupsBaseActivity.updateCurrentUser(null);
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().remove(KEY_PROFILE).remove(KEY_SESSION).commit();
		}
	}

	public static void clearLoginInfo(Context context) {
		clearSession(context);
	}

	public static void clearLoginData(Context context) {
		clearSession(context);
	}

	/** The company's CRM module switch as last stored ("0": off). */
	public static String getCrmModule() {
		return getPref(KEY_MODULE_CRM);
	}
}
