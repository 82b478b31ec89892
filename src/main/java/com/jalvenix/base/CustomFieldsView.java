package com.jalvenix.base;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;

/**
 * A form's fields drawn into a LinearLayout (through CustomFormController), and the checks on
 * their values: whether a field holds a value, whether a required field is filled (refusing with
 * a toast), and whether a field changed from its copy.
 */
public class CustomFieldsView {

	/** Told when a field changes; callers name the call onFieldChanged or onItemChanged. */
	public interface OnCustomFieldListener {
		default void onFieldChanged(ShenpiCustomItemContent item) {
		}

		default void onItemChanged(ShenpiCustomItemContent item) {
		}
	}

	private final CustomFormController controller;

	public CustomFieldsView(android.content.Context activity, String appId, Object appContent, ArrayList<ShenpiCustomItemContent> items,
			ActivityHelper helper, LinearLayout contentRoot, ScrollView scrollView, OnCustomFieldListener listener, int mode) {
		controller = new CustomFormController((Activity) activity, null, items, null, contentRoot, scrollView);
	}

	public void render() {
		controller.build();
	}

	public void onTouchEvent(MotionEvent event) {
		controller.onTouchEvent(event);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		controller.onActivityResult(requestCode, resultCode, data);
	}

	/** Whether the field holds a value: text, picked values, files or sub-table rows. */
	public static boolean hasValue(ShenpiCustomItemContent item) {
		ShenpiCustomValueContent value = item.getValue();
		if (value == null) {
			return false;
		}
		return !value.getValue().trim().equals("")
				|| (value.getValues() != null && !value.getValues().isEmpty())
				|| (value.getFiles() != null && !value.getFiles().isEmpty())
				|| (value.getTable() != null && !value.getTable().isEmpty());
	}

	/** A required field (is_option not "1") must hold a value; otherwise a toast names it. */
	public static boolean checkValue(ShenpiCustomItemContent item) {
		if (!"1".equals(item.getIs_option()) && !"17".equals(item.getValue().getType()) && !hasValue(item)) {
			UiUtils.showToast("请填写" + item.getName(), 10);
			return false;
		}
		return true;
	}

	/** Whether the field's value differs from the original's. */
	public static boolean isValueChanged(ShenpiCustomItemContent item, ShenpiCustomItemContent original) {
		ShenpiCustomValueContent a = item.getValue();
		ShenpiCustomValueContent b = original.getValue();
		return !a.getValue().equals(b.getValue())
				|| !a.getValues().equals(b.getValues())
				|| a.getFiles().size() != b.getFiles().size()
				|| (a.getTable() == null ? 0 : a.getTable().size()) != (b.getTable() == null ? 0 : b.getTable().size());
	}

	public void build() {
		render();
	}

	public void show() {
		render();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	public static boolean validate(ShenpiCustomItemContent item) {
		return checkValue(item);
	}

	public static boolean isSameValue(ShenpiCustomItemContent item, ShenpiCustomItemContent original) {
		return !isValueChanged(item, original);
	}

	/** A field holding files or pictures. */
	public static boolean hasFiles(ShenpiCustomItemContent item) {
		return CustomFormController.isFileItem(item);
	}
}
