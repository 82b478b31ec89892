/*
 * Shares local images, downloaded images, web pages and text to QQ through the Tencent instance
 * that the constructor creates from APP_ID and the activity. Each share fills a Bundle with the
 * keys the SDK reads. shareLocalImage sends req_type 5, and the web page and text shares send
 * req_type 1. Each share then calls shareToQQ on a new thread with the one uiListener, whose
 * callbacks do nothing. Bitmaps are first written to a cache file through UiUtils so that the
 * image share can pass a local path. shareImageFromUrl downloads on its own thread before taking
 * that route.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ikan.utility.BitmapUtils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QqShareHelper {
	/**
	 * Read only in the constructor, so a value assigned later affects only helpers built after
	 * that.
	 */
	public static String APP_ID = "YOUR_QQ_APP_ID";
	
	public static final String ACTION_KEY = "action";
	public static final String RET_KEY = "ret";
	public static final String MSG_KEY = "msg";
	public static final String RESULT_KEY = "result";
	public static final String INVITE_KEY = "invite";
	
	public Activity activity = null;
	private Tencent tencent;
	
	/**
	 * One listener instance serves every share call made by this helper.
	 */
	private QqUiListener uiListener = new QqUiListener();
	
	public static class ShowMsgKeys {
		public static final String TITLE_KEY = "showmsg_title";
		public static final String MESSAGE_KEY = "showmsg_message";
		public static final String THUMB_DATA_KEY = "showmsg_thumb_data";
	}
	
    
	public QqShareHelper(Activity activity) {
		this.activity = activity;
		tencent = Tencent.createInstance(APP_ID, this.activity);
	}
	
	public void shareImageFromUrl(final String url){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Opening and decoding run off the calling thread; a malformed URL or any I/O
					// failure is printed and nothing is shared.
					URL pictureUrl = new URL(url);
					InputStream in = pictureUrl.openStream();
					Bitmap bitmap;
					try {
						// decodeStream returns null for data it cannot decode; shareBitmap then
						// shares an empty path.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						// Closing in finally releases the stream even when decoding throws.
						try {
							in.close();
						} catch (IOException ignored) {
						}
					}
					// Runs on the download thread; shareLocalImage then starts one more thread for
					// the SDK call.
					shareBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void shareLocalImage(String imagePath) {
		final Bundle bundle = new Bundle();
		bundle.putString("imageLocalUrl", imagePath);
		bundle.putString("appName", "推事本");
		bundle.putInt("req_type", 5);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tencent.shareToQQ(activity, bundle, uiListener);
			}
		}).start();
	}
	
	public void shareBitmap(Bitmap bitmap){
		// With a null bitmap the path stays empty and the request is still sent with an empty
		// imageLocalUrl.
		String bitmapPath = "";
		if(bitmap != null){
			// The same cache name "shareQQPic" is used by this method and shareBitmapWebPage, so
			// each share overwrites the previous image file.
			bitmapPath = UiUtils.getCacheFilePath("shareQQPic");
			UiUtils.saveBitmap(bitmapPath, bitmap);
		}
		shareLocalImage(bitmapPath);
	}
	
	public void shareWebPage(String icon,String content,String title,String url){
		final Bundle bundle = new Bundle();
		
		bundle.putString("targetUrl", url);
        bundle.putString("title", title);
        // imageUrl is added only for a non-empty icon; shareBitmapWebPage passes its local cache
        // path here, or an empty string when it had no bitmap.
        if (null != icon && !icon.equals("")) {
        	bundle.putString("imageUrl", icon);
		}
        bundle.putString("summary", content);
        bundle.putString("appName", "推事本");
        bundle.putInt("req_type", 1);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tencent.shareToQQ(activity, bundle, uiListener);
			}
		}).start();
	}
	
	public void shareText(String content){
		final Bundle bundle = new Bundle();
        // Only the summary and req_type are set; no title or targetUrl is sent.
        bundle.putString("summary", content);
        bundle.putInt("req_type", 1);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tencent.shareToQQ(activity, bundle, uiListener);
			}
		}).start();
	}
   
	public void shareBitmapWebPage(Bitmap bitmap,final String content,final String title,final String url){
		String bitmapPath = "";
		if (null != bitmap) {
			// The compressed copy, not the original bitmap, is written to the cache file.
			Bitmap bitmapThumb = BitmapUtils.compressBitmap(bitmap);
			bitmapPath = UiUtils.getCacheFilePath("shareQQPic");
			UiUtils.saveBitmap(bitmapPath, bitmapThumb);
		}
		shareWebPage(bitmapPath, content, title, url);
	}
	
    /**
     * All three callbacks are empty, so share results, cancellations and errors are ignored.
     */
    private class QqUiListener implements IUiListener{

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(JSONObject arg0) {
		}

		@Override
		public void onError(UiError arg0) {
		}
    	
    }
    
    private class QqRequestListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject arg0, Object arg1) {
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {
		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0,
				Object arg1) {
		}

		@Override
		public void onIOException(IOException arg0, Object arg1) {
		}

		@Override
		public void onJSONException(JSONException arg0, Object arg1) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException arg0,
				Object arg1) {
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException arg0, Object arg1) {
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {
		}

		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
		}
    	
    }
}
