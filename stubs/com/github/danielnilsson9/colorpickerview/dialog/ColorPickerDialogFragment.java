/*
 * Plain stand-in for the colour picker dialog of com.github.danielnilsson9.colorpickerview (no
 * registry serves it): a dialog with a row of colour swatches; tapping one hands that colour to
 * the hosting activity (ColorPickerDialogListener) and closes the dialog.
 */
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerDialogFragment extends DialogFragment {

	public interface ColorPickerDialogListener {
		void onColorSelected(int dialogId, int color);

		void onDialogDismissed(int dialogId);
	}

	static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.RED, 0xffff8800, Color.YELLOW, Color.GREEN,
			Color.BLUE, Color.MAGENTA };

	private int dialogId;
	private String title;
	private String okButtonText;
	private int initialColor;
	private ColorPickerDialogListener listener;

	public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
			int initialColor, boolean showAlphaSlider) {
		ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("title", title);
		args.putString("ok", okButtonText);
		args.putInt("init_color", initialColor);
		// The alpha flag is never read here; the library shows an alpha slider for it.
		args.putBoolean("alpha", showAlphaSlider);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ColorPickerDialogListener) {
			listener = (ColorPickerDialogListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		dialogId = args.getInt("id");
		title = args.getString("title");
		okButtonText = args.getString("ok");
		initialColor = args.getInt("init_color");
		LinearLayout swatches = new LinearLayout(getActivity());
		swatches.setOrientation(LinearLayout.HORIZONTAL);
		int size = (int) (36 * getResources().getDisplayMetrics().density);
		// Only eight fixed swatches, each reporting its colour on tap, unlike the library's full
		// picker.
		for (final int color : COLORS) {
			View swatch = new View(getActivity());
			swatch.setBackgroundColor(color);
			swatch.setSelected(color == initialColor);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onColorSelected(dialogId, color);
					}
					dismiss();
				}
			});
			swatches.addView(swatch, new LinearLayout.LayoutParams(size, size));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(swatches);
		if (title != null) {
			builder.setTitle(title);
		}
		if (okButtonText != null) {
			// OK only closes the dialog here; the library's OK button reports the picked colour.
			builder.setPositiveButton(okButtonText, null);
		}
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDialogDismissed(dialogId);
		}
	}
}
