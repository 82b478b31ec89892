/*
 * Stand-in for the QQ Open SDK (com.tencent.tauth, com.tencent.open), which no registry serves. The QQ
 * app is not on the device: the stand-in answers each request at once through the caller's
 * listener, the way QQ's reply reaches it. Only the members the app calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	/** System property naming the QQ user signed in on this device. */
	public static final String USER_PROPERTY = "groups.qq.user";

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Signs in with QQ: the listener hears an access token that names the device's QQ user. */
	public int login(Activity activity, String scope, IUiListener listener) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("ret", 0);
			reply.put("access_token", System.getProperty(USER_PROPERTY, "qq-user") + "." + UUID.randomUUID());
			reply.put("expires_in", 7776000);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), ""));
			return -1;
		}
		listener.onComplete(reply);
		return 0;
	}

	/** Shares bundle to a QQ chat; the listener hears that it was sent. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("ret", 0);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), ""));
			return;
		}
		listener.onComplete(reply);
	}

	/** QQ's replies that come back as activity results; this stand-in answers at once instead. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
