/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * not on the device: the stand-in answers each request at once, the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity with the reply, which the activity reads back through
 * IWXAPI.handleIntent. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
	/** The content of a message: text, image or web page. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
