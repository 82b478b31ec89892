package com.jalvenix.custom;

import android.app.Activity;

import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.OrganizationInfoContent;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Signs in with a third-party account. WeChat and QQ answer through their SDKs; the other
 * providers sign in in OAuthDialog's web page. Each answer goes through OAuthDialog's login tasks
 * (the server's token exchange and third-party login), and the listener then hears the user's
 * companies (null when no user has that account yet).
 */
public class ThirdPartyLoginHelper {

	public interface OnLoginListener {
		void onLoginCompleted(ArrayList<OrganizationInfoContent> list);
	}

	/** The QQ SDK while its sign-in runs: the screen hands it its activity results. */
	public Tencent authCallbackHandler = null;

	private final Activity activity;
	private final OnLoginListener listener;
	private final OAuthDialog.AuthCallback authCallback = new OAuthDialog.AuthCallback() {
		@Override
		public void onAuthResult(int type, ArrayList<OrganizationInfoContent> orgs) {
			if (listener != null) {
				listener.onLoginCompleted(orgs);
			}
		}
	};

	public ThirdPartyLoginHelper(Activity activity, OnLoginListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** Asks WeChat to sign in; its reply comes back through WXEntryActivity to handleWeixinResponse. */
	public void loginWithWeixin(IWXAPI weixinApi) {
		weixinApi.registerApp("YOUR_WECHAT_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "groups_login";
		weixinApi.sendReq(req);
	}

	/** WeChat's sign-in reply: its code is exchanged and signed in with (type 27), or bound (28). */
	public void handleWeixinResponse(SendAuth.Resp resp, int type) {
		if (resp.errCode != BaseResp.ErrCode.ERR_OK || resp.code == null) {
			UiUtils.showToast("微信授权失败", 10);
			return;
		}
		new OAuthDialog(activity, type, authCallback).startWechatLogin(resp.code);
	}

	public void loginWithQQ() {
		authCallbackHandler = Tencent.createInstance(QqShareHelper.APP_ID, activity);
		authCallbackHandler.login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(JSONObject response) {
				authCallbackHandler = null;
				String token = response.optString("access_token", "");
				if (token.equals("")) {
					UiUtils.showToast("QQ授权失败", 10);
					return;
				}
				new OAuthDialog(activity, 24, authCallback).startQqLogin(token, null);
			}

			@Override
			public void onError(UiError error) {
				authCallbackHandler = null;
				UiUtils.showToast("QQ授权失败", 10);
			}

			@Override
			public void onCancel() {
				authCallbackHandler = null;
			}
		});
	}

	public void loginWithSina() {
		new OAuthDialog(activity, 22, authCallback).show();
	}

	public void loginWithTencentWeibo() {
		new OAuthDialog(activity, 21, authCallback).show();
	}

	public void loginWithBaidu() {
		new OAuthDialog(activity, 26, authCallback).show();
	}

	public void loginWithGoogle() {
		new OAuthDialog(activity, 23, authCallback).show();
	}
}
