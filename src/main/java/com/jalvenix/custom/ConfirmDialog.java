package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks, for a repeating task, which occurrences a change is for: the listener hears which = 0 for
 * this one only and which = 1 for this and the later ones.
 */
public class ConfirmDialog {
	public static final int THIS_ONLY = 0;
	public static final int THIS_AND_LATER = 1;

	private final AlertDialog dialog;

	private ConfirmDialog(Activity activity, boolean forDelete, boolean cancelable, final DialogInterface.OnClickListener listener) {
		String action = forDelete ? "删除" : "修改";
		CharSequence[] items = { "仅" + action + "此任务", action + "此任务及以后的任务" };
		dialog = new AlertDialog.Builder(activity)
				.setTitle("这是一个重复任务")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) {
							listener.onClick(d, which);
						}
					}
				})
				.setNegativeButton("取消", null)
				.create();
		dialog.setCancelable(cancelable);
	}

	/** forDelete: the choice is about deleting rather than changing; cancelable: back closes it. */
	public static ConfirmDialog create(Activity activity, boolean forDelete, boolean cancelable, DialogInterface.OnClickListener listener) {
		return new ConfirmDialog(activity, forDelete, cancelable, listener);
	}

	public void show() {
		dialog.show();
	}

	public static ConfirmDialog build(Activity activity, boolean forDelete, boolean cancelable, DialogInterface.OnClickListener listener) {
		return create(activity, forDelete, cancelable, listener);
	}

	public void showDialog() {
		show();
	}
}
