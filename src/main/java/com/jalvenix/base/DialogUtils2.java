/*
 * Builds AlertDialogs and inflates the one-, two- and three-field text-entry layouts, choosing
 * between two variants by the same isHoneycombOrLater check. On API level 11 and later it uses a
 * Holo light themed builder and the dialog_* layouts; on older levels it uses the plain builder
 * and the alert_dialog_* layouts.
 */
package com.jalvenix.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.gardatra.groups.R;

public class DialogUtils2 {
	public static AlertDialog.Builder createTitledBuilder(Context context, CharSequence title) {
		AlertDialog.Builder builder = createBuilder(context);
		builder.setTitle(title);
		return builder;
	}

	public static View inflateTextEntry(Activity activity)
	{
		// Inflating with a null root returns a view with no parent, ready to hand to a dialog
		// builder's setView.
		return isHoneycombOrLater()
			? activity.getLayoutInflater().inflate(
				R.layout.dialog_text_entry, null) : activity
				.getLayoutInflater().inflate(
					R.layout.alert_dialog_text_entry, null);
	}

	public static View inflateTwoTextEntry(Activity activity)
	{
		return isHoneycombOrLater()
			? activity.getLayoutInflater().inflate(
				R.layout.dialog_two_text_entry, null) : activity
				.getLayoutInflater().inflate(
					R.layout.alert_dialog_two_text_entry, null);
	}

	public static View inflateThreeTextEntry(Activity activity)
    {
        return isHoneycombOrLater()
            ? activity.getLayoutInflater().inflate(
                R.layout.dialog_three_text_entry, null) : activity
                .getLayoutInflater().inflate(
                    R.layout.alert_dialog_three_text_entry, null);
    }
	
	/**
	 * TargetApi lets the two-argument Builder constructor, which exists only from API 11, build
	 * for lower levels; the runtime check keeps older devices on the one-argument constructor.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private static AlertDialog.Builder createBuilder(Context context)
	{
		return isHoneycombOrLater()
			? new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
			: new AlertDialog.Builder(context);
	}
	
	public static boolean isHoneycombOrLater()
	{
		// 11 is the HONEYCOMB constant named on createBuilder, written as a literal.
		return Build.VERSION.SDK_INT >= 11;
	}
}
