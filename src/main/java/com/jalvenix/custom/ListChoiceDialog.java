package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A titled dialog listing the adapter's rows; a tap closes it and tells the listener the row's
 * position (as the "which" of DialogInterface.OnClickListener).
 */
public class ListChoiceDialog extends AlertDialog {

	public ListChoiceDialog(Context context, String title, final ListAdapter adapter,
			final DialogInterface.OnClickListener onClickListener) {
		super(context);
		setTitle(title);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (onClickListener != null) {
					onClickListener.onClick(ListChoiceDialog.this, position);
				}
			}
		});
		setView(listView);
	}
}
