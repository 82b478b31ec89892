package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The app's router: each method opens the screen that its name, arguments and extras imply.
 */
public class ActivityNavigator {

	// ---- core (issue 2) ----

	// ---- start, sign-in, home host (issue 3) ----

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
		openLogin(activity);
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

	// ---- today, apps, search, feeds, settings (issue 4) ----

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
		}
		if (url != null && !url.equals("")) {
			activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
		}
	}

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
