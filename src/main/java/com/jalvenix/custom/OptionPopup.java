package com.jalvenix.custom;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A drop-down list of options under a filter button. Picking one tells the listener the popup's
 * type and the option's text; closing the popup tells it the type. (Its callers implement the
 * callbacks they need.)
 */
public class OptionPopup {

	public interface OptionListener {
		void onOptionSelected(String type, String text);

		default void onTypeSelected(String type) {
		}

		default void onPopupDismiss(String type) {
		}
	}

	private final Activity activity;
	private final OptionListener listener;
	private PopupWindow popup;

	public OptionPopup(Activity activity, OptionListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** Shows options under anchor; type names this list to the listener. */
	public void showOptions(View anchor, final List<String> options, final String type) {
		dismiss();
		if (listener != null) {
			listener.onTypeSelected(type);
		}
		ListView list = new ListView(activity);
		list.setBackgroundColor(0xffffffff);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, options));
		popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (listener != null) {
					listener.onPopupDismiss(type);
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onOptionSelected(type, options.get(position));
				}
				dismiss();
			}
		});
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		popup = null;
	}
}
