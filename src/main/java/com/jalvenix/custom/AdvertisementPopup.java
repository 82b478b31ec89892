package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvenix.content.AdvertisementContent;

/**
 * Shows an advertisement that the server sent (AdvertisementTask) over the current screen; its
 * link, when there is one, opens in the browser.
 */
public class AdvertisementPopup {

	public static void show(final Activity activity, final AdvertisementContent.AdInfo adInfo) {
		if (activity == null || activity.isFinishing() || adInfo == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(adInfo.getTitle())
				.setMessage(adInfo.getContent())
				.setNegativeButton("关闭", null);
		if (adInfo.getLink() != null && !adInfo.getLink().equals("")) {
			builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLink())));
					} catch (ActivityNotFoundException e) {
						// no app can open this link; the dialog simply closes
					}
				}
			});
		}
		builder.create().show();
	}
}
