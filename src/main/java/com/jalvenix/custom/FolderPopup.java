/*
 * Shows one folder's apps in a focusable, full-width popup centered on the activity's window, with
 * an editable title above rows of three app labels. A long press on a label removes that app from
 * the folder's list and reports it, then rebuilds the rows while the same folder is still shown. A
 * rename is committed when the keyboard action fires or the popup is dismissed. show must run
 * before any long press, since fill and moveOut read the current folder.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;

/**
 * An open folder of the older app grid: its name (editable) and its apps. A long press takes an
 * app out of the folder, back onto the grid.
 */
public class FolderPopup {

	public interface FolderActionListener {
		void onItemMovedOut(ApplicationConfigItem sourceFolder, ApplicationConfigItem item);

		void onTitleChanged(String text);

		void onFolderChanged(ApplicationConfigItem folder);
	}

	private static final int COLUMNS = 3;

	private final Activity activity;
	private final FolderActionListener listener;
	private final PopupWindow popup;
	private final LinearLayout content;
	private final EditText titleEdit;
	private final LinearLayout grid;
	private ApplicationConfigItem folder;

	public FolderPopup(Activity activity, FolderActionListener listener) {
		this.activity = activity;
		this.listener = listener;
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xF2FFFFFF);
		titleEdit = new EditText(activity);
		titleEdit.setSingleLine(true);
		titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				rename();
				// Returning false leaves the editor action to its default handling after the
				// rename.
				return false;
			}
		});
		content.addView(titleEdit);
		grid = new LinearLayout(activity);
		grid.setOrientation(LinearLayout.VERTICAL);
		content.addView(grid);
		// Focusable so the title can take keyboard input; the transparent background with outside
		// touches lets a tap outside close the popup.
		popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Closing the popup commits an edited title, even without pressing done.
				rename();
			}
		});
	}

	/** Opens folder over the screen (animate: the plain form shows it at once either way). */
	public void show(ApplicationConfigItem folder, boolean animate) {
		this.folder = folder;
		titleEdit.setText(folder.getName());
		fill();
		// Reopening while visible only refreshes the title and rows.
		if (!popup.isShowing()) {
			popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	private void fill() {
		grid.removeAllViews();
		LinearLayout row = null;
		for (int i = 0; i < folder.getFolder_apps().size(); i++) {
			// A new row starts at every third item: five apps give a row of three and a row of
			// two, and the labels share their row's width equally.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				grid.addView(row);
			}
			final ApplicationConfigItem item = folder.getFolder_apps().get(i);
			TextView app = new TextView(activity);
			app.setText(item.getName());
			app.setGravity(Gravity.CENTER);
			app.setPadding(0, 24, 0, 24);
			app.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					moveOut(item);
					return true;
				}
			});
			row.addView(app, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private void moveOut(ApplicationConfigItem item) {
		ApplicationConfigItem source = folder;
		source.getFolder_apps().remove(item);
		if (listener != null) {
			listener.onItemMovedOut(source, item);
		}
		// The folder == source check skips the refresh if the listener opened another folder
		// during the callback.
		if (popup.isShowing() && folder == source) {
			fill();
			if (listener != null) {
				listener.onFolderChanged(source);
			}
		}
	}

	private void rename() {
		if (folder == null) {
			return;
		}
		String text = titleEdit.getText().toString().trim();
		// A blank or unchanged title is ignored, so done followed by a dismiss reports the rename
		// only once.
		if (!text.equals("") && !text.equals(folder.getName())) {
			folder.setName(text);
			if (listener != null) {
				listener.onTitleChanged(text);
			}
		}
	}

	/** The popup takes no touches meant for the grid behind it. */
	public boolean handleTouch(MotionEvent event) {
		return false;
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	public void dismiss() {
		popup.dismiss();
	}
}
