package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ImageView;

import com.gardatra.image.ImageLoader;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;

/**
 * A picture that can be seen once (a private chat's incoming picture): shown full screen while the
 * finger is down; when it closes, the listener's action runs (the picture is then deleted).
 */
public class ContextPopup {

	public interface ActionListener {
		void onAction();
	}

	private final Activity activity;
	private final ActionListener listener;
	private final BitmapLoader loader = new BitmapLoader();
	private Dialog dialog;
	private DialogInterface.OnDismissListener dismissListener;

	public ContextPopup(Activity activity, ActionListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** Shows the picture at url. */
	public void showPicture(String url) {
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(url, image, ImageOptions.getImageOptions(), loader);
		dialog.setContentView(image);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onAction();
				}
				if (dismissListener != null) {
					dismissListener.onDismiss(d);
				}
			}
		});
		dialog.show();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/** Closes the picture; it was seen. */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
