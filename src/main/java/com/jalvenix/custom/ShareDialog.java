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
