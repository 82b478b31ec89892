/*
 * Makes sure an image URL is in the local image cache, downloading it to the cache path built from
 * its file name when no cached bitmap loads.
 */
package com.jalvenix.request;

import android.graphics.Bitmap;

import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;

import java.io.File;

public class ImageCacheTask extends BaseRequestTask
{
	String imageUrl = "";
	
	public ImageCacheTask(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}
	
	@Override
	protected BaseContent request()
	{
		// Download only when no cached bitmap can be loaded
		Bitmap bitmap = BitmapLoader.loadCachedBitmap(imageUrl);
		if(bitmap == null)
		{
			String fileName = UiUtils.getFileName(imageUrl);
			String dirPath = UiUtils.getImageCachePath(fileName);
			
			File saveFile = new File(dirPath);
			
			UiUtils.downloadToFile(imageUrl, saveFile);
		}
		else
		{
			// The loaded bitmap only serves as a presence check, so it is recycled at once;
			// request() returns null on both branches.
			bitmap.recycle();
		}
		return null;
	}
}
