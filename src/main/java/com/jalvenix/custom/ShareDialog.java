package com.jalvenix.custom;

import android.app.Activity;

import com.jalvenix.content.OrganizationInfoContent;

import java.util.ArrayList;

/**
 * Binds (or authorizes again) the user's Sina or Tencent Weibo account for sharing, through the
 * app's web authorization (OAuthDialog: type 2 Sina, 1 Tencent); the callback hears the result
 * under the name it implements.
 */
public class ShareDialog {

	public interface Callback {
		default void onComplete(ArrayList<OrganizationInfoContent> result) {
		}

		default void onSelected(ArrayList<OrganizationInfoContent> result) {
		}
	}

	/**
	 * Where an authorization that went through another app would come back (activity results).
	 * The web authorization used here finishes inside its dialog, so none is set.
	 */
	public interface AuthHandler {
		void onActivityResult(int requestCode, int resultCode, android.content.Intent data);

		void handleActivityResult(int requestCode, int resultCode, android.content.Intent data);
	}

	public AuthHandler authHandler = null;
	public AuthHandler ssoHandler = null;

	private final Activity activity;
	private final Callback callback;

	public ShareDialog(Activity activity, Callback callback, boolean showCompanies) {
		this.activity = activity;
		this.callback = callback;
	}

	private void authorize(int type) {
		new OAuthDialog(activity, type, new OAuthDialog.AuthCallback() {
			@Override
			public void onAuthResult(int authType, ArrayList<OrganizationInfoContent> orgs) {
				callback.onComplete(orgs);
				callback.onSelected(orgs);
			}
		}).show();
	}

	public void bindSinaWeibo() {
		authorize(2);
	}

	public void bindTencentWeibo() {
		authorize(1);
	}

	public void authSinaWeibo() {
		authorize(2);
	}

	public void authTencentWeibo() {
		authorize(1);
	}
}
