package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The choices for removing a member from the company: remove at once, hand the member's work over
 * to a colleague first, or cancel. The listener hears the label chosen.
 */
public class MemberActionDialog {

	public interface OnActionListener {
		void onAction(String result);
	}

	private static final String[] ACTIONS = {"直接移除", "移交工作后移除", "取消"};

	private final Activity activity;
	private final OnActionListener listener;

	public MemberActionDialog(Activity activity, OnActionListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void show() {
		new AlertDialog.Builder(activity).setItems(ACTIONS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onAction(ACTIONS[which]);
			}
		}).show();
	}
}
