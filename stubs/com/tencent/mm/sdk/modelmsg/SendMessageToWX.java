/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * not on the device: the stand-in answers each request at once, the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity with the reply, which the activity reads back through
 * IWXAPI.handleIntent. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
	public static final int TYPE = 2;

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return TYPE;
		}
	}
}
