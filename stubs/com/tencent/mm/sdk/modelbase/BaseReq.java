/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * not on the device: the stand-in answers each request at once, the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity with the reply, which the activity reads back through
 * IWXAPI.handleIntent. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	/** The kind of request, as WXAPIFactory's reply carries it back. */
	public abstract int getType();
}
