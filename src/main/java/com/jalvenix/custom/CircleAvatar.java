/*
 * Paints the ImageView's bitmap through a BitmapShader as a circle filling the smaller side of the
 * padded area, centre-cropped, and then, if set, an orange dot in the lower right corner. When the
 * drawable is not a BitmapDrawable, the bitmap is unusable or the padded area is empty, the
 * ordinary ImageView drawing is used instead. setRoleMark redraws only when the flag actually
 * changes.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: an ImageView that shows its bitmap cropped to the centred circle of the view,
 * with a small mark at the lower right for members who hold a role (admins).
 */
public class CircleAvatar extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every draw; setScale replaces whatever it held before.
	 */
	private final Matrix matrix = new Matrix();
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean roleMark = false;

	public CircleAvatar(Context context) {
		super(context);
	}

	public CircleAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleAvatar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows or hides the role mark. */
	public void setRoleMark(boolean show) {
		if (roleMark != show) {
			roleMark = show;
			invalidate();
		}
	}

	public boolean hasRoleMark() {
		return roleMark;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawAvatar(canvas);
		if (roleMark) {
			// The radius is an eighth of the smaller side, so a 96 px view gets a dot of radius 12
			// centred 12 px in from the right and bottom edges. Padding is ignored, and the dot is
			// drawn over the avatar.
			float radius = Math.min(getWidth(), getHeight()) / 8f;
			markPaint.setColor(0xFFFF9800);
			canvas.drawCircle(getWidth() - radius, getHeight() - radius, radius, markPaint);
		}
	}

	private void drawAvatar(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Covers non-bitmap drawables, such as colours, and views whose padding leaves no room.
		if (!(drawable instanceof BitmapDrawable) || width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		float diameter = Math.min(width, height);
		// centre-crop the bitmap into the circle
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
		float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
		matrix.setScale(scale, scale);
		matrix.postTranslate(left, top);
		// A new shader is made on each draw, so a changed bitmap is picked up; CLAMP matters only
		// where the bitmap does not cover the circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, diameter / 2f, paint);
	}
}
