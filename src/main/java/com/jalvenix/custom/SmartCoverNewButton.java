/*
 * Builds its buttons in code: refresh copies up to MAX_SHORTCUTS items from
 * AppConfigs.getShortcutList and lays them out as horizontal rows of COLUMNS equal-width text
 * buttons. init hides the panel and builds it once, and expand rebuilds it before showing it, so a
 * changed order shows up on each opening. expanded follows the visibility because expand and
 * collapse change both, and both tell the listener when one is set.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.AppConfigs;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;

import java.util.ArrayList;

/**
 * The "+" panel of the Today board: toggled open, it shows the first six shortcuts (in the order
 * SmartCoverButtonSettingActivity keeps) three a row; a tap on one closes it and tells the
 * listener which.
 */
public class SmartCoverNewButton extends LinearLayout {

	/** Shortcuts shown under "+". */
	public static final int MAX_SHORTCUTS = 6;
	private static final int COLUMNS = 3;

	public interface OnNewButtonListener {
		void onAppClick(ApplicationConfigItem config);

		void onExpand();

		void onCollapse();
	}

	private LayoutInflater inflater;
	private OnNewButtonListener listener;
	private boolean expanded = false;
	private final ArrayList<ApplicationConfigItem> shortcuts = new ArrayList<ApplicationConfigItem>();

	public SmartCoverNewButton(Context context) {
		super(context);
	}

	public SmartCoverNewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutInflater(Activity activity) {
		this.inflater = activity.getLayoutInflater();
	}

	public void setListener(OnNewButtonListener listener) {
		this.listener = listener;
	}

	/** Starts closed, with the shortcuts read. */
	public void init() {
		setOrientation(VERTICAL);
		setBackgroundColor(0xF2FFFFFF);
		expanded = false;
		setVisibility(GONE);
		refresh();
	}

	/** Reads the shortcuts again (after their order changed). */
	public void refresh() {
		shortcuts.clear();
		for (ApplicationConfigItem item : AppConfigs.getShortcutList()) {
			// The size check comes before the add, so a list of 8 items keeps items 0-5 and a list
			// of 4 keeps all four.
			if (shortcuts.size() == MAX_SHORTCUTS) {
				break;
			}
			shortcuts.add(item);
		}
		removeAllViews();
		LinearLayout row = null;
		for (int i = 0; i < shortcuts.size(); i++) {
			// A new row starts at index 0, 3 and so on. Index 0 always makes a row, so row is set
			// before the first button is added. Five shortcuts give a full row and a second row of
			// two.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			final ApplicationConfigItem item = shortcuts.get(i);
			TextView button = new TextView(getContext());
			button.setText(item.getName());
			button.setGravity(Gravity.CENTER);
			button.setTextColor(Color.DKGRAY);
			button.setPadding(0, 24, 0, 24);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collapsing first means the listener hears onCollapse before onAppClick.
					collapse();
					if (listener != null) {
						listener.onAppClick(item);
					}
				}
			});
			// Width 0 with weight 1 shares the row evenly among its buttons, so the two buttons of
			// a short last row get half its width each.
			row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	/**
	 * The list returned is the field itself, so the next refresh clears and refills the caller's
	 * list as well.
	 */
	public ArrayList<ApplicationConfigItem> getShortcuts() {
		return shortcuts;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void toggle() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}

	public void expand() {
		// Rebuilding on every opening picks up shortcut changes made while the panel was closed.
		refresh();
		expanded = true;
		setVisibility(VISIBLE);
		if (listener != null) {
			listener.onExpand();
		}
	}

	public void collapse() {
		expanded = false;
		setVisibility(GONE);
		if (listener != null) {
			listener.onCollapse();
		}
	}
}
