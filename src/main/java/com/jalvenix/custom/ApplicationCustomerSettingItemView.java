package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;

/**
 * One cell of a configured form (a template application, a customer's extra fields): the field's
 * name, its value or, while empty, its hint, and a unit after the value. A long press may offer to
 * copy the value (showActions).
 */
public class ApplicationCustomerSettingItemView extends LinearLayout {

	private TextView titleView;
	private TextView valueView;
	private TextView unitView;
	private String hint = "";
	private String text = "";

	public ApplicationCustomerSettingItemView(Context context) {
		super(context);
		build(context);
	}

	public ApplicationCustomerSettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		build(context);
	}

	private void build(Context context) {
		setOrientation(HORIZONTAL);
		titleView = new TextView(context);
		addView(titleView);
		valueView = new TextView(context);
		addView(valueView);
		unitView = new TextView(context);
		addView(unitView);
	}

	public void setup(int type, String title, String hint, String unit) {
		titleView.setText(title);
		this.hint = hint == null ? "" : hint;
		unitView.setText(unit);
	}

	public void setTextContent(String text) {
		this.text = text == null ? "" : text;
		apply();
	}

	public String getTextContent() {
		return text;
	}

	/** Shows the value, or the hint in grey while there is none. */
	public void apply() {
		if (text.equals("")) {
			valueView.setText(hint);
			valueView.setTextColor(hintColor);
		} else {
			valueView.setText(text);
			valueView.setTextColor(textColor);
		}
	}

	/** Offers the value's actions: it is copied. */
	public void showActions() {
		if (!text.equals("")) {
			UiUtils.copyToClipboard(getContext(), text, "已复制");
		}
	}

	public void updateView() {
		apply();
	}

	public void refreshView() {
		apply();
		if (editView != null && !editView.getText().toString().equals(text)) {
			editView.setText(text);
		}
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

	public void onLongPress() {
		showActions();
	}

	/** Told each change of a typed value. */
	public interface ApplicationEditTextListener {
		void onTextChanged(String text);
	}

	private android.widget.EditText editView;
	private ApplicationEditTextListener editTextListener;

	public void setApplicationEditTextListener(ApplicationEditTextListener listener) {
		editTextListener = listener;
		editView();
	}

	/** A typed value (type 1 cells): an edit field in place of the value text. */
	private android.widget.EditText editView() {
		if (editView == null) {
			editView = new android.widget.EditText(getContext());
			editView.setHint(hint);
			editView.setText(text);
			valueView.setVisibility(GONE);
			addView(editView, indexOfChild(valueView) + 1);
			editView.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(android.text.Editable s) {
					text = s.toString();
					if (editTextListener != null) {
						editTextListener.onTextChanged(text);
					}
				}
			});
		}
		return editView;
	}

	public void startEdit() {
		editView().requestFocus();
		editView.setSelection(editView.getText().length());
	}

	public void setTextLines(int lines) {
		editView().setMaxLines(lines);
	}

	/** A number with at most digits places after the point. */
	public void setNumberDecima(final int digits) {
		editView().setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editView.setFilters(new android.text.InputFilter[] { new android.text.InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
				String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
				int point = result.indexOf('.');
				return point >= 0 && result.length() - point - 1 > digits ? "" : null;
			}
		} });
	}

	private int textColor = Color.BLACK;
	private int hintColor = Color.GRAY;

	/** The colour of the value. */
	public void setTextColor(int color) {
		textColor = color;
		if (editView != null) {
			editView.setTextColor(color);
		}
		apply();
	}

	/** The colour of the hint shown while there is no value. */
	public void setTextHintColor(int color) {
		hintColor = color;
		if (editView != null) {
			editView.setHintTextColor(color);
		}
		apply();
	}

	/** Empties the shown value (a typed value too, which its listener hears). */
	public void clear() {
		text = "";
		if (editView != null) {
			editView.setText("");
		}
		apply();
	}
}
