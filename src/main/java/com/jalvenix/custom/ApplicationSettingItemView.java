/*
 * Builds a vertical cell of a grey title, a tap-only value text and an input field, and uses type
 * to pick which of the last two is shown. With type 0 the value text is visible and taps on the
 * whole cell go to the action listener; any other type shows the input instead. The type, the
 * decimal limit and the read-only flag live in fields, so refreshState can apply colour and
 * visibility again at any time. The many setup, apply, refresh and read-only entry points all
 * delegate to setup, refreshState or setReadOnly.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One labelled cell of an application form: type 0 is a picker (a text the user taps, which calls
 * the action listener), type 1 an input (optionally a number with a fixed count of decimals). The
 * cell may be made read-only; reset/refresh/refreshState show the current text again.
 */
public class ApplicationSettingItemView extends LinearLayout {

	public interface ItemActionListener {
		void onAction();
	}

	public interface OnSettingClickListener {
		void onSettingClick();
	}

	public interface OnTextChangedListener {
		void onTextChanged(String text);
	}

	private TextView titleView;
	private TextView valueView;
	private EditText inputView;
	private int type = 0;
	/**
	 * -1 means no number limit; applyDecimals returns at once while it stays negative.
	 */
	private int decimals = -1;
	private boolean readOnly = false;
	private ItemActionListener actionListener;
	private OnTextChangedListener textListener;

	public ApplicationSettingItemView(Context context) {
		super(context);
		build(context);
	}

	public ApplicationSettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		build(context);
	}

	private void build(Context context) {
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setTextColor(Color.GRAY);
		addView(titleView);
		valueView = new TextView(context);
		addView(valueView);
		inputView = new EditText(context);
		inputView.setVisibility(GONE);
		addView(inputView);
		// Every change to the input is forwarded, including text put there by setTextContent, but
		// only to a listener already set through setApplicationEditTextListener.
		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (textListener != null) {
					textListener.onTextChanged(s.toString());
				}
			}
		});
		// The click is taken on the whole cell, not only on the value text. It reaches the
		// listener only for type 0, while not read-only and when a listener was given.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 0 && !readOnly && actionListener != null) {
					actionListener.onAction();
				}
			}
		});
	}

	public void setup(int type, String title, ItemActionListener listener) {
		this.type = type;
		this.actionListener = listener;
		titleView.setText(title);
		valueView.setVisibility(type == 0 ? VISIBLE : GONE);
		inputView.setVisibility(type == 0 ? GONE : VISIBLE);
		// Applies again any decimal limit set before setup; this does nothing while decimals is
		// still -1.
		applyDecimals();
	}

	public void setupItem(int type, String title, ItemActionListener listener) {
		setup(type, title, listener);
	}

	/**
	 * The listener must not be null, because the wrapper calls it on every tap without a check.
	 */
	public void init(int type, String title, final OnSettingClickListener listener) {
		setup(type, title, new ItemActionListener() {
			@Override
			public void onAction() {
				listener.onSettingClick();
			}
		});
	}

	/** Ends the setup: shows the cell as set up. */
	public void apply() {
		refreshState();
	}

	public void finishSetup() {
		apply();
	}

	/** The read-only look of a detail page: the text as it is, not editable. */
	public void applyDetailStyle() {
		setReadOnly();
		apply();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public void setTextContent(String text) {
		// The text goes to whichever view the current type uses. Before setup, type is still 0, so
		// the text lands in the value text.
		if (type == 0) {
			valueView.setText(text);
		} else {
			inputView.setText(text);
		}
	}

	public String getTextContent() {
		return type == 0 ? valueView.getText().toString() : inputView.getText().toString();
	}

	/** Numbers only, with at most decimals digits after the point. */
	public void setNumberDecima(int decimals) {
		this.decimals = decimals;
		applyDecimals();
	}

	private void applyDecimals() {
		if (decimals < 0) {
			return;
		}
		// With 0 decimals the decimal flag is left off, so the keyboard offers no point; the
		// filter below also refuses any dot.
		inputView.setInputType(InputType.TYPE_CLASS_NUMBER | (decimals > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
		// setFilters replaces any filters the input already had, such as a length limit.
		inputView.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Builds the text as it would look after this edit. For example, with dest "12.3",
				// decimals 1 and "4" typed at the end, the result is "12.34": the dot sits at
				// index 2 and 5-2-1=2 > 1, so "" is returned and the edit is refused. Returning
				// null keeps the edit as typed.
				String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
						+ dest.subSequence(dend, dest.length());
				int dot = result.indexOf('.');
				if (dot >= 0 && (decimals == 0 || result.length() - dot - 1 > decimals)) {
					return "";
				}
				return null;
			}
		}});
	}

	public void setApplicationEditTextListener(OnTextChangedListener listener) {
		this.textListener = listener;
	}

	public void setSingleLine(boolean single) {
		inputView.setSingleLine(single);
		valueView.setSingleLine(single);
	}

	public void setTextLines(int lines) {
		inputView.setMaxLines(lines);
		valueView.setMaxLines(lines);
	}

	/**
	 * Read-only also blocks picker taps, because the click listener checks this flag. Nothing here
	 * clears it again.
	 */
	public void setReadOnly() {
		readOnly = true;
		inputView.setEnabled(false);
		inputView.setFocusable(false);
	}

	public void disableInput() {
		setReadOnly();
	}

	/** Shows the current text again: the value, or nothing to pick yet. */
	public void refreshState() {
		// Sets only the colour and visibility; the text itself is not touched.
		valueView.setTextColor(readOnly ? Color.DKGRAY : Color.BLACK);
		valueView.setVisibility(type == 0 ? VISIBLE : GONE);
		inputView.setVisibility(type == 0 ? GONE : VISIBLE);
	}

	public void reset() {
		refreshState();
	}

	public void refresh() {
		refreshState();
	}

	public void refreshView() {
		refreshState();
	}
}
