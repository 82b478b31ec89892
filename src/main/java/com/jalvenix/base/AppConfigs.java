/*
 * Reads and writes the app's settings in a private preferences file named by PREFS. The file is
 * fetched again from ContextHolder's context on every call, so nothing is cached. While no context
 * is held, reads return the default (an empty string or the given boolean) and writes are dropped.
 * A sound choice is stored as a title key plus a uri key, and muting as an absolute end time. The
 * lookups into the app configuration flatten DataService's app list, opening folders, and search
 * it in order.
 */
package com.jalvenix.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's settings, kept in the app's preferences (sounds, vibration, mute time, tips seen,
 * the last account, the profile of an outside sign-in), and the lookups into the company's app
 * configuration that DataService holds.
 */
public class AppConfigs {

	private static final String PREFS = "app_configs";

	/** True from the launcher's start until logout or exit. */
	public static boolean appStarted = false;
	/** The parameters of the outside sign-in under way (code, oauth_token...). */
	public static HashMap<String, String> oauthParams = new HashMap<String, String>();

	/**
	 * Returns null while ContextHolder has no context; each of the four accessors below checks for
	 * that before touching the preferences.
	 */
	private static SharedPreferences prefs() {
		Context context = ContextHolder.getInstance().getContext();
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		SharedPreferences prefs = prefs();
		return prefs == null ? "" : prefs.getString(key, "");
	}

	public static void putString(String key, String value) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			// commit writes to storage on the calling thread before it returns.
			prefs.edit().putString(key, value).commit();
		}
	}

	private static boolean getBoolean(String key, boolean def) {
		SharedPreferences prefs = prefs();
		return prefs == null ? def : prefs.getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putBoolean(key, value).commit();
		}
	}

	/** Reads the settings again (the preferences are read on each call, so nothing is cached). */
	public static void refresh() {
		// Only the sign-in parameters are cleared; the stored preferences stay as they are.
		oauthParams.clear();
	}

	// ---- accounts ----

	public static void setLastAccount(String account) {
		putString("last_account", account);
	}

	public static String getLastAccount() {
		return getString("last_account");
	}

	public static void saveAccount(String account) {
		setLastAccount(account);
	}

	/** Keeps the profile of an outside sign-in (uid, nickname) for the registration that follows. */
	public static void setThirdPartyProfile(UserProfile profile) {
		// A null profile is stored as "", which getSavedProfile reads back as null.
		putString("third_party_profile", profile == null ? "" : JSON.toJSONString(profile));
	}

	public static UserProfile getSavedProfile() {
		String json = getString("third_party_profile");
		if (json.equals("")) {
			return null;
		}
		// Stored text that fastjson cannot parse yields null instead of an exception.
		try {
			return JSON.parseObject(json, UserProfile.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getCompanyListParam(String userId) {
		return getString("company_list_param_" + userId);
	}

	// ---- sounds ----

	private static String[] getSound(String key) {
		// For the key job_sound the values live under job_sound_title and job_sound_uri; a sound
		// never set reads as two empty strings.
		return new String[] { getString(key + "_title"), getString(key + "_uri") };
	}

	private static void setSound(String key, String title, String uri) {
		putString(key + "_title", title);
		putString(key + "_uri", uri);
	}

	/** The task reminder sound: {title, uri}; "" for the bundled sound. */
	public static String[] getJobSound() {
		return getSound("job_sound");
	}

	public static void setJobSound(String title, String uri) {
		setSound("job_sound", title, uri);
	}

	public static String[] getCommonSound() {
		return getSound("common_sound");
	}

	public static void setCommonSound(String title, String uri) {
		setSound("common_sound", title, uri);
	}

	public static String[] getExtraSound() {
		return getSound("extra_sound");
	}

	public static void setExtraSound(String title, String uri) {
		setSound("extra_sound", title, uri);
	}

	public static String[] getRingtoneSetting() {
		return getJobSound();
	}

	public static boolean isVibrate() {
		return getBoolean("vibrate", true);
	}

	public static boolean isVibrateEnabled() {
		return isVibrate();
	}

	public static void setVibrate(boolean vibrate) {
		putBoolean("vibrate", vibrate);
	}

	/** Mutes the sounds for hours from now. */
	public static void setMuteHours(int hours) {
		// The product is computed as a long: 2 hours gives now plus 7,200,000 ms, while 0 or
		// negative hours store a time already past, which getSoundSetting reads as not muted.
		putString("mute_until", String.valueOf(System.currentTimeMillis() + hours * 3600000L));
	}

	/** 0 while sounds play, 1 while they are muted. */
	public static int getSoundSetting() {
		String until = getString("mute_until");
		if (until.equals("")) {
			return 0;
		}
		try {
			// Muted only while the stored time is still ahead of now, so muting ends with no call
			// to clear it; a non-numeric value counts as not muted.
			return Long.parseLong(until) > System.currentTimeMillis() ? 1 : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- tips and prompts ----

	public static boolean isShowChartTip(Context context) {
		// The context argument is not used; the preferences come from ContextHolder, and the tip
		// shows until it is set to false.
		return getBoolean("show_chart_tip", true);
	}

	public static void setShowChartTip(Context context, boolean show) {
		putBoolean("show_chart_tip", show);
	}

	public static void setCustomTipRead(UserProfile profile) {
		if (profile != null) {
			// Read state is kept per user id, which isCustomTipRead takes as a string.
			putBoolean("custom_tip_read_" + profile.getId(), true);
		}
	}

	public static boolean isCustomTipRead(String userId) {
		return getBoolean("custom_tip_read_" + userId, false);
	}

	public static boolean hasNewApplication(UserProfile profile) {
		// False for a null profile or when the flag was never written.
		return profile != null && getBoolean("new_application_seen_" + profile.getId(), false);
	}

	public static boolean isTaskCountEnabled(String userId) {
		return getBoolean("task_count_" + userId, true);
	}

	public static boolean shouldAskBuiltInMail() {
		// True until setBuiltInMailAsked has run once, since the flag defaults to false.
		return !getBoolean("built_in_mail_asked", false);
	}

	public static void setBuiltInMailAsked() {
		putBoolean("built_in_mail_asked", true);
	}

	// ---- the company's app configuration (DataService holds it) ----

	private static ApplicationConfigContent.ApplicationConfigList configList() {
		ApplicationConfigContent config = DataService.getInstance().getApplicationConfig();
		// Null when DataService holds no configuration; each lookup below turns that into an empty
		// list or null.
		return config == null ? null : config.getData();
	}

	/** The company's approval templates. */
	public static ArrayList<ApplicationConfigItem> getFlowTemplates() {
		ApplicationConfigContent.ApplicationConfigList list = configList();
		// Gives a new empty list when the configuration or its templates are missing; otherwise it
		// returns the configuration's own list, so changes to the result reach that list.
		return list == null || list.getFlow_templates() == null ? new ArrayList<ApplicationConfigItem>() : list.getFlow_templates();
	}

	/** Every app of the company, those in folders included. */
	public static ArrayList<ApplicationConfigItem> getApplicationItems() {
		ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
		ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list != null && list.getApp_list() != null) {
			for (ApplicationConfigItem item : list.getApp_list()) {
				// A folder contributes its apps, not itself, and only one level deep, so a folder
				// inside a folder is added as an item; for example [A, folder{B, C}] gives [A, B,
				// C].
				if (item.isFolder()) {
					if (item.getFolder_apps() != null) {
						items.addAll(item.getFolder_apps());
					}
				} else {
					items.add(item);
				}
			}
		}
		return items;
	}

	public static ArrayList<ApplicationConfigItem> getShortcutList() {
		ApplicationConfigContent.ApplicationConfigList list = configList();
		if (list == null || list.getShortcut_list() == null) {
			return new ArrayList<ApplicationConfigItem>();
		}
		return list.getShortcut_list();
	}

	/** The app whose app_id is appId, or null. */
	public static ApplicationConfigItem getConfigItem(String appId) {
		for (ApplicationConfigItem item : getApplicationItems()) {
			// The item's id is checked for null first; the first match in flattened order wins,
			// and a null appId matches nothing.
			if (item.getApp_id() != null && item.getApp_id().equals(appId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * This getter and the ones below it each delegate to getConfigItem with the same id.
	 */
	public static ApplicationConfigItem findAppConfigItem(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getAppConfig(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getTableAppConfig(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getIflowAppConfig(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getIflow2AppConfig(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getCustomAppConfig(String appId) {
		return getConfigItem(appId);
	}

	public static ApplicationConfigItem getModuleAppConfig(String appId) {
		return getConfigItem(appId);
	}

	/** The hybrid app of module, or null. */
	public static ApplicationConfigItem getHybridAppConfig(String module) {
		for (ApplicationConfigItem item : getApplicationItems()) {
			// Matches on module rather than app_id, and returns the first such app in flattened
			// order.
			if (item.getModule() != null && item.getModule().equals(module)) {
				return item;
			}
		}
		return null;
	}
}
