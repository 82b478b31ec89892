/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * not on the device: the stand-in answers each request at once, the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity with the reply, which the activity reads back through
 * IWXAPI.handleIntent. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
