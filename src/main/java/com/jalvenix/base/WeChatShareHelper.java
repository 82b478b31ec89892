/*
 * Shares text, images and web pages to WeChat through an IWXAPI that the constructor creates and
 * registers with APP_ID. Each share builds a WXMediaMessage, wraps it in a SendMessageToWX.Req and
 * sends it to the timeline scene when its flag is true and to the session scene otherwise.
 * shareImageUrl downloads on a background thread and posts the URL, bitmap and flag to handler,
 * which builds and sends the image message on the thread that created the helper. The web page
 * shares attach a THUMB_SIZE square thumbnail encoded by WxHttpUtils.bitmapToBytes, made from a
 * cached, fetched or caller-supplied bitmap.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ikan.utility.BitmapUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardatra.groups.wxapi.WxHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeChatShareHelper {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	/**
	 * Used as both width and height, so every thumbnail is forced square whatever its aspect
	 * ratio: a 600x300 image becomes 150x150.
	 */
	private static final int THUMB_SIZE = 150;
	
	public Activity activity = null;
	
	private IWXAPI wxApi;
	
	private String picUrl;
	
	private Bitmap bitmap = null;
	/**
	 * Set by shareImageUrl and copied by downloadBitmap when a download starts.
	 */
	private boolean toTimeline;
	
	/**
	 * Created during field initialisation, so it runs on the looper of the thread that builds the
	 * helper. It handles the message sent after a download, which carries the address, bitmap and
	 * scene, and ignores the message code.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The layout is fixed by downloadBitmap: [0] the URL, [1] the decoded bitmap or
				// null, [2] the timeline flag as a Boolean.
				Object[] data = (Object[]) msg.obj;
				String picUrl = (String) data[0];
				WXMediaMessage msg1 = new WXMediaMessage();
				System.out.println("shareOnlyPic pic_url " + picUrl);
				// The address, bitmap and scene travel with the message, so a later
				// shareImageUrl call does not replace them.
				Bitmap bmp = (Bitmap) data[1];
				// A failed decode arrives as null and the message is dropped without sending
				// anything.
				if (bmp == null) {
					System.out.println("shareOnlyPic bmp null");
					return;
				}
				WXImageObject imgObj = new WXImageObject(bmp);

				// The thumbnail is made before bmp.recycle() below, because a recycled bitmap can
				// no longer be read.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
						THUMB_SIZE, true);
				if (thumbBmp == null) {
					System.out.println("shareOnlyPic thumbBmp null");
				}

				imgObj.imageUrl = picUrl;
				msg1.mediaObject = imgObj;
				bmp.recycle();

				msg1.thumbData = WxHttpUtils.bitmapToBytes(thumbBmp, true);
				// Integer division gives whole KB for the log, e.g. 45,000 bytes logs 43.
				int size = msg1.thumbData.length / 1024;
				System.out.println("shareOnlyPic size "+size);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction is "img" followed by the current millisecond clock.
				req.transaction = createTransaction("img");
				req.message = msg1;
				req.scene = (Boolean) data[2] ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				if (wxApi.sendReq(req)) {
					System.out.println("shareOnlyPic true ");
				}else {
					System.out.println("shareOnlyPic  false");
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("shareOnlyPic Exception "+e.toString());
			}
		}
	};
	
	public WeChatShareHelper(Activity activity) {
		this.activity = activity;
		wxApi = WXAPIFactory.createWXAPI(this.activity, APP_ID, false);
		boolean isregist = wxApi.registerApp(APP_ID);
		// A failed registration is only logged; the helper is still built and later sendReq calls
		// still run.
		if(!isregist){
			Log.w("推事本", "微信注册失败");
		}

	}
	
	/**
	 * A null type yields the bare millisecond value, and any other type is used as a prefix; two
	 * calls in the same millisecond produce the same id.
	 */
	private String createTransaction(String type) {
		if (type == null) {
			return String.valueOf(System.currentTimeMillis());
		}else {
			return type + System.currentTimeMillis();
		}
	}
	
	public void shareText(String content,boolean toTimeline){
		// Null or empty content returns at once without a request.
		if (null == content || content.length() == 0) {
			return;
		}
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The content is also set as the description, alongside the text object.
		msg.description = content;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = createTransaction("text"); 
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		
		wxApi.sendReq(req);
	}
	
	private void downloadBitmap(final String url){
		// The flag is copied when the download starts, so a later shareImageUrl call cannot change
		// the scene of one already in flight.
		final boolean timeline = toTimeline;
		Thread thread = new Thread(){
			@Override
			public void run() {
				try{
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					// A 6000 ms limit is set for connecting and for each read.
					con.setConnectTimeout(6000);
					con.setReadTimeout(6000);
					con.setDoInput(true);
					con.setUseCaches(false);
					InputStream inputStream = con.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					// The message is posted even when decoding gave null, and handler then drops
					// it; a network exception means no message is posted at all.
					handler.obtainMessage(0, new Object[]{url, bmp, timeline}).sendToTarget(); //发送消息
					inputStream.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 
	 * @param url
	 *            下载图片的URL
	 */
	public static Bitmap fetchBitmap(String url) {
		// Blocks the calling thread for up to the 6000 ms connect and read limits, and returns
		// null on any exception or undecodable data.
		Bitmap bitmap = null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.setConnectTimeout(6000);// 设置超时
			con.setReadTimeout(6000);
			con.setDoInput(true);
			con.setUseCaches(false);// 不缓存
			InputStream inputStream = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * 缩放图片
	 * 
	 * @param bitmap
	 *            需要缩放的图片
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Width and height scale separately to land exactly on THUMB_SIZE: 300x600 gives factors
		// 0.5 and 0.25, and both lead to 150x150.
		float scaleWidth = (float) THUMB_SIZE / bitmapWidth;
		float scaleHeight = (float) THUMB_SIZE / bitmapHeight;

		matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例

		Bitmap mm = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
				matrix, true);
		return mm;
	}
	
	public void shareImageUrl(String url,boolean totimeline) {
		picUrl = url;
		toTimeline = totimeline;
		// handler takes its values from the posted message, not from these fields.
		downloadBitmap(picUrl);
	}
	
	/**
	 * Encodes the thumbnail as JPEG at quality 100 and then re-encodes at 80, 70 and so on while
	 * the size exceeds 30. Size is counted in whole thousands of bytes, so 30,999 bytes counts as
	 * 30 and ends the loop. The returned bitmap is decoded from the last encoding.
	 */
	private Bitmap compressThumb(Bitmap bitmap){
		Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true); 

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		int quality = 80;
		int size = out.toByteArray().length/1000;
		System.out.println("shareOnlyPic  size="+size);
		
		while (size > 30) {
			out.reset();
			thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			quality = quality - 10;
			size = out.toByteArray().length/1000;
			System.out.println("shareOnlyPic  size="+size);
		}
		
		return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()),
				null, null);
	}
	
	public void shareWebpage(String thumbnail,String content,String title,String targetUrl,boolean toTimeline){
		try {
			WXWebpageObject pageObj = new WXWebpageObject();
			pageObj.webpageUrl = targetUrl;
			
			WXMediaMessage msg = new WXMediaMessage(pageObj);
			// Timeline shares put content in the title and the caption in the description; session
			// shares do the reverse. An empty title becomes a fixed app name.
			if (toTimeline) {
				msg.title = content;
				if (title.equals("")) {
					
					msg.description = "推事本";
				} else {
					msg.description = title;
				}
			} else {
				if (title.equals("")) {
					msg.title = "推事本";
				} else {
					msg.title = title;
				}
				msg.description = content;
			}
			
			if (null != thumbnail && !"".equals(thumbnail)) {
				Bitmap bitmap = null;
				// Only a bitmap fetched here is recycled once the thumbnail exists; one returned
				// by BitmapLoader is left unrecycled.
				bitmap = BitmapLoader.getCachedBitmap(thumbnail);
				boolean cached = null != bitmap;
				if(null == bitmap){
					// fetchBitmap runs synchronously on the caller's thread.
					bitmap = fetchBitmap(thumbnail);
				}
				
				if (null != bitmap) {
					Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
					if (!cached) {
						bitmap.recycle();
					}
					msg.thumbData = WxHttpUtils.bitmapToBytes(thumb, true);
				}
			}
			

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// These shares use fixed transaction ids, not the timestamped ones from
			// createTransaction.
			req.transaction = toTimeline ? "wxpyq" : "wxhy";
			req.message = msg;
			req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;

			if (wxApi.sendReq(req)) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void shareBitmapWebpage(Bitmap bmp,String content,String title,String targetUrl,boolean toTimeline){
		// The caller's bitmap is compressed by BitmapUtils before being scaled. Unlike
		// shareWebpage, nothing here catches exceptions or recycles bitmaps.
		Bitmap bmpv2 = BitmapUtils.compressBitmap(bmp);
		WXWebpageObject pageObj = new WXWebpageObject();
		pageObj.webpageUrl = targetUrl;
		
		WXMediaMessage msg = new WXMediaMessage(pageObj);
		// Same title and description placement as in shareWebpage.
		if (toTimeline) {
			msg.title = content;
			if (title.equals("")) {
				
				msg.description = "推事本";
			} else {
				msg.description = title;
			}
		} else {
			if (title.equals("")) {
				msg.title = "推事本";
			} else {
				msg.title = title;
			}
			msg.description = content;
		}
		
		Bitmap thumb = Bitmap.createScaledBitmap(bmpv2, THUMB_SIZE, THUMB_SIZE, true);
		msg.thumbData = WxHttpUtils.bitmapToBytes(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = toTimeline ? "wxpyq" : "wxhy";
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;

		wxApi.sendReq(req);
	}
}
