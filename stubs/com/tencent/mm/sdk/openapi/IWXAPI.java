/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * not on the device: the stand-in answers each request at once, the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity with the reply, which the activity reads back through
 * IWXAPI.handleIntent. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Sends req to WeChat; its reply comes back to the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Reads WeChat's reply out of the intent that started WXEntryActivity and hands it to handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
