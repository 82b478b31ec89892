package com.jalvenix.custom.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the full-screen preview: shows a picture whole and centred in the view
 * (fitted to it, or at its own size when it is smaller and fitting is off).
 */
public class ScanImageView extends ImageView {
	public ScanImageView(Context context) {
		super(context);
	}

	public ScanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows bitmap; fit scales it to the view, otherwise a smaller picture keeps its size. */
	public void setImage(Bitmap bitmap, boolean fit) {
		setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.CENTER_INSIDE);
		setImageBitmap(bitmap);
	}
}
