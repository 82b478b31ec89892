package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A list of options; a tap closes it and tells the listener the option's index ("which"). */
public class SingleChoiceDialog {

	public static AlertDialog create(Context context, String[] options, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setItems(options, listener).create();
	}
}
