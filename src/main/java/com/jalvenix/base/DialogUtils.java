/*
 * Builds dialogs and dialog content views whose styling depends on platform level: on Honeycomb
 * and later, progress dialogs get the light Holo theme and text-entry views come from a different
 * layout than on older releases.
 */
package com.jalvenix.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.gardatra.groups.R;

public class DialogUtils {

    public static ProgressDialog createProgressDialog(Context context, String title) {
        ProgressDialog dialog = newProgressDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Inflates with a null parent, so the caller must attach the returned view itself.
     */
    public static View createTextEntryView(Activity activity) {
        if (isHoneycombOrLater()) {
            return activity.getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
        } else {
            return activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ProgressDialog newProgressDialog(Context context) {
        if (isHoneycombOrLater()) {
            return new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            return new ProgressDialog(context);
        }
    }

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
