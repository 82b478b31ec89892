/*
 * Makes sure a remote image is in the local bitmap cache, then asks widgets to refresh. In the
 * background it returns true at once when the cached bitmap already loads. Otherwise it downloads
 * the image to a cache file named after its file name and reloads it to confirm that it decodes.
 */
package com.jalvenix.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.jalvenix.widget.WidgetBaseProvider;

import java.io.File;

public class ImageCacheTask extends AsyncTask<Void, Void, Boolean> {
	
	String imagePath;
	public ImageCacheTask(String imagePath)
	{
		this.imagePath = imagePath;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = true;
		if(BitmapLoader.loadCachedBitmap(imagePath) == null){
			String imageName = UiUtils.getFileName(imagePath);
			String imageCachePath = UiUtils.getImageCachePath(imageName);
			File imageCacheFile = new File(imageCachePath);
			if(UiUtils.downloadFile(imagePath, imageCacheFile)){
				Bitmap bitmap = BitmapLoader.loadCachedBitmap(imagePath);
				if(bitmap != null){
					// The bitmap serves only as a decode check, so it is recycled at once.
					bitmap.recycle();
					result = true;
				}
				else {
					result = false;
				}
			}
			else
				result =false;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
		// A true result, including an image that was already cached, triggers the widget refresh
		// broadcast.
		if (result.booleanValue()) {
			WidgetBaseProvider.sendRefreshBroadcast();
		}
	}
}
