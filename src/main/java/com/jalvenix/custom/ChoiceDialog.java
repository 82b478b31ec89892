package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The period chooser of the appraisal charts: which 0 is by day, 1 the running total, 2 by month.
 * Their names are blanked in the first commit (as the charts' selectTimeText), so they stay blank.
 */
public class ChoiceDialog {

	private static final String[] PERIODS = { "", "", "" };

	public static AlertDialog create(Context context, DialogInterface.OnClickListener listener) {
		return SingleChoiceDialog.create(context, PERIODS, listener);
	}

	/** The same dialog; the caller shows it. */
	public static AlertDialog show(Context context, DialogInterface.OnClickListener listener) {
		return create(context, listener);
	}
}
